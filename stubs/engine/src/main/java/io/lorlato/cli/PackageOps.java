/* Stand-in for the review engine: validation and fixture tests of rule-package folders. */
package io.lorlato.cli;

import io.lorlato.api.RuleTestReport;
import io.lorlato.api.Severity;
import io.lorlato.api.ValidationReport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Checks a package folder stage by stage (STRUCTURE, SCHEMA, SEMANTICS, then TESTS) and stops at
 * the first stage with issues. A fixture is {@code fixtures/<fixtureId>/fixture.json}
 * ({@code ruleId}, {@code kind} POSITIVE, NEGATIVE or COUNTER_EXAMPLE, {@code description},
 * {@code expected}: [{@code path}, {@code line}, {@code symbol}]) next to the Java files it runs on.
 */
public final class PackageOps {
    private static final List<String> GROUPS = List.of("GENERAL", "PERFORMANCE", "SECURITY");
    private static final List<String> KINDS = List.of("POSITIVE", "NEGATIVE", "COUNTER_EXAMPLE");
    private static final String VERSION = "\\d+\\.\\d+\\.\\d+([-+][0-9A-Za-z.]+)?";

    public static class Fixture {
        public String ruleId;
        public String kind;
        public String description;
        public List<Expected> expected = new ArrayList<>();
    }

    public static class Expected {
        public String path;
        public int line;
        public String symbol;
    }

    /** The report and, once the structure was readable, the package. */
    public record Checked(ValidationReport report, RulePackage pkg) {
    }

    private PackageOps() {
    }

    /**
     * Validates a package folder, with its fixture tests when {@code tests}. {@code takenRuleIds}
     * maps rule ids of other active packages to their package, which a new rule must not reuse.
     */
    public static Checked check(Path dir, String trust, boolean tests, Map<String, String> takenRuleIds) {
        ValidationReport r = new ValidationReport();
        r.stage = ValidationReport.Stage.STRUCTURE;
        RulePackage pkg = null;
        Map<String, Fixture> fixtures = new LinkedHashMap<>();
        try {
            structure(dir, r);
            if (r.issues.isEmpty()) {
                pkg = RulePackage.load(dir, trust);
                fixtures = fixtures(dir);
                r.stage = ValidationReport.Stage.SCHEMA;
                schema(pkg, fixtures, r);
            }
            if (r.issues.isEmpty()) {
                r.stage = ValidationReport.Stage.SEMANTICS;
                semantics(pkg, fixtures, takenRuleIds, r);
            }
            if (r.issues.isEmpty() && tests) {
                r.stage = ValidationReport.Stage.TESTS;
                tests(pkg, fixtures, r);
            }
        } catch (IOException | RuntimeException e) {
            issue(r, "UNREADABLE", String.valueOf(e.getMessage()), dir.toString());
        }
        r.ok = r.issues.isEmpty();
        return new Checked(r, pkg);
    }

    public static void issue(ValidationReport r, String code, String message, String path) {
        ValidationReport.Issue i = new ValidationReport.Issue();
        i.code = code;
        i.message = message;
        i.path = path;
        r.issues.add(i);
    }

    private static void structure(Path dir, ValidationReport r) throws IOException {
        if (!Files.isDirectory(dir)) {
            issue(r, "NOT_A_DIRECTORY", "the package folder does not exist", dir.toString());
            return;
        }
        List<Path> json = new ArrayList<>();
        if (Files.isRegularFile(dir.resolve("manifest.json"))) {
            json.add(dir.resolve("manifest.json"));
        } else {
            issue(r, "MISSING_MANIFEST", "manifest.json is missing", dir.toString());
        }
        List<Path> rules = RulePackage.ruleFiles(dir);
        if (rules.isEmpty()) {
            issue(r, "NO_RULES", "rules/ holds no rule file (*.json)", dir.resolve("rules").toString());
        }
        json.addAll(rules);
        for (Path f : fixtureDirs(dir)) {
            json.add(f.resolve("fixture.json"));
        }
        for (Path f : json) {
            try {
                RulePackage.json().readTree(f.toFile());
            } catch (IOException e) {
                issue(r, "INVALID_JSON", String.valueOf(e.getMessage()).split("\n")[0],
                    dir.relativize(f).toString());
            }
        }
    }

