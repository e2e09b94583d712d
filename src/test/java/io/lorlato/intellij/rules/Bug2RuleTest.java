/*
 * Drives the Bug2Rule form on the EDT against the running engine: filling its input, generating a
 * rule draft, validating, saving and activating it, and showing that an unsupported case can be
 * neither validated nor saved. Another test builds the form from a selection in an editor file and
 * checks how the role buttons and Next fill the rule step. A last test reads a committed change
 * through the SVN history dialog. The helpers withForm, step and generate keep a fixed order: each
 * form action runs on the EDT, and the test waits for the form to report idle before it reads the
 * flow or the result text.
 */
package io.lorlato.intellij.rules;

import static io.lorlato.intellij.TestIde.edt;
import static io.lorlato.intellij.TestIde.onEdt;
import static io.lorlato.intellij.TestIde.project;
import static io.lorlato.intellij.TestIde.review;
import static io.lorlato.intellij.TestIde.service;
import static io.lorlato.intellij.TestIde.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.components.JBRadioButton;
import com.intellij.util.ui.UIUtil;

import io.lorlato.intellij.LorlaToBundle;
import io.lorlato.intellij.TestIde;
import io.lorlato.intellij.review.ProjectReviewService;
import io.lorlato.intellij.review.StoredReview;
import io.lorlato.intellij.ui.Bug2RuleForm;
import io.lorlato.intellij.ui.SvnHistoryDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/** Job 10 (the Bug2Rule form's steps against the engine) and job 11 (a change chosen from SVN). */
class Bug2RuleTest {
    /**
     * Template id passed in typed input; the Next test expects the engine to pick this same
     * template by itself.
     */
    private static final String TEMPLATE = "ARRAY_DUPLICATE_REFERENCE";
    /**
     * The method has one element left as %s. Formatted with value7, it repeats value7 and gives
     * the faulty side; formatted with value8, each parameter appears once and gives the correct
     * side.
     */
    private static final String AGGREGATE = "Object[] aggregate(Integer value6, Integer value7, Integer value8, Integer value9) {\n"
            + "    return new Object[] {value6, value7, %s, value9};\n}\n";

    /** Runs {@code steps} on a form built on the EDT with its templates loaded, then disposes it. */
    private static void withForm(Bug2RuleForm.Origin origin, Consumer<Bug2RuleForm> steps) throws Exception {
        Project p = project();
        // A null origin builds the form from a fixed code string, otherwise from an editor origin;
        // templates are requested in the same EDT call.
        Bug2RuleForm form = onEdt(() -> {
            Bug2RuleForm f = origin == null ? new Bug2RuleForm(p, "Object[] selected() { return null; }") : new Bug2RuleForm(p, origin);
            f.loadTemplates();
            return f;
        });
        try {
            // Template loading completes after construction, so the steps only start once the form
            // is idle.
            waitFor("form idle", form::isIdle);
            steps.accept(form);
        } finally {
            // Disposed on the EDT in finally, so a failed step still releases the form.
            edt(() -> Disposer.dispose(form));
        }
    }

    /**
     * Runs one form action on the EDT and blocks until the work it started is done, so the next
     * read of the flow sees its outcome.
     */
    private static void step(Bug2RuleForm form, Runnable r) {
        edt(r);
        waitFor("form idle", form::isIdle);
    }

    private static Bug2RuleClient.Generation generate(Bug2RuleForm form, Bug2RuleClient.Input input) {
        step(form, () -> {
            form.fill(input);
            // generate returns null when it accepts the input; any other return value fails the
            // test.
            assertNull(form.generate());
        });
        // Read only after step has waited for idle, so this is the generation just produced.
        return form.flow().generation();
    }

    private static List<Boolean> validateAndSave(Bug2RuleForm form) {
        // Reads the enabled state of validate and of save together on the EDT, as a pair.
        return onEdt(() -> List.of(form.canValidate(), form.canSave()));
    }

