package io.lorlato.intellij;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.lorlato.intellij.settings.LorlaToSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Every key the plug-in's sources ask for is in all three bundles, with matching placeholders. */
class LorlaToBundleTest {
    /** A string literal shaped like a key; a trailing dot marks the start of a composed key. */
    private static final Pattern KEY = Pattern.compile("\"([a-z][a-zA-Z0-9]*(\\.[a-zA-Z0-9_]+)+\\.?)\"");
    private static final Pattern CALL = Pattern.compile("LorlaToBundle\\.message\\(\\s*\"([^\"]+)\"");
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)");
    /** Literals of that shape that are no keys: system properties, class names and file names. */
    private static final Set<String> NOT_FIRST = Set.of("java", "os", "user", "io", "lorlato", "messages");
    private static final Set<String> NOT_LAST = Set.of("xml", "json", "yaml", "exe");
    /** How the code completes its composed keys. */
    private static final Map<String, List<String>> COMPOSED = Map.of(
            "settings.group.", LorlaToSettings.RULE_GROUPS,
            "bug2rule.severity.", List.of("ERROR", "WARNING", "INFO"),
            "rules.operation.", List.of("import", "validate", "test"));
    /** Each file on its own, without the parent chain that lends zh and ja the English texts. */
    private static final Map<String, ResourceBundle> BUNDLES = Map.of(
            "base", bundle(""), "zh", bundle("_zh"), "ja", bundle("_ja"));

    @Test
    void everyKeyTheCodeAsksForIsInEveryBundle() throws IOException {
        Set<String> keys = new TreeSet<>();
        Matcher m = KEY.matcher(sources());
        while (m.find()) {
            String key = m.group(1);
            String[] parts = key.split("\\.");
            if (NOT_FIRST.contains(parts[0]) || NOT_LAST.contains(parts[parts.length - 1])) continue;
            keys.addAll(key.endsWith(".") ? COMPOSED.get(key).stream().map(key::concat).toList() : List.of(key));
            // RulesPanel's actions read "<key>.description" as well.
            if (key.startsWith("rules.action.")) keys.add(key + ".description");
        }
        BUNDLES.forEach((name, bundle) -> assertEquals(Set.of(),
                keys.stream().filter(k -> !bundle.containsKey(k)).collect(Collectors.toSet()), name + " lacks"));
    }

    @Test
    void placeholdersMatchTheArgumentsOfEachCall() throws IOException {
        List<String> wrong = new ArrayList<>();
        String sources = sources();
        Matcher m = CALL.matcher(sources);
        while (m.find()) {
            int args = arguments(sources, m.end());
            Set<Integer> expected = IntStream.range(0, args).boxed().collect(Collectors.toSet());
            Object[] values = IntStream.range(0, args).mapToObj(i -> 11 + i).toArray();
            for (Map.Entry<String, ResourceBundle> b : BUNDLES.entrySet()) {
                if (!b.getValue().containsKey(m.group(1))) continue;
                String pattern = b.getValue().getString(m.group(1));
                Set<Integer> found = new TreeSet<>();
                PLACEHOLDER.matcher(pattern).results().forEach(r -> found.add(Integer.valueOf(r.group(1))));
                // Formatting must keep every argument; a lone quote would swallow the rest.
                String out = args == 0 ? pattern : new MessageFormat(pattern, Locale.ROOT).format(values);
                if (!found.equals(expected) || Stream.of(values).anyMatch(v -> !out.contains(v.toString()))) {
                    wrong.add(b.getKey() + " " + m.group(1) + " with " + args + " arguments: " + pattern);
                }
            }
        }
        assertEquals(List.of(), wrong);
    }

    /** Counts the arguments after the key literal, up to the call's closing parenthesis. */
    private static int arguments(String s, int from) {
        int depth = 0;
        int count = 0;
        for (int i = from; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\'') {
                do i += s.charAt(i) == '\\' ? 2 : 1; while (s.charAt(i) != c);
            } else if ("([{".indexOf(c) >= 0) {
                depth++;
            } else if (")]}".indexOf(c) >= 0 && depth-- == 0) {
                return count;
            } else if (c == ',' && depth == 0) {
                count++;
            }
        }
        throw new IllegalStateException("unclosed call");
    }

    /** The plug-in's sources, joined; the tests run in plugin/, the sources live in the root src/. */
    private static String sources() throws IOException {
        Path dir = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(dir.resolve("src/main/java/io/lorlato/intellij"))) dir = dir.getParent();
        StringBuilder sb = new StringBuilder();
        try (Stream<Path> files = Files.walk(dir.resolve("src/main/java"))) {
            for (Path p : files.filter(p -> p.toString().endsWith(".java")).toList()) sb.append(Files.readString(p));
        }
        return sb.toString();
    }

    /** Read as ResourceBundle reads a properties file: UTF-8. */
    private static ResourceBundle bundle(String suffix) {
        try (InputStream in = LorlaToBundle.class.getResourceAsStream("/messages/LorlaToBundle" + suffix + ".properties")) {
            return new PropertyResourceBundle(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