    private static List<Path> fixtureDirs(Path dir) throws IOException {
        Path fixtures = dir.resolve("fixtures");
        if (!Files.isDirectory(fixtures)) {
            return List.of();
        }
        try (Stream<Path> s = Files.list(fixtures)) {
            return s.filter(p -> Files.isRegularFile(p.resolve("fixture.json"))).sorted().toList();
        }
    }

    private static Map<String, Fixture> fixtures(Path dir) throws IOException {
        Map<String, Fixture> out = new LinkedHashMap<>();
        for (Path f : fixtureDirs(dir)) {
            out.put(f.getFileName().toString(), RulePackage.json().readValue(f.resolve("fixture.json").toFile(), Fixture.class));
        }
        return out;
    }

    private static void schema(RulePackage pkg, Map<String, Fixture> fixtures, ValidationReport r) throws IOException {
        RulePackage.Manifest m = pkg.manifest;
        if (m.packageId == null || !m.packageId.matches("[a-z0-9][a-z0-9._-]*")) {
            issue(r, "MANIFEST_FIELD", "packageId must be lower-case letters, digits, '.', '_' or '-': " + m.packageId, "manifest.json");
        }
        if (m.packageVersion == null || !m.packageVersion.matches(VERSION)) {
            issue(r, "MANIFEST_FIELD", "packageVersion must look like 1.2.3: " + m.packageVersion, "manifest.json");
        }
        if (!"1.0".equals(m.formatVersion)) {
            issue(r, "MANIFEST_FIELD", "formatVersion must be 1.0: " + m.formatVersion, "manifest.json");
        }
        List<Path> files = RulePackage.ruleFiles(pkg.dir);
        for (int i = 0; i < pkg.rules.size(); i++) {
            RuleDef rule = pkg.rules.get(i);
            String file = "rules/" + files.get(i).getFileName();
            List<String> problems = new ArrayList<>();
            if (rule.id == null || !rule.id.matches("[A-Z][A-Z0-9]*(-[A-Z0-9]+)+")) {
                problems.add("id must look like SR-TEAM-NAME-001: " + rule.id);
            } else if (!file.equals("rules/" + rule.id + ".json")) {
                problems.add("the file must be named rules/" + rule.id + ".json");
            }
            if (rule.version == null || !rule.version.matches(VERSION)) {
                problems.add("version must look like 1.2.3: " + rule.version);
            }
            if (rule.title == null || rule.title.isBlank()) {
                problems.add("title is missing");
            }
            if (!GROUPS.contains(rule.group)) {
                problems.add("group must be one of " + GROUPS + ": " + rule.group);
            }
            if (Arrays.stream(Severity.values()).noneMatch(s -> s.name().equals(rule.severity))) {
                problems.add("severity must be one of " + Arrays.toString(Severity.values()) + ": " + rule.severity);
            }
            if (!List.of("HIGH", "MEDIUM", "LOW").contains(rule.confidence)) {
                problems.add("confidence must be HIGH, MEDIUM or LOW: " + rule.confidence);
            }
            if (rule.detector == null || rule.detector.id == null || rule.detector.version == null) {
                problems.add("detector.id and detector.version are required");
            }
            RuleDef.Text text = rule.text("en");
            if (text == null || text.summary == null || text.summary.isBlank()) {
                problems.add("message needs a summary (message.en.summary)");
            }
            problems.forEach(p -> issue(r, "RULE_FIELD", p, file));
        }
        fixtures.forEach((id, f) -> {
            if (f.ruleId == null || !KINDS.contains(f.kind) || f.expected.stream().anyMatch(e -> e.line <= 0)) {
                issue(r, "FIXTURE_FIELD", "a fixture needs ruleId, kind (" + String.join(", ", KINDS)
                    + ") and expected findings with a line >= 1", "fixtures/" + id + "/fixture.json");
            }
        });
    }

