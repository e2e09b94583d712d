/*
 * Exercises the review features as a user reaches them: the Tools menu entries, Review Project
 * filling the Findings tab, Clear, the exported report, opening a finding in the editor, copying
 * its fingerprint and giving feedback. It also covers an SVN change review with resolved risks,
 * stale marks after an edit and the suppression dialog. Actions run through TestIde.perform, and
 * results are read back from ProjectReviewService and from text descriptions of the panels. Parts
 * that need a real screen, such as popups and window layout, are reached through reflection or
 * laid out and painted by the show, layOut and popupAction helpers. Tests that type into sample
 * files undo the edit in finally.
 */
package io.lorlato.intellij.ui;

import static io.lorlato.intellij.TestIde.edt;
import static io.lorlato.intellij.TestIde.idle;
import static io.lorlato.intellij.TestIde.onEdt;
import static io.lorlato.intellij.TestIde.perform;
import static io.lorlato.intellij.TestIde.project;
import static io.lorlato.intellij.TestIde.review;
import static io.lorlato.intellij.TestIde.service;
import static io.lorlato.intellij.TestIde.type;
import static io.lorlato.intellij.TestIde.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.PopupHandler;
import com.intellij.ui.components.JBTextField;
import com.intellij.ui.table.JBTable;
import com.intellij.util.ui.UIUtil;

import io.lorlato.api.Finding;
import io.lorlato.api.ReviewMode;
import io.lorlato.intellij.LorlaToBundle;
import io.lorlato.intellij.TestIde;
import io.lorlato.intellij.review.ProjectReviewService;
import io.lorlato.intellij.review.StoredReview;

import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import org.junit.jupiter.api.Test;

/** Jobs 1-4 and 8 (the review actions, the Findings tab, the report) and job 7's suppression dialog. */
class ReviewJobsTest {
    /**
     * The three rule ids the sample triggers: a project review must show exactly this set, and the
     * report must mention each of them.
     */
    private static final Set<String> SAMPLE_RULES = Set.of("SR-JAVA-ARRAY-001", "SR-JAVA-PERF-001", "SR-JAVA-SEC-001");

