/*
 * Turns Finding and ReviewResult data into display text for the IDE. The HTML outputs go through
 * html() to escape their text, and plain() maps such HTML back to text. The details text is
 * assembled section by section and fills missing values with a dash through nz. It also pulls test
 * and caller hints from the review result when they match the finding's path and member. The
 * status text summarizes coverage, stale state, errors and the no-finding outcome.
 */
package io.lorlato.intellij.ui;

import com.intellij.openapi.util.text.StringUtil;

import io.lorlato.api.Coverage;
import io.lorlato.api.EvidenceSource;
import io.lorlato.api.Finding;
import io.lorlato.api.ImpactHint;
import io.lorlato.api.Location;
import io.lorlato.api.ReviewError;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.TestHint;
import io.lorlato.intellij.LorlaToBundle;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the user-facing texts for findings and review results: one-line summaries,
 * annotation text, HTML tooltips, details and status text.
 */
public final class FindingTexts {

    private FindingTexts() {}

    /** One-line summary, falling back to the title and then the rule id. */
    @NotNull
    public static String summary(@NotNull Finding f) {
        // With no message summary and no title, a null rule id gives the text "null" through
        // String.valueOf.
        if (f.message != null && f.message.summary != null) {
            return f.message.summary;
        }
        return f.title != null ? f.title : String.valueOf(f.ruleId);
    }

    @NotNull
    public static String annotationMessage(@NotNull Finding f) {
        // For example, rule "R1" with summary "Null check" gives "[R1] Null check".
        return "[" + f.ruleId + "] " + summary(f);
    }

    /** Start line of the primary location, or 0 when unknown. */
    public static int line(@NotNull Finding f) {
        return f.primaryLocation != null && f.primaryLocation.range != null
                ? f.primaryLocation.range.startLine : 0;
    }

    @NotNull
    public static String location(@NotNull Finding f) {
        int line = line(f);
        return f.path + (line > 0 ? ":" + line : "");
    }

    @NotNull
    public static String tooltipHtml(@NotNull Finding f) {
        // Every text part is escaped through html(). The priority is appended as it is, and a
        // blank explanation or suggestion is left out.
        StringBuilder sb = new StringBuilder("<html><body>");
        sb.append("<b>LorlaTo ").append(html(f.ruleId)).append("</b>");
        if (f.reviewPriority != null) {
            sb.append(" &middot; ").append(html(LorlaToBundle.message("column.priority")))
                    .append(' ').append(f.reviewPriority);
        }
        sb.append("<br>").append(html(summary(f)));
        if (f.message != null && f.message.explanation != null && !f.message.explanation.isBlank()) {
            sb.append("<br><br>").append(html(f.message.explanation));
        }
        if (f.message != null && f.message.suggestion != null && !f.message.suggestion.isBlank()) {
            sb.append("<br><br><i>").append(html(f.message.suggestion)).append("</i>");
        }
        sb.append("</body></html>");
        return sb.toString();
    }

    /** Evidence keys left out of the details text. */
    private static final Set<String> HIDDEN_EVIDENCE =
            Set.of("sourceRanges", "symbolIdentity");