    private static void semantics(RulePackage pkg, Map<String, Fixture> fixtures, Map<String, String> taken,
            ValidationReport r) {
        // Rule files are named by their ids (SCHEMA), so the ids are unique.
        Set<String> ids = new HashSet<>();
        for (RuleDef rule : pkg.rules) {
            String file = "rules/" + rule.id + ".json";
            ids.add(rule.id);
            String owner = taken.get(rule.id);
            if (owner != null) {
                issue(r, "RULE_ID_CONFLICT", "rule id " + rule.id + " is already provided by the active package " + owner, file);
            }
            Detectors.Detector d = Detectors.get(rule.detector.id);
            if (d == null) {
                issue(r, "UNKNOWN_DETECTOR", "no detector " + rule.detector.id + " (known: "
                    + Detectors.all().stream().map(Detectors.Detector::id).toList() + ")", file);
                continue;
            }
            if (!major(d.version()).equals(major(rule.detector.version))) {
                issue(r, "DETECTOR_VERSION", "detector " + d.id() + " is at version " + d.version()
                    + ", the rule needs " + rule.detector.version, file);
            }
            Detectors.check(d, Detectors.parameters(d, rule)).forEach(p -> issue(r, "INVALID_PARAMETER", p, file));
        }
        if (!pkg.manifest.rules.isEmpty() && !new HashSet<>(pkg.manifest.rules).equals(ids)) {
            issue(r, "MANIFEST_RULES", "manifest rules " + pkg.manifest.rules + " differ from the rule files " + ids,
                "manifest.json");
        }
        fixtures.forEach((id, f) -> {
            if (!ids.contains(f.ruleId)) {
                issue(r, "FIXTURE_RULE", "the fixture names the unknown rule " + f.ruleId, "fixtures/" + id + "/fixture.json");
            }
        });
    }

    private static String major(String version) {
        return String.valueOf(version).split("\\.")[0];
    }

    private static void tests(RulePackage pkg, Map<String, Fixture> fixtures, ValidationReport r) {
        for (RuleDef rule : pkg.rules) {
            RuleTestReport t = new RuleTestReport();
            t.ruleId = rule.id;
            t.ruleVersion = rule.version;
            fixtures.forEach((id, f) -> {
                if (rule.id.equals(f.ruleId)) {
                    t.cases.add(runCase(rule, pkg.dir.resolve("fixtures").resolve(id), id, f));
                }
            });
            for (RuleTestReport.CaseResult c : t.cases) {
                switch (c.status) {
                    case "PASSED" -> t.passedCount++;
                    case "FAILED" -> t.failedCount++;
                    default -> t.errorCount++;
                }
            }
            if (t.cases.isEmpty()) {
                issue(r, "MISSING_FIXTURE", "rule " + rule.id + " has no fixture", "fixtures");
            } else if (t.passedCount < t.cases.size()) {
                issue(r, "TEST_FAILED", "rule " + rule.id + ": " + (t.cases.size() - t.passedCount) + " of "
                    + t.cases.size() + " fixture(s) failed", "fixtures");
            }
            t.passed = !t.cases.isEmpty() && t.passedCount == t.cases.size();
            r.testReports.add(t);
        }
    }

    private static RuleTestReport.CaseResult runCase(RuleDef rule, Path dir, String id, Fixture f) {
        RuleTestReport.CaseResult c = new RuleTestReport.CaseResult();
        c.id = id;
        c.kind = f.kind;
        c.message = f.description;
        List<String> actual = new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            List<Path> sources = s.filter(p -> p.toString().endsWith(".java")).sorted().toList();
            for (Path p : sources) {
                String name = p.getFileName().toString();
                JavaSource src = JavaSource.parse(name, Files.readString(p), null);
                for (Detectors.Hit h : Detectors.run(rule, src)) {
                    actual.add(name + ":" + h.line + " " + h.evidence.get("symbolDisplay"));
                }
            }
            List<String> unmatched = new ArrayList<>(actual);
            for (Expected e : f.expected) {
                String path = e.path != null ? e.path : sources.size() == 1 ? sources.get(0).getFileName().toString() : "?";
                String hit = unmatched.stream().filter(a -> a.startsWith(path + ":" + e.line + " ")
                    && (e.symbol == null || a.equals(path + ":" + e.line + " " + e.symbol))).findFirst().orElse(null);
                if (hit != null) {
                    unmatched.remove(hit);
                } else {
                    c.differences.add("missing finding at " + path + ":" + e.line + (e.symbol == null ? "" : " " + e.symbol));
                }
            }
            unmatched.forEach(a -> c.differences.add("unexpected finding at " + a));
            c.status = c.differences.isEmpty() ? "PASSED" : "FAILED";
        } catch (IOException | RuntimeException e) {
            c.status = "ERROR";
            c.message = "cannot run the fixture: " + e.getMessage();
        }
        return c;
    }
}
