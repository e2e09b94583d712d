/* Stand-in for the review engine: one rule as stored in a package's rules/<id>.json. */
package io.lorlato.cli;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Rule data; detectors do the work, the rule names one and gives its parameters and texts. */
public class RuleDef {
    public String id;
    public String version;
    public String title;
    /** GENERAL, PERFORMANCE or SECURITY: the IDE settings switch the rule belongs to. */
    public String group;
    /** ERROR, WARNING or INFO. */
    public String severity;
    /** P1..P4; derived from the effective severity when unset. */
    public String priority;
    /** HIGH, MEDIUM or LOW. */
    public String confidence = "HIGH";
    /** STABLE or DRAFT. */
    public String status = "STABLE";
    public boolean enabled = true;
    /** A protected rule ignores project overrides. */
    @JsonProperty("protected")
    public boolean protectedRule;
    public DetectorRef detector;
    public Map<String, Object> parameters = new LinkedHashMap<>();
    public Scope scope = new Scope();
    /** Language (en, zh, ja) to texts; {placeholders} are filled from the finding's evidence. */
    public Map<String, Text> message = new LinkedHashMap<>();

    public static class DetectorRef {
        public String id;
        public String version;
    }

    /** Globs over project-relative paths ({@code **}, {@code *}, {@code ?}). */
    public static class Scope {
        public List<String> include = new ArrayList<>();
        public List<String> exclude = new ArrayList<>();
    }

    public static class Text {
        public String summary;
        public String explanation;
        public String suggestion;
    }

    /** The texts for a language, falling back to English and then any language. */
    public Text text(String language) {
        Text t = message.get(language);
        if (t == null) {
            t = message.get("en");
        }
        return t != null || message.isEmpty() ? t : message.values().iterator().next();
    }

    /** Whether the project-relative path is in the rule's scope. */
    public boolean inScope(String path) {
        boolean in = scope.include.isEmpty() || scope.include.stream().anyMatch(g -> glob(g, path));
        return in && scope.exclude.stream().noneMatch(g -> glob(g, path));
    }

    static boolean glob(String glob, String path) {
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            if (c == '*' && i + 1 < glob.length() && glob.charAt(i + 1) == '*') {
                boolean slash = i + 2 < glob.length() && glob.charAt(i + 2) == '/';
                re.append(slash ? "(?:.*/)?" : ".*");
                i += slash ? 2 : 1;
            } else if (c == '*') {
                re.append("[^/]*");
            } else if (c == '?') {
                re.append("[^/]");
            } else {
                re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return path.matches(re.toString());
    }
}
