/*
 * Writes a minimal rule package into a JUnit temporary folder and runs it through RulesClient:
 * validation, fixture tests, import, rollback and reactivation, with checks on the review result
 * and the Rules tab along the way. A second test writes the same package with an unknown parameter
 * and checks that the validation report names it. Every call goes through the project's
 * ProjectReviewService. The first test rolls the package back in finally if it is still active, so
 * the rule set ends as it began.
 */
package io.lorlato.intellij.rules;

import static io.lorlato.intellij.TestIde.project;
import static io.lorlato.intellij.TestIde.review;
import static io.lorlato.intellij.TestIde.service;
import static io.lorlato.intellij.TestIde.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.api.ValidationReport;
import io.lorlato.api.protocol.Messages;
import io.lorlato.intellij.LorlaToBundle;
import io.lorlato.intellij.review.ProjectReviewService;
import io.lorlato.intellij.review.StoredReview;
import io.lorlato.intellij.ui.LorlaToToolWindowFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 9: a rule package folder validated, tested, imported, activated and rolled back. */
class RulePackagesTest {
    /**
     * Package id shared by the manifest, the active check and the Rules tab lines.
     */
    private static final String ID = "team-dup";
    /**
     * Rule id used for the rule file name, the manifest's rule list, the fixture and the finding
     * check.
     */
    private static final String RULE = "SR-TEAM-DUP-001";

    @TempDir
    Path dir;

    /** A package with one array rule and one positive fixture; {@code extra} goes into its parameters. */
    private Path write(String extra) throws Exception {
        // Layout: manifest.json at the root, one JSON file per rule under rules, and each fixture
        // in its own folder under fixtures.
        Path pkg = dir.resolve(ID);
        Files.createDirectories(pkg.resolve("rules"));
        Files.createDirectories(pkg.resolve("fixtures/dup-1"));
        Files.writeString(pkg.resolve("manifest.json"), "{\"formatVersion\": \"1.0\", \"packageId\": \"" + ID
                + "\", \"packageVersion\": \"1.0.0\", \"title\": \"Team rules\", \"rules\": [\"" + RULE + "\"]}");
        // extra is appended inside the parameters object after minElements, so a non-empty value
        // must start with a comma, as in the rejected-package test.
        Files.writeString(pkg.resolve("rules/" + RULE + ".json"), "{\"id\": \"" + RULE + "\", \"version\": \"1.0.0\","
                + " \"title\": \"Array repeats a name\", \"group\": \"GENERAL\", \"severity\": \"WARNING\","
                + " \"detector\": {\"id\": \"java.array-duplicate-reference\", \"version\": \"1.0.0\"},"
                + " \"parameters\": {\"minElements\": 3" + extra + "},"
                + " \"message\": {\"en\": {\"summary\": \"{symbolDisplay} is repeated\", \"explanation\": \"x\", \"suggestion\": \"y\"}}}");
        Files.writeString(pkg.resolve("fixtures/dup-1/fixture.json"), "{\"ruleId\": \"" + RULE + "\", \"kind\": \"POSITIVE\","
                + " \"expected\": [{\"line\": 2, \"symbol\": \"b\"}]}");
        Files.writeString(pkg.resolve("fixtures/dup-1/Case.java"),
                "Object[] row(Integer a, Integer b, Integer c) {\n    return new Object[] {a, b, b};\n}\n");
        return pkg;
    }

    private static boolean active(ProjectReviewService s) throws Exception {
        // True only when a package with this id is active at LOCAL_DRAFT trust.
        return RulesClient.status(s, null).active.stream().anyMatch(p -> ID.equals(p.packageId) && "LOCAL_DRAFT".equals(p.trust));
    }

    private static boolean reports(StoredReview r) {
        return r.result.findings.stream().anyMatch(f -> RULE.equals(f.ruleId));
    }

    @Test
    void packageIsValidatedTestedImportedActivatedAndRolledBack() throws Exception {
        ProjectReviewService s = service();
        Path pkg = write("");
        assertTrue(RulesClient.validatePackage(s, pkg, true, null).ok);
        ValidationReport tested = RulesClient.testPackage(s, pkg, true, null);
        // The test run must produce at least one report, and every report must pass; an empty
        // report list fails too.
        assertTrue(tested.ok && !tested.testReports.isEmpty() && tested.testReports.stream().allMatch(t -> t.passed),
                () -> RuleTexts.report(tested));

        StoredReview before = review();
        // After import the package must already be active without a separate activate call; the
        // rest sits in try so finally can undo it.
        Messages.GenericResult imported = RulesClient.importPackage(s, pkg, true, true, null);
        try {
            assertTrue(imported.ok, () -> RuleTexts.imported(imported));
            // Waits for the rules change to mark the review taken before the import as stale.
            waitFor("rules/changed marks the review stale",
                    () -> LorlaToBundle.message("stale.rules").equals(s.staleReason(before)));
            assertTrue(active(s));
            assertTrue(reports(review()));
            // Renders the Rules tab for this package as lines. One line must carry the id, version
            // 1.0.0 and LOCAL_DRAFT trust, and another must start with the rule id and an @.
            List<String> tab = LorlaToToolWindowFactory.describeRulesContent(project(), ID, 30_000, null, 0, 0);
            assertTrue(tab.stream().anyMatch(l -> l.startsWith("package: " + ID + " | 1.0.0 | LOCAL_DRAFT")), tab::toString);
            assertTrue(tab.stream().anyMatch(l -> l.startsWith("rule: " + RULE + "@")), tab::toString);

            // Rollback removes the package from the active set and its findings from the next
            // review; activating the stored version 1.0.0 brings it back without a new import.
            assertTrue(RulesClient.rollback(s, RulesClient.ROLLBACK_REASON, null).ok);
            assertFalse(active(s));
            assertFalse(reports(review()));
            assertTrue(RulesClient.activate(s, ID, "1.0.0", RulesClient.ACTIVATE_REASON, null).ok);
            assertTrue(active(s));
        } finally {
            // Rolls back only if the package is still active, so a failed assertion does not leave
            // it in the rule set.
            if (active(s)) RulesClient.rollback(s, RulesClient.ROLLBACK_REASON, null);
        }
    }

    @Test
    void rejectedPackageReportNamesTheIssue() throws Exception {
        // The unknown parameter is added beside minElements, and the report text must name it.
        ValidationReport report = RulesClient.validatePackage(service(), write(", \"noSuchParameter\": true"), true, null);
        assertFalse(report.ok);
        assertTrue(RuleTexts.report(report).contains("noSuchParameter"), () -> RuleTexts.report(report));
    }
}