    @Test
    void parametersParseToTypedValuesAndAMalformedLineIsNamed() {
        // Shows the parsing rules: lines starting with # are skipped, CRLF endings are accepted, 3
        // becomes an Integer, true becomes a Boolean, a comma list is split and trimmed into a
        // List, and any other value stays a String.
        assertEquals(Map.of("minElements", 3, "ignoreLiterals", true, "referenceKinds", List.of("LOCAL_VARIABLE", "PARAMETER"),
                "elementMode", "DIRECT_ONLY"), Bug2RuleClient.parseParameters("minElements=3\n# note\nignoreLiterals=true\n"
                + "referenceKinds=LOCAL_VARIABLE, PARAMETER\r\nelementMode=DIRECT_ONLY\n"));
        // A line with an empty name is rejected, and the exception message is the offending line
        // itself.
        assertEquals("=3", assertThrows(IllegalArgumentException.class, () -> Bug2RuleClient.parseParameters("=3")).getMessage());
    }

    @Test
    void generatedDraftIsValidatedAndSavedAsAnActiveLocalDraft() throws Exception {
        ProjectReviewService s = service();
        StoredReview before = review();
        // A one-slot array carries the saved result out of the lambda, so the checks and the
        // cleanup can run after the form is disposed.
        Bug2RuleClient.Saved[] result = new Bug2RuleClient.Saved[1];
        withForm(null, form -> {
            Bug2RuleClient.Generation g = generate(form, new Bug2RuleClient.Input("nine-subjects", "value7 read twice",
                    "the third element reads value7", null, "tests", false, AGGREGATE.formatted("value7"),
                    AGGREGATE.formatted("value8"), null, TEMPLATE, "SR-TEST-ARRAY-001", Map.of()));
            // A generated draft must have been written to a regular file, and the rule text must
            // carry the requested rule id.
            assertTrue(g.generated() && Files.isRegularFile(g.ruleFile()) && g.ruleText().contains("SR-TEST-ARRAY-001"),
                    form::resultText);
            // Before validation only validate is enabled; after a successful validation both are.
            assertEquals(List.of(true, false), validateAndSave(form));
            step(form, form::validateDraft);
            assertTrue(form.flow().validation().ok(), form::resultText);
            // A generated draft validates at the LOCAL_DRAFT trust level.
            assertEquals("LOCAL_DRAFT", form.flow().validation().trust());
            assertEquals(List.of(true, true), validateAndSave(form));
            step(form, () -> {
                form.setActivate(true);
                form.save();
            });
            result[0] = form.flow().saved();
        });
        Bug2RuleClient.Saved saved = result[0];
        try {
            assertTrue(saved.ok() && saved.activation().ok, saved::toString);
            assertEquals("LOCAL_DRAFT", saved.trust());
            // Activating the saved package must mark the earlier review stale with the rules
            // reason; the test waits because the mark can appear after save returns.
            waitFor("review stale", () -> LorlaToBundle.message("stale.rules").equals(s.staleReason(before)));
            assertTrue(RulesClient.status(s, null).active.stream().anyMatch(p -> p.packageId.equals(saved.packageId())));
        } finally {
            // Rolls the activation back only if the save succeeded, so later tests see the
            // starting rule set.
            if (saved.ok()) RulesClient.rollback(s, RulesClient.ROLLBACK_REASON, null);
        }
    }

    @Test
    void unsupportedCaseShowsWhyAndCannotBeValidatedOrSaved() throws Exception {
        withForm(null, form -> {
            // A SQL placeholder mismatch given with the array-duplicate template is expected to
            // end in the UNSUPPORTED state.
            Bug2RuleClient.Generation g = generate(form, new Bug2RuleClient.Input("sql-mismatch", "SQL placeholder count",
                    "two placeholders, one bound", "SQL placeholders and bound parameters differ", "tests", false,
                    "String q() { return \"select * from t where a = ? and b = ?\"; }",
                    "String q() { return \"select * from t where a = ?\"; }", null, TEMPLATE, "SR-TEST-SQL-001", Map.of()));
            assertEquals("UNSUPPORTED", g.state());
            // An unsupported result has no draft and nothing generated, but it lists at least one
            // development request, and the result text must show each of them.
            assertTrue(g.draft() == null && !g.generated() && !g.developmentRequests().isEmpty());
            // The form's result text must be exactly what RuleTexts renders for this generation.
            assertEquals(RuleTexts.generation(g), form.resultText());
            g.developmentRequests().forEach(r -> assertTrue(form.resultText().contains(r)));
            assertEquals(List.of(false, false), validateAndSave(form));
        });
    }

