/* Stand-in for the review engine: report/render, an HTML report of a finished review. */
package io.lorlato.cli;

import io.lorlato.api.Coverage;
import io.lorlato.api.Finding;
import io.lorlato.api.ReviewError;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.protocol.Messages;

import java.util.List;

final class Report {
    private Report() {
    }

    /** FINDINGS when findings are shown, PASSED when no risk may be stated, else INCOMPLETE. */
    static String verdict(ReviewResult r) {
        return r.effectiveFindingCount > 0 ? "FINDINGS" : r.noRiskStatementAllowed() ? "PASSED" : "INCOMPLETE";
    }

    static Messages.ReportRenderResult render(ReviewResult r, Messages.ReportRenderParams p, String lang) {
        Coverage c = r.coverage;
        String verdict = verdict(r);
        StringBuilder h = new StringBuilder("<!DOCTYPE html>\n<html lang=\"").append(lang).append("\">\n<head>\n")
            .append("<meta charset=\"utf-8\">\n<title>").append(esc(Texts.get(lang, "title"))).append(" - ")
            .append(esc(p.projectName)).append("</title>\n<style>body{font-family:sans-serif;margin:2em}")
            .append("table{border-collapse:collapse;margin-bottom:1.5em}th,td{border:1px solid #bbb;padding:4px 8px;")
            .append("text-align:left;vertical-align:top}.PASSED{color:#070}.FINDINGS{color:#a40}.INCOMPLETE{color:#a00}")
            .append("</style>\n</head>\n<body>\n<h1>").append(esc(Texts.get(lang, "title"))).append("</h1>\n<table>\n");
        row(h, Texts.get(lang, "project"), esc(p.projectName));
        row(h, Texts.get(lang, "request"), esc(p.requestId));
        row(h, Texts.get(lang, "verdict"), "<b class=\"" + verdict + "\">" + esc(Texts.get(lang, verdict)) + "</b>");
        row(h, Texts.get(lang, "status"), esc(String.valueOf(r.status)));
        row(h, Texts.get(lang, "quality"), esc(String.valueOf(r.analysisQuality)));
        row(h, Texts.get(lang, "coverage"), esc(Texts.get(lang, "coverageText", c.filesScanned, c.filesFailed,
            c.filesSkipped, c.rulesExecuted, c.rulesSkipped)));
        row(h, Texts.get(lang, "findings"), esc(Texts.get(lang, "counts", r.effectiveFindingCount,
            r.suppressedFindingCount, r.rawFindingCount)));
        row(h, Texts.get(lang, "engine"), esc(Engine.VERSION));
        h.append("</table>\n");
        findings(h, lang, Texts.get(lang, "findings"), r.findings.stream().filter(Review::shown).toList());
        if (!r.resolvedFindings.isEmpty()) {
            findings(h, lang, Texts.get(lang, "resolved"), r.resolvedFindings);
        }
        if (!r.errors.isEmpty()) {
            h.append("<h2>").append(esc(Texts.get(lang, "errors"))).append("</h2>\n<ul>\n");
            for (ReviewError e : r.errors) {
                h.append("<li>").append(esc(e.toString())).append("</li>\n");
            }
            h.append("</ul>\n");
        }
        h.append("<h2>").append(esc(Texts.get(lang, "packages"))).append("</h2>\n<ul>\n");
        for (ReviewResult.PackageRef pkg : r.rules.packages) {
            h.append("<li>").append(esc(pkg.packageId + "@" + pkg.packageVersion + " (" + pkg.trust + ")")).append("</li>\n");
        }
        h.append("</ul>\n</body>\n</html>\n");
        Messages.ReportRenderResult out = new Messages.ReportRenderResult();
        out.html = h.toString();
        out.verdict = verdict;
        out.digest = RulePackage.sha256(out.html);
        return out;
    }

    private static void row(StringBuilder h, String label, String html) {
        h.append("<tr><th>").append(esc(label)).append("</th><td>").append(html).append("</td></tr>\n");
    }

    private static void findings(StringBuilder h, String lang, String title, List<Finding> findings) {
        h.append("<h2>").append(esc(title)).append("</h2>\n");
        if (findings.isEmpty()) {
            h.append("<p>").append(esc(Texts.get(lang, "none"))).append("</p>\n");
            return;
        }
        h.append("<table>\n<tr>");
        for (String key : List.of("severity", "priority", "rule", "location", "message")) {
            h.append("<th>").append(esc(Texts.get(lang, key))).append("</th>");
        }
        h.append("</tr>\n");
        for (Finding f : findings) {
            h.append("<tr><td>").append(esc(String.valueOf(f.severity))).append("</td><td>")
                .append(esc(f.reviewPriority)).append("</td><td>").append(esc(f.ruleId + "@" + f.ruleVersion))
                .append("</td><td>").append(esc(f.path + ":" + f.primaryLocation.range.startLine)).append("</td><td>")
                .append(esc(f.message == null ? f.title : f.message.summary)).append("</td></tr>\n");
        }
        h.append("</table>\n");
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
