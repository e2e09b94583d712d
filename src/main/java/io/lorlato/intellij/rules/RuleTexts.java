/*
 * Turns rules-engine results into plain multi-line text for the tool window by appending localized
 * bundle messages to a StringBuilder. The validation-report, Bug2Rule generation, validation and
 * save renderers all reuse appendDetails for issues, development requests and test results. Save
 * results and package imports share appendInstall for trust, location, activation and an embedded
 * validation report. Each rendered line ends with a newline, and nested renderings are stripped of
 * trailing whitespace before being embedded, so blocks join without blank gaps.
 */
package io.lorlato.intellij.rules;

import io.lorlato.api.RuleInfo;
import io.lorlato.api.RuleTestReport;
import io.lorlato.api.ValidationReport;
import io.lorlato.api.protocol.Messages;
import io.lorlato.intellij.LorlaToBundle;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Human-readable rendering of the rules engine's wire-shaped results: the
 * {@link ValidationReport} {stage + issues + testReports + developmentRequests},
 * rule details, package imports, and the Bug2Rule chain.
 */
public final class RuleTexts {

    /**
     * No instances; every member is static.
     */
    private RuleTexts() {}

    // ---------- ValidationReport ----------

    public static @NotNull String report(@NotNull ValidationReport r) {
        // The first line is the verdict, followed by the stage in parentheses only when a stage is
        // set, e.g. a rejected report at stage X gives "<rejected> (<stage X>)"; the detail
        // sections follow on the next lines.
        StringBuilder sb = new StringBuilder();
        sb.append(verdict(r.ok));
        if (r.stage != null) sb.append(" (").append(LorlaToBundle.message(
                "report.stage", r.stage.name())).append(')');
        sb.append('\n');
        appendDetails(sb, r);
        return sb.toString();
    }

    /**
     * Writes up to three sections in a fixed order (issues, development requests, tests), and
     * skips each one entirely when its list is empty. The lists are read without null checks, so
     * the report must carry non-null lists.
     */
    private static void appendDetails(StringBuilder sb, ValidationReport r) {
        if (!r.issues.isEmpty()) {
            sb.append(LorlaToBundle.message("report.issues")).append('\n');
            for (ValidationReport.Issue i : r.issues) {
                // Each issue is printed through its own toString.
                sb.append("  - ").append(i).append('\n');
            }
        }
        appendList(sb, "report.developmentRequests", r.developmentRequests);
        if (!r.testReports.isEmpty()) {
            sb.append(LorlaToBundle.message("report.tests")).append('\n');
            for (RuleTestReport t : r.testReports) {
                // The version is appended as "@version" only when present, so a test report reads
                // like "r1@2: <passed> (<counts>)" or "r1: <failed> (...)". The four counts are
                // passed to the bundle pattern as strings.
                sb.append("  ").append(t.ruleId)
                        .append(t.ruleVersion == null ? "" : "@" + t.ruleVersion).append(": ")
                        .append(LorlaToBundle.message(t.passed ? "report.testsPassed" : "report.testsFailed"))
                        .append(" (").append(LorlaToBundle.message("report.testCounts",
                                String.valueOf(t.passedCount), String.valueOf(t.failedCount),
                                String.valueOf(t.skippedCount), String.valueOf(t.errorCount))).append(")\n");
                // Each case sits on a four-space-indented line: status, id, the kind only when
                // non-null, and " - message" only when the message is non-blank. Its differences
                // follow, one per line, indented six spaces.
                for (RuleTestReport.CaseResult c : t.cases) {
                    sb.append("    ").append(c.status).append(' ').append(c.id)
                            .append(c.kind == null ? "" : " " + c.kind);
                    if (c.message != null && !c.message.isBlank()) {
                        sb.append(" - ").append(c.message);
                    }
                    sb.append('\n');
                    for (String d : c.differences) sb.append("      ").append(d).append('\n');
                }
            }
        }
    }

    /**
     * Writes nothing for an empty list, not even the label, so the callers need no emptiness
     * checks of their own.
     */
    private static void appendList(StringBuilder sb, String labelKey, List<String> items) {
        if (items.isEmpty()) return;
        sb.append(LorlaToBundle.message(labelKey)).append('\n');
        for (String s : items) sb.append("  - ").append(s).append('\n');
    }

