/* Stand-in for the review engine: inline suppression comments in Java sources. */
package io.lorlato.cli;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code // lorlato:suppress RULE-ID[,RULE-ID] reason="why" [until=yyyy-MM-dd]}. A comment on a line
 * of its own applies to the next code line: to findings starting on it and to findings inside the
 * member declared there. A comment after code applies to that line.
 */
final class Suppression {
    private static final Pattern COMMENT = Pattern.compile(
        "//\\s*lorlato:suppress\\s+([A-Za-z0-9_.,-]+)(?:\\s+reason=\"([^\"]*)\")?(?:\\s+until=(\\d{4}-\\d{2}-\\d{2}))?");

    /** One comment: its 1-based line, the line it applies to, the rules, reason and expiry. */
    record Entry(int line, int target, List<String> ruleIds, String reason, LocalDate until) {
        boolean expired() {
            return until != null && until.isBefore(LocalDate.now());
        }
    }

    private Suppression() {
    }

    static String comment(String ruleId, String reason, String until) {
        String clean = reason.replace('"', '\'').replaceAll("\\s+", " ").trim();
        return "// lorlato:suppress " + ruleId + " reason=\"" + clean + "\"" + (until == null ? "" : " until=" + until);
    }

    static List<Entry> parse(JavaSource src) {
        List<Entry> out = new ArrayList<>();
        for (int line = 1; line <= src.lineCount(); line++) {
            String text = src.lineText(line);
            Matcher m = COMMENT.matcher(text);
            if (!m.find()) {
                continue;
            }
            int target = line;
            if (text.substring(0, m.start()).isBlank()) {
                target = line + 1;
                while (target <= src.lineCount() && isCommentOrBlank(src.lineText(target))) {
                    target++;
                }
            }
            LocalDate until = null;
            try {
                until = m.group(3) == null ? null : LocalDate.parse(m.group(3));
            } catch (RuntimeException ignored) {
                // an impossible date never expires
            }
            out.add(new Entry(line, target, List.of(m.group(1).split(",")), m.group(2), until));
        }
        return out;
    }

    private static boolean isCommentOrBlank(String line) {
        String t = line.trim();
        return t.isEmpty() || t.startsWith("//") || t.startsWith("/*") || t.startsWith("*");
    }
}