    /** Multi-line text for the details pane. */
    @NotNull
    public static String details(@NotNull Finding f, @Nullable ReviewResult result, boolean stale) {
        StringBuilder sb = new StringBuilder();
        // The stale notice goes first so it is read before any location that may no longer match
        // the file.
        if (stale) {
            sb.append(LorlaToBundle.message("details.staleFile")).append("\n\n");
        }
        sb.append(f.severity).append(" / ")
                .append(LorlaToBundle.message("column.priority"))
                .append(' ').append(f.reviewPriority);
        // The policy shows in parentheses after the priority only when one is set.
        if (f.priorityPolicy != null) {
            sb.append(" (").append(f.priorityPolicy).append(')');
        }
        sb.append('\n');
        // Rule, detector and package share one line, and each missing version or id is shown as
        // "-".
        sb.append(LorlaToBundle.message("column.rule")).append(": ")
                .append(f.ruleId).append(' ').append(nz(f.ruleVersion))
                .append("   ")
                .append(LorlaToBundle.message("details.detector")).append(": ")
                .append(nz(f.detectorId)).append('@').append(nz(f.detectorVersion))
                .append("   ")
                .append(LorlaToBundle.message("details.package")).append(": ")
                .append(nz(f.packageId)).append('@').append(nz(f.packageVersion))
                .append('\n');
        sb.append(LorlaToBundle.message("column.location")).append(": ").append(location(f));
        if (f.primaryLocation != null && f.primaryLocation.range != null) {
            // The full range is appended in its own string form after the short path:line form.
            sb.append("  ").append(f.primaryLocation.range);
        }
        sb.append('\n');
        if (f.primaryElementIndex != null) {
            // Element indexes are zero-based in the data and shown one-based, so index 0 prints as
            // element 1.
            sb.append(LorlaToBundle.message("details.element",
                    String.valueOf(f.primaryElementIndex.intValue() + 1))).append('\n');
        }
        // Each related location gets its own line. The line number, element, BASE marker and label
        // each appear only when their field is set.
        for (Location related : f.relatedLocations) {
            sb.append(LorlaToBundle.message("details.related")).append(": ");
            if (related.range != null) {
                sb.append(LorlaToBundle.message("details.line",
                        String.valueOf(related.range.startLine)));
            }
            if (related.elementIndex != null) {
                sb.append(", ").append(LorlaToBundle.message("details.element",
                        String.valueOf(related.elementIndex.intValue() + 1)));
            }
            if ("BASE".equals(related.side)) {
                sb.append(" (BASE)");
            }
            if (related.label != null) {
                sb.append(" - ").append(related.label);
            }
            sb.append('\n');
        }
        if (f.message != null) {
            // A missing summary prints as "-", while the explanation and suggestion lines are left
            // out when null.
            sb.append('\n').append(nz(f.message.summary)).append('\n');
            if (f.message.explanation != null) {
                sb.append(f.message.explanation).append('\n');
            }
            if (f.message.suggestion != null) {
                sb.append(f.message.suggestion).append('\n');
            }
        }
        sb.append('\n').append(LorlaToBundle.message("details.verdict")).append(": ")
                .append(f.businessVerdict)
                .append("   ").append(LorlaToBundle.message("details.confidence")).append(": ")
                .append(f.confidenceBand)
                .append("   ").append(LorlaToBundle.message("status.quality")).append(": ")
                .append(f.analysisQuality).append('\n');

        // Keys in HIDDEN_EVIDENCE are skipped, but the heading still prints once the map is
        // non-empty. Values print through their toString.
        if (!f.evidence.isEmpty()) {
            sb.append(LorlaToBundle.message("details.evidence")).append(":\n");
            for (Map.Entry<String, Object> ev : f.evidence.entrySet()) {
                if (HIDDEN_EVIDENCE.contains(ev.getKey())) {
                    continue;
                }
                sb.append("  ").append(ev.getKey()).append(" = ").append(ev.getValue()).append('\n');
            }
        }
        // Sources are listed only when there are at least two, since a single source adds nothing
        // beyond the finding itself.
        if (f.evidenceSources.size() > 1) {
            sb.append('\n').append(LorlaToBundle.message("details.evidenceSources")).append(":\n");
            for (EvidenceSource src : f.evidenceSources) {
                sb.append("  - ").append(nz(src.kind)).append(" [").append(nz(src.ruleId))
                        .append("] ").append(nz(src.summary)).append('\n');
            }
        }
        if (f.suppression != null) {
            sb.append('\n').append(LorlaToBundle.message("details.suppression")).append(": ")
                    .append(f.suppression.kind).append(' ').append(f.suppression.status)
                    .append(" - ").append(nz(f.suppression.reason));
            if (f.suppression.source != null) {
                sb.append(" (").append(f.suppression.source).append(')');
            }
            sb.append('\n');
        }
        sb.append('\n').append(LorlaToBundle.message("details.fingerprint")).append(": ")
                .append(nz(f.fingerprint)).append('\n');
        // Test hints match on exact path equality. Impact hints must also match the member cut
        // from the container signature by memberOf.
        if (result != null) {
            // Hints relevant to this finding.
            for (TestHint h : result.testHints) {
                if (f.path != null && f.path.equals(h.forPath)) {
                    sb.append('\n').append(LorlaToBundle.message("details.test")).append(": ")
                            .append(h.testPath == null ? "-" : h.testPath);
                    if (h.testName != null) {
                        sb.append('#').append(h.testName);
                    }
                    sb.append(" [").append(h.basis).append(", ").append(h.confidence).append("] ")
                            .append(nz(h.note)).append('\n');
                }
            }
            String member = memberOf(f.containerSignature);
            for (ImpactHint h : result.impact) {
                if (f.path != null && f.path.equals(h.path)
                        && h.member != null && h.member.equals(member)) {
                    sb.append('\n').append(LorlaToBundle.message("details.callers")).append(": ")
                            .append(h.member).append('\n');
                    for (ImpactHint.Caller c : h.callers) {
                        // Each caller shows as "<- path:line member [basis]", with "-" for a
                        // missing path or member.
                        sb.append("  <- ").append(nz(c.path)).append(':').append(c.line)
                                .append("  ").append(nz(c.member)).append(" [")
                                .append(c.basis).append("]\n");
                    }
                    for (String u : h.unknowns) {
                        // Each unknown caller is listed under the member with a "?" marker.
                        sb.append("  ? ").append(u).append('\n');
                    }
                }
            }
        }
        return sb.toString();
    }