    @Test
    void nextCompletesTheSelectionAndFillsTheRuleStepFromTheEngine() throws Exception {
        Path file = Path.of(project().getBasePath(), "src", "shop", "Parcel.java");
        // The array repeats north. The selection covers only its first three elements, from start
        // to start plus the selection's length.
        String text = "package shop;\n\npublic class Parcel {\n    private final Object north = \"n\", east = \"e\", west = \"w\";\n\n"
                + "    Object[] corners() {\n        return new Object[] {north, east, north, west};\n    }\n}\n";
        String selected = "north, east, north";
        int start = text.indexOf(selected);
        withForm(new Bug2RuleForm.Origin(file.toString(), "Parcel.java", text, start, start + selected.length(), 7, 7), form -> {
            String code = form.faultyCode();
            // The form widens the selection to the whole enclosing method: the code starts at the
            // method header, contains the selection and leaves out the field declaration.
            assertTrue(code.startsWith("Object[] corners()") && code.contains(selected) && !code.contains("west = "), code);
            // A click on the chosen role keeps the sides; a click on the other one swaps them.
            List<JBRadioButton> roles = onEdt(() -> UIUtil.findComponentsOfType(form, JBRadioButton.class));
            edt(() -> roles.get(0).doClick());
            assertEquals(List.of(code, ""), onEdt(() -> List.of(form.faultyCode(), form.correctCode())));
            edt(() -> roles.get(1).doClick());
            assertEquals(List.of("", code), onEdt(() -> List.of(form.faultyCode(), form.correctCode())));
            // Clicking the first role again puts the code back on the faulty side.
            edt(() -> roles.get(0).doClick());
            assertEquals(code, onEdt(form::faultyCode));
            step(form, () -> {
                // The correct side replaces the second north with west, so each element appears
                // once, while the faulty side keeps the full method.
                form.setCode(code, code.replace(selected + ", west", "north, east, west"));
                assertNull(form.next());
            });
            // After Next, the form has left the code step and describes a rule filled in by the
            // engine: the template, a rule id with the SR-TEAM-ARRAY- prefix, WARNING severity and
            // one stub.
            String rule = onEdt(form::describe);
            assertFalse(onEdt(form::onCodeStep));
            assertTrue(rule.contains("template " + TEMPLATE) && rule.contains("rule SR-TEAM-ARRAY-")
                    && rule.contains("severity WARNING") && rule.contains("stubs 1"), rule);
            // The rule step filled by Next then generates and validates like typed input.
            step(form, () -> assertNull(form.generate()));
            step(form, form::validateDraft);
            assertTrue(form.flow().validation().ok(), form::resultText);
        });
    }

    @Test
    void svnHistoryDialogOffersTheCommittedChangeWithBothSides() throws Exception {
        // svnProject gives null when no svn client is available, and the test is then skipped.
        Project p = TestIde.svnProject();
        assumeTrue(p != null, "svn is not installed");
        String path = Path.of(p.getBasePath(), "src", "SubjectStore.java").toString();
        SvnHistoryDialog dialog = onEdt(() -> new SvnHistoryDialog(p, ProjectReviewService.getInstance(p), path));
        try {
            // choice stays null until the dialog has loaded a change to offer, so the test polls
            // it.
            waitFor("a change of the newest commit", () -> onEdt(dialog::choice) != null);
            SvnHistoryDialog.Choice choice = onEdt(dialog::choice);
            assertEquals("2", choice.revision());
            assertEquals("bind the subject name", SvnHistoryDialog.firstLine(choice.message()));
            // Revision 2 replaced concatenation with a placeholder: the before side concatenates
            // the name and the after side binds it.
            assertTrue(choice.before().contains("name + \"'\"") && choice.after().contains("name = ?"), choice::toString);
        } finally {
            // The dialog is closed on the EDT with exit code 1, whether or not the asserts passed.
            edt(() -> dialog.close(1));
        }
    }
}