    /**
     * Shared by every renderer, so the accepted/rejected wording stays the same across reports,
     * Bug2Rule steps and imports.
     */
    private static String verdict(boolean ok) {
        return LorlaToBundle.message(ok ? "report.ok" : "report.rejected");
    }

    // ---------- Bug2Rule ----------

    public static @NotNull String generation(@NotNull Bug2RuleClient.Generation g) {
        // The header always names the case id, even when the case itself is invalid.
        StringBuilder sb = new StringBuilder("Bug2Rule ").append(g.caseId()).append('\n');
        // A null state marks an invalid case. Only the case message and, if present, the case
        // report details are shown, and the method returns early with no state, decision, reason
        // or draft lines.
        if (g.state() == null) {
            sb.append(LorlaToBundle.message("bug2rule.invalidCase", String.valueOf(g.message()))).append('\n');
            if (g.caseReport() != null) appendDetails(sb, g.caseReport());
            return sb.toString();
        }
        sb.append(LorlaToBundle.message("bug2rule.state", g.state())).append('\n');
        if (g.decision() != null) {
            sb.append(LorlaToBundle.message("bug2rule.decision", g.decision())).append('\n');
        }
        // The notGenerated line explains why no draft follows. The reasons and development
        // requests below are printed whether or not a body was generated.
        if (!g.generated()) {
            sb.append(LorlaToBundle.message("bug2rule.notGenerated")).append('\n');
        }
        appendList(sb, "bug2rule.reasons", g.messages());
        appendList(sb, "report.developmentRequests", g.developmentRequests());
        if (g.generated()) {
            // String.valueOf means a null draft value prints as "null" instead of failing.
            sb.append('\n').append(LorlaToBundle.message("bug2rule.draft", String.valueOf(g.draft())))
                    .append('\n');
            sb.append(LorlaToBundle.message("bug2rule.nextValidate")).append('\n');
            // The file label is derived from the rule id, e.g. ruleId "abc" gives
            // "rules/abc.json". The rule text has its trailing whitespace stripped so the block
            // ends with exactly one newline.
            if (g.ruleText() != null) {
                sb.append('\n').append(LorlaToBundle.message("bug2rule.ruleFile",
                        "rules/" + g.ruleId() + ".json")).append('\n');
                sb.append(g.ruleText().stripTrailing()).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * The heading combines the case id, verdict and trust. Trust goes through String.valueOf, so a
     * missing value still renders.
     */
    public static @NotNull String validation(@NotNull Bug2RuleClient.Validation v) {
        StringBuilder sb = new StringBuilder(LorlaToBundle.message(
                "bug2rule.validated", v.caseId(), verdict(v.ok()), String.valueOf(v.trust())));
        // The stage is appended only when both the report and its stage exist.
        if (v.report() != null && v.report().stage != null) {
            sb.append(" (").append(LorlaToBundle.message(
                    "report.stage", v.report().stage.name())).append(')');
        }
        sb.append('\n');
        if (v.report() != null) appendDetails(sb, v.report());
        // The save hint appears only for an approved validation, which matches
        // Bug2RuleFlow.canSave also requiring validation.ok().
        if (v.ok()) sb.append(LorlaToBundle.message("bug2rule.nextSave")).append('\n');
        return sb.toString();
    }

    public static @NotNull String saved(@NotNull Bug2RuleClient.Saved s) {
        StringBuilder sb = new StringBuilder(LorlaToBundle.message(
                "bug2rule.saved", s.caseId(), verdict(s.ok()), String.valueOf(s.message()))).append('\n');
        // The package line is printed only when a package id is present.
        if (s.packageId() != null) {
            sb.append(LorlaToBundle.message("report.package",
                    s.packageId() + "@" + s.packageVersion())).append('\n');
        }
        // The rest of the save output uses the same install section as package imports.
        appendInstall(sb, s.trust(), s.location(), s.activation(), s.report(), s.ok());
        return sb.toString();
    }

    // ---------- packages ----------

    public static @NotNull String imported(@NotNull Messages.GenericResult r) {
        // The generic result's data map is read by key, and it is dereferenced directly, so
        // imports must return a non-null data map.
        StringBuilder sb = new StringBuilder(verdict(r.ok)).append(" - ").append(String.valueOf(r.message))
                .append('\n');
        Map<String, Object> data = r.data;
        // Trust is taken through toString, and location is always null here. Activation and report
        // pass through RulesClient.toReport, which yields null for absent or unconvertible values,
        // so those sections are then skipped.
        appendInstall(sb,
                data.get("trust") == null ? null : data.get("trust").toString(),
                null,
                RulesClient.toReport(data.get("activation")),
                RulesClient.toReport(data.get("report")),
                r.ok);
        return sb.toString();
    }

    /**
     * Fixed order: trust, location, activation summary with its details, embedded validation
     * report, then the local-draft notice. Any argument may be null, and its section is then
     * omitted.
     */
    private static void appendInstall(StringBuilder sb, @Nullable String trust,
                                      @Nullable String location,
                                      @Nullable ValidationReport activation,
                                      @Nullable ValidationReport report, boolean ok) {
        if (trust != null) sb.append(LorlaToBundle.message("report.trust", trust)).append('\n');
        if (location != null) sb.append(LorlaToBundle.message("report.location", location)).append('\n');
        if (activation != null) {
            // The activation line shows the verdict plus the stage name in parentheses when one is
            // set, and the full activation details follow below it.
            sb.append(LorlaToBundle.message("report.activation",
                    verdict(activation.ok) + (activation.stage == null ? "" : " ("
                            + activation.stage.name() + ")"))).append('\n');
            appendDetails(sb, activation);
        }
        if (report != null) {
            // The nested report is rendered by report() and its trailing newline is stripped, so
            // the bundle line wraps it cleanly.
            sb.append(LorlaToBundle.message("report.validation",
                    report(report).stripTrailing())).append('\n');
        }
        // The notice appears only when trust is exactly LOCAL_DRAFT and the operation succeeded.
        // Calling equals on the constant keeps a null trust harmless.
        if ("LOCAL_DRAFT".equals(trust) && ok) {
            sb.append(LorlaToBundle.message("rules.localDraftNotice")).append('\n');
        }
    }

    // ---------- rules ----------

    public static @NotNull String rule(@NotNull RuleInfo r) {
        StringBuilder sb = new StringBuilder();
        // Header format: "id@ruleVersion  title", with a missing title shown as "-".
        sb.append(r.id).append('@').append(r.ruleVersion).append("  ").append(nz(r.title)).append('\n');
        sb.append(LorlaToBundle.message("rules.details.status", nz(r.status))).append('\n');
        // Both the configured and the effective values are shown, so overrides from other layers
        // are visible next to the rule's own setting.
        sb.append(LorlaToBundle.message("rules.details.enabled",
                String.valueOf(r.enabled), String.valueOf(r.effectiveEnabled))).append('\n');
        sb.append(LorlaToBundle.message("rules.details.severity",
                nz(r.severity), nz(r.effectiveSeverity))).append('\n');
        if (r.confidenceBand != null) {
            sb.append(LorlaToBundle.message("rules.details.confidence",
                    r.confidenceBand.name())).append('\n');
        }
        sb.append(LorlaToBundle.message("rules.details.detector",
                nz(r.detectorId) + "@" + nz(r.detectorVersion))).append('\n');
        sb.append(LorlaToBundle.message("report.package",
                nz(r.packageId) + "@" + nz(r.packageVersion))).append('\n');
        if (r.sourceFile != null) {
            sb.append(LorlaToBundle.message("rules.details.source", r.sourceFile)).append('\n');
        }
        // Printed when either scope list is non-empty; the other list then joins to an empty
        // string.
        if (!r.scopeInclude.isEmpty() || !r.scopeExclude.isEmpty()) {
            sb.append(LorlaToBundle.message("rules.details.scope",
                    String.join(", ", r.scopeInclude),
                    String.join(", ", r.scopeExclude))).append('\n');
        }
        if (!r.valueSources.isEmpty()) {
            sb.append(LorlaToBundle.message("rules.details.valueSources")).append('\n');
            // Each entry becomes "field <- layer", in the map's own iteration order.
            r.valueSources.forEach((field, layer) ->
                    sb.append("  ").append(field).append(" <- ").append(layer).append('\n'));
        }
        if (r.protectedRule) {
            sb.append(LorlaToBundle.message("rules.details.protected")).append('\n');
        }
        return sb.toString();
    }

    /**
     * Prints null values as "-" so the detail lines keep their shape.
     */
    private static String nz(@Nullable Object value) {
        return value == null ? "-" : value.toString();
    }
}