    @Test
    void reviewProjectFromTheToolsMenuFillsTheFindingsTab() throws Exception {
        Project p = project();
        ActionManager actions = ActionManager.getInstance();
        DefaultActionGroup menu = (DefaultActionGroup) actions.getAction("LorlaTo.ToolsMenu");
        // The LorlaTo menu must be a popup group placed directly among the Tools menu's children.
        assertTrue(menu.isPopup() && List.of(((DefaultActionGroup) actions.getAction("ToolsMenu")).getChildActionsOrStubs()).contains(menu));
        // The submenu's fixed order, with each separator written as -.
        assertEquals(List.of("LorlaTo.ReviewProject", "LorlaTo.ReviewSvnChanges", "LorlaTo.ExportReport", "LorlaTo.Clear",
                "-", "LorlaTo.Bug2Rule", "LorlaTo.Bug2RuleSvn", "-", "LorlaTo.Settings"), Arrays.stream(menu.getChildActionsOrStubs())
                .map(a -> a instanceof Separator ? "-" : actions.getId(a)).toList());
        perform(p, "LorlaTo.ReviewProject");
        idle();
        StoredReview review = service().latest();
        assertEquals(SAMPLE_RULES, review.shownFindings().stream().map(f -> f.ruleId).collect(Collectors.toSet()));
        // The first content of the LorlaTo tool window holds the Findings panel.
        FindingsPanel tab = (FindingsPanel) ToolWindowManager.getInstance(p).getToolWindow("LorlaTo")
                .getContentManager().getContents()[0].getComponent();
        List<String> lines = onEdt(tab::describe);
        // The set check ignores order, so the row count separately requires exactly three rows in
        // the tab.
        assertEquals(3, lines.stream().filter(l -> l.startsWith("row: ")).count(), lines::toString);
        assertTrue(lines.stream().anyMatch(l -> l.contains(LorlaToBundle.message("status.modeProject"))), lines::toString);
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("details: ")), lines::toString);
    }

    @Test
    void clearIsEnabledOnlyWithAResultAndEmptiesTheTab() throws Exception {
        Project p = project();
        review();
        // The value perform returns reports Clear as enabled while a result exists. Running it
        // empties latest, and a second call reports it disabled.
        assertTrue(perform(p, "LorlaTo.Clear").isEnabled());
        assertNull(service().latest());
        assertFalse(perform(p, "LorlaTo.Clear").isEnabled());
        assertTrue(onEdt(() -> LorlaToToolWindowFactory.describeContent(p))
                .contains("status: " + LorlaToBundle.message("status.empty")));
    }

    @Test
    void exportedReportCarriesTheVerdictAndTheFindings() throws Exception {
        // The report is produced straight from the service, not through the export action.
        ProjectReviewService.ReportExport export = service().reviewForReport(ReviewMode.SINGLE, new EmptyProgressIndicator());
        assertEquals("FINDINGS", export.report().verdict);
        assertFalse(export.report().digest.isBlank());
        SAMPLE_RULES.forEach(rule -> assertTrue(export.report().html.contains(rule), rule));
    }

    @Test
    void findingOpensAtItsRangeCopiesItsFingerprintAndTakesFeedback() throws Exception {
        Project p = project();
        Finding f = review().shownFindings().get(0);
        FindingsPanel panel = onEdt(() -> new FindingsPanel(p));
        try {
            JBTable table = UIUtil.findComponentsOfType(panel, JBTable.class).get(0);
            // A double click at point 5,5, on the first row, is fed straight to every mouse
            // listener of the table.
            MouseEvent doubleClick = new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1);
            edt(() -> { for (MouseListener l : table.getMouseListeners()) l.mouseClicked(doubleClick); });
            Editor editor = FileEditorManager.getInstance(p).getSelectedTextEditor();
            // Opening the finding must select an editor on the file the service maps the finding's
            // path to.
            assertEquals(service().fileFor(f.path), editor.getVirtualFile());
            // The window then shows the editor in its tab, which must keep the selection.
            Class<?> tabClass = Class.forName("com.intellij.idea.EditorTab");
            // EditorTab's constructor and methods are looked up by reflection and made accessible
            // before use on the EDT.
            Constructor<?> newTab = tabClass.getDeclaredConstructor(Project.class, Editor.class);
            Method showCaret = tabClass.getDeclaredMethod("showCaret");
            Method dispose = tabClass.getDeclaredMethod("dispose");
            newTab.setAccessible(true);
            showCaret.setAccessible(true);
            dispose.setAccessible(true);
            edt(() -> {
                try {
                    // A tab is built for the editor, shows the caret and is disposed, as the
                    // window does when it shows the editor.
                    Object tab = newTab.newInstance(p, editor);
                    showCaret.invoke(tab);
                    dispose.invoke(tab);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
            // The selection must still span the finding's primary range after the tab has shown
            // the caret.
            assertEquals(List.of(f.primaryLocation.range.startOffset, f.primaryLocation.range.endOffset),
                    List.of(editor.getSelectionModel().getSelectionStart(), editor.getSelectionModel().getSelectionEnd()));

            // A right-click on another row makes the popup act on that row.
            Finding second = service().latest().shownFindings().get(1);
            // The press lands one row height below the top, on the second row, which is the
            // finding read into second.
            MouseEvent rightPress = new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK,
                    5, table.getRowHeight() + 5, 1, false, MouseEvent.BUTTON3);
            edt(() -> { for (MouseListener l : table.getMouseListeners()) l.mousePressed(rightPress); });
            AnAction copy = popupAction(table, "popup.copyFingerprint");
            edt(() -> ActionManager.getInstance().perform(copy, table, "test"));
            // The clipboard must hold the second finding's fingerprint, not that of the
            // double-clicked first finding.
            assertEquals(second.fingerprint, CopyPasteManager.getInstance().getContents().getTransferData(DataFlavor.stringFlavor));

            // The chooser popup cannot be picked headless; the choice's handler is called as the popup would.
            Method record = FindingsPanel.class.getDeclaredMethod("recordFeedback", StoredReview.class, Finding.class, String.class);
            record.setAccessible(true);
            record.invoke(panel, service().latest(), f, "FALSE_POSITIVE");
            idle();
            // Feedback goes to feedback.jsonl under the folder named by LORLATO_USER_HOME, and the
            // file must carry the finding's fingerprint and the FALSE_POSITIVE choice.
            Path feedback = Path.of(System.getenv("LORLATO_USER_HOME"), "feedback.jsonl");
            waitFor("feedback stored", () -> Files.isRegularFile(feedback));
            String stored = Files.readString(feedback);
            assertTrue(stored.contains(f.fingerprint) && stored.contains("FALSE_POSITIVE"), stored);
        } finally {
            edt(() -> Disposer.dispose(panel));
        }
    }

    @Test
    void svnReviewShowsNewAndResolvedFindings() throws Exception {
        Project p = TestIde.svnProject();
        assumeTrue(p != null, "svn is not installed");
        String file = "src/NineSubjectFixture.java";
        // Fixes the duplicate in bad() and makes one in good(), in the unsaved buffer.
        type(p, file, "value7, value7, value9", "value7, value8, value9");
        type(p, file, "value6, value7, value8, value9};\n    }\n}", "value6, value6, value8, value9};\n    }\n}");
        FindingsPanel panel = onEdt(() -> new FindingsPanel(p));
        try {
            edt(() -> show(panel));
            perform(p, "LorlaTo.ReviewSvnChanges");
            idle();
            StoredReview svn = ProjectReviewService.getInstance(p).latest();
            assertEquals(ReviewMode.SVN_BASE_TO_SNAPSHOT, svn.mode);
            assertTrue(svn.shownFindings().stream().anyMatch(f -> f.path.equals(file) && "SR-JAVA-ARRAY-001".equals(f.ruleId)
                    && f.primaryLocation.range.startLine == 11), () -> svn.shownFindings().toString());
            // risks returns the resolved findings in groups; the fixed duplicate in bad() must
            // appear among them for the same file.
            List<List<Finding>> resolved = ResolvedTableModel.risks(svn.result);
            assertTrue(resolved.stream().flatMap(List::stream).anyMatch(f -> "SR-JAVA-ARRAY-001".equals(f.ruleId)
                    && file.equals(f.path)), resolved::toString);
            // The resolved panel, hidden until the refresh after the review, gets room to show its rows.
            JBTable resolvedTable = UIUtil.findComponentsOfType(panel, JBTable.class).get(1);
            waitFor("resolved risks visible", () -> onEdt(() -> {
                show(panel);
                // Counted as visible once its parent is taller than one row.
                return resolvedTable.getParent().getHeight() > resolvedTable.getRowHeight();
            }));
        } finally {
            edt(() -> Disposer.dispose(panel));
            // Undoes both edits, bringing back the distinct values in good() and the duplicate in
            // bad().
            type(p, file, "value6, value6, value8", "value6, value7, value8");
            type(p, file, "value7, value8, value9};\n    }\n\n", "value7, value7, value9};\n    }\n\n");
        }
    }

    @Test
    void editedFileMarksItsFindingsStaleInTheTab() throws Exception {
        Project p = project();
        StoredReview review = review();
        String file = "src/SubjectReport.java";
        // Adding a newline after the import changes the buffer of this file only.
        type(p, file, "import java.util.List;", "import java.util.List;\n");
        try {
            // Only the edited file is stale; another reviewed file is not.
            assertTrue(service().isFileStale(review, file));
            assertFalse(service().isFileStale(review, "src/SubjectStore.java"));
            String mark = LorlaToBundle.message("column.staleMark");
            List<String> rows = onEdt(() -> LorlaToToolWindowFactory.describeContent(p)).stream()
                    .filter(l -> l.startsWith("row: ")).toList();
            // Every row with the stale mark must belong to the edited file, and at least one row
            // must have the mark: distinct collapses the checks, so only a non-empty all-true list
            // equals List.of(true).
            assertEquals(List.of(true), rows.stream().filter(l -> l.contains(mark)).map(l -> l.contains(file)).distinct().toList(),
                    rows::toString);
        } finally {
            type(p, file, "import java.util.List;\n", "import java.util.List;");
            // Saves the restored document so the file on disk matches the buffer again.
            edt(() -> FileDocumentManager.getInstance().saveDocument(TestIde.document(p, file)));
        }
    }

    @Test
    void suppressionDialogNeedsAReasonAndADateThatExists() throws Exception {
        Project p = project();
        edt(() -> {
            SuppressionDialog dialog = new SuppressionDialog(p, "SR-JAVA-ARRAY-001");
            List<JBTextField> fields = UIUtil.findComponentsOfType(dialog.getContentPanel(), JBTextField.class);
            // With both fields empty, the first error reported is the missing reason.
            assertEquals(LorlaToBundle.message("suppress.reasonRequired"), dialog.doValidate().message);
            fields.get(0).setText(" intentional ");
            // 2023-02-30 is not a real date, so even with a reason filled in the date error
            // remains.
            fields.get(1).setText("2023-02-30");
            assertEquals(LorlaToBundle.message("suppress.untilInvalid"), dialog.doValidate().message);
            fields.get(1).setText("2030-02-28");
            // OK is triggered directly, since the dialog is never shown.
            dialog.getOKAction().actionPerformed(null);
            assertTrue(dialog.isOK());
            // The reason comes back trimmed and the date comes back as typed.
            assertEquals(List.of("intentional", "2030-02-28"), List.of(dialog.reason(), dialog.until()));
        });
    }

    /** Lays the panel out and paints it at a window's size, as the window shows it (headless, no peer validates it). */
    private static void show(JComponent panel) {
        panel.setSize(1270, 440);
        // Layout runs down the whole tree before painting.
        layOut(panel);
        panel.paint(new BufferedImage(1270, 440, BufferedImage.TYPE_INT_RGB).getGraphics());
    }

    private static void layOut(Component c) {
        // Each container is laid out before its children, so every child is laid out at the size
        // its parent gave it.
        c.doLayout();
        if (c instanceof Container container) {
            for (Component child : container.getComponents()) layOut(child);
        }
    }

    /** The entry of the Findings popup menu with that text (the menu cannot be opened headless). */
    private static AnAction popupAction(JBTable table, String key) throws Exception {
        // Searches each PopupHandler listener's fields for an ActionGroup and returns the child
        // whose template text is the localized key; if none matches, it fails with an
        // AssertionError naming the key.
        for (MouseListener l : table.getMouseListeners()) {
            if (!(l instanceof PopupHandler)) continue;
            for (Field field : l.getClass().getDeclaredFields()) {
                if (!ActionGroup.class.isAssignableFrom(field.getType())) continue;
                field.setAccessible(true);
                for (AnAction a : ((ActionGroup) field.get(l)).getChildren(null)) {
                    if (LorlaToBundle.message(key).equals(a.getTemplatePresentation().getText())) return a;
                }
            }
        }
        throw new AssertionError(key + " not in the Findings popup");
    }
}