    /** Cuts the signature at the first {@code '$'} after {@code '#'}, if there is one. */
    @NotNull
    static String memberOf(@Nullable String containerSignature) {
        // A null signature gives an empty string, which matches no impact member.
        if (containerSignature == null) {
            return "";
        }
        // For "a.B#run$1", hash is 3 and dollar is 7, so the result is "a.B#run". Without a '#',
        // or without a '$' after it, the whole signature is returned.
        int hash = containerSignature.indexOf('#');
        int dollar = hash < 0 ? -1 : containerSignature.indexOf('$', hash + 1);
        return dollar > 0 ? containerSignature.substring(0, dollar) : containerSignature;
    }

    /** Status text for a review result. */
    @NotNull
    public static String status(@NotNull ReviewResult r, int shownFindings,
                                @Nullable String staleReason, int staleFiles) {
        // A missing coverage is replaced by a fresh Coverage, so its counts print with that
        // class's default values.
        Coverage c = r.coverage == null ? new Coverage() : r.coverage;
        StringBuilder sb = new StringBuilder();
        sb.append(LorlaToBundle.message("status.status")).append(": ").append(r.status)
                .append("   ").append(LorlaToBundle.message("status.quality")).append(": ")
                .append(r.analysisQuality)
                .append("   ").append(LorlaToBundle.message("status.coverage",
                        String.valueOf(c.filesScanned), String.valueOf(c.filesFailed),
                        String.valueOf(c.filesSkipped), String.valueOf(c.filesExcluded),
                        String.valueOf(c.rulesExecuted), String.valueOf(c.rulesSkipped)))
                .append("   ").append(LorlaToBundle.message("status.findings",
                        String.valueOf(shownFindings), String.valueOf(r.suppressedFindingCount)));
        // A stale reason takes precedence, so the stale-file count is shown only when there is no
        // reason.
        if (staleReason != null) {
            sb.append('\n').append(LorlaToBundle.message("status.stale", staleReason));
        } else if (staleFiles > 0) {
            sb.append('\n').append(LorlaToBundle.message("status.staleFiles", String.valueOf(staleFiles)));
        }
        // Each review error adds a line with its code, message (or "-") and path when present.
        for (ReviewError e : r.errors) {
            sb.append('\n').append(LorlaToBundle.message("status.error")).append(": ").append(e.code)
                    .append(' ').append(nz(e.message));
            if (e.path != null) {
                sb.append(" (").append(e.path).append(')');
            }
        }
        // With nothing shown, the last line says either no risk or incomplete, depending on
        // whether the result allows a no-risk statement.
        if (shownFindings == 0) {
            sb.append('\n').append(r.noRiskStatementAllowed()
                    ? LorlaToBundle.message("status.noRisk")
                    : LorlaToBundle.message("status.incomplete"));
        }
        return sb.toString();
    }

    /**
     * Escaping runs first so that the "<br>" and "&nbsp;" inserted afterwards are not escaped
     * themselves.
     */
    @NotNull
    public static String html(@Nullable String text) {
        // Each pair of spaces becomes "&nbsp; " so that runs of spaces survive HTML whitespace
        // collapsing; for example, four spaces give "&nbsp; &nbsp; ".
        return text == null ? "" : StringUtil.escapeXmlEntities(text).replace("\n", "<br>")
                .replace("  ", "&nbsp; ");
    }

    /** Turns HTML from {@link #html} and {@link #tooltipHtml} back into plain text. */
    @NotNull
    static String plain(@Nullable String html) {
        // A null input gives an empty string. Tags other than <br> are removed whole, so the bold
        // and italic tags from tooltipHtml leave only their text, and "&middot;" becomes "-".
        if (html == null) {
            return "";
        }
        // <br> is turned into a newline before tags are stripped. "&amp;" is decoded last, so
        // escaped text such as "&amp;lt;" comes back as "&lt;" and not "<".
        return html.replace("<br>", "\n").replaceAll("<[^>]+>", "")
                .replace("&middot;", "-").replace("&nbsp;", " ")
                .replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    /**
     * Missing values print as "-" instead of the word "null".
     */
    private static String nz(@Nullable Object o) {
        return o == null ? "-" : o.toString();
    }
}
