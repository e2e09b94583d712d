/*
 * Tests the editor side of the shared TestIde project. The one external annotator registered for
 * the fixture's language marks the review's finding in NineSubjectFixture. It drops a result when
 * the buffer changed before apply, and it collects nothing while annotating during editing is off.
 * A suppression comment placed above the declaration makes the finding count as suppressed. Each
 * test undoes its buffer or settings change in a finally block, since all tests share one project,
 * its files and the global settings.
 */
package io.lorlato.intellij.annotator;

import static io.lorlato.intellij.TestIde.document;
import static io.lorlato.intellij.TestIde.edt;
import static io.lorlato.intellij.TestIde.onEdt;
import static io.lorlato.intellij.TestIde.project;
import static io.lorlato.intellij.TestIde.review;
import static io.lorlato.intellij.TestIde.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.ExternalLanguageAnnotators;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.ExternalAnnotator;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import io.lorlato.api.Finding;
import io.lorlato.intellij.LorlaToBundle;
import io.lorlato.intellij.PlatformCompat;
import io.lorlato.intellij.settings.LorlaToSettings;
import io.lorlato.intellij.ui.Suppressions;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 6 (editor annotations) and job 7 (suppressing a finding from the editor). */
class AnnotatorTest {
    /**
     * Its bad method holds the only finding these tests expect.
     */
    private static final String FILE = "src/NineSubjectFixture.java";

    /** The annotator plugin.xml registers for the file, run through collect, doAnnotate and apply. */
    @SuppressWarnings("unchecked")
    private static List<Annotation> annotate(PsiFile psi, Editor editor, Runnable beforeApply) {
        // Exactly one annotator must be registered; the unchecked cast assumes it works with
        // LorlaToAnnotator's Info and Result.
        List<ExternalAnnotator<?, ?>> registered = ExternalLanguageAnnotators.allForFile(psi.getLanguage(), psi);
        assertEquals(1, registered.size());
        ExternalAnnotator<LorlaToAnnotator.Info, LorlaToAnnotator.Result> annotator =
                (ExternalAnnotator<LorlaToAnnotator.Info, LorlaToAnnotator.Result>) registered.get(0);
        // collectInformation runs inside a read action; doAnnotate then runs on the test thread,
        // outside it.
        LorlaToAnnotator.Info info = PlatformCompat.read(() -> annotator.collectInformation(psi, editor, false));
        LorlaToAnnotator.Result result = annotator.doAnnotate(info);
        // beforeApply runs after the result is computed and before apply, so a test can edit the
        // document in between, as typing does while the annotator works.
        beforeApply.run();
        AnnotationHolder holder = new AnnotationHolder();
        // apply runs on the EDT, and the holder then yields what it added.
        edt(() -> annotator.apply(psi, result, holder));
        return holder.getAnnotations();
    }

    /**
     * Opens the file in a text editor without requesting focus; collectInformation receives this
     * editor.
     */
    private static Editor editor(Project p, VirtualFile file) {
        return onEdt(() -> FileEditorManager.getInstance(p).openTextEditor(new OpenFileDescriptor(p, file), false));
    }

    /**
     * Document changes go through a write command on the EDT.
     */
    private static void edit(Project p, Runnable change) {
        edt(() -> WriteCommandAction.runWriteCommandAction(p, change));
    }

    @Test
    void findingsOfTheBufferAreAnnotatedAndAResultForAnOlderBufferIsDropped() throws Exception {
        Project p = project();
        // A full review first, so the service holds findings for the annotator.
        review();
        VirtualFile file = service().fileFor(FILE);
        PsiFile psi = PlatformCompat.read(() -> PsiManager.getInstance(p).findFile(file));
        Editor editor = editor(p, file);
        Document doc = editor.getDocument();

        List<Annotation> annotations = annotate(psi, editor, () -> { });
        assertEquals(1, annotations.size());
        Annotation a = annotations.get(0);
        // The text "value7, value9" occurs only in bad's array, so this offset is the repeated
        // value7.
        assertEquals(doc.getText().lastIndexOf("value7, value9"), a.range().getStartOffset());
        assertEquals("value7", doc.getText(a.range()));
        assertTrue(a.message().contains("value7") && a.tooltip() != null, a.message());
        // The first fix offers a suppression comment for rule SR-JAVA-ARRAY-001.
        assertEquals(LorlaToBundle.message("fix.insertSuppression", "SR-JAVA-ARRAY-001"), a.fixes().get(0).getText());

        String header = "// edited\n";
        try {
            // The inserted header makes the buffer differ from the one the result was computed
            // for, so apply adds nothing.
            assertEquals(List.of(), annotate(psi, editor, () -> edit(p, () -> doc.insertString(0, header))));
        } finally {
            // Removing the header restores the offsets and lines the other tests rely on.
            edit(p, () -> doc.deleteString(0, header.length()));
        }
    }

    @Test
    void nothingIsCollectedWhenAnnotatingWhileEditingIsOff() throws Exception {
        Project p = project();
        VirtualFile file = service().fileFor(FILE);
        PsiFile psi = PlatformCompat.read(() -> PsiManager.getInstance(p).findFile(file));
        // The settings are global; initial is kept unchanged so the finally block can restore it.
        LorlaToSettings.Values initial = LorlaToSettings.getInstance().snapshot();
        LorlaToSettings.Values off = initial.copy();
        off.annotateWhileEditing = false;
        LorlaToSettings.getInstance().update(off);
        try {
            // collect returns null once annotating while editing is off.
            assertNull(PlatformCompat.read(() -> LorlaToAnnotator.collect(psi, document(p, FILE))));
        } finally {
            LorlaToSettings.getInstance().update(initial);
        }
    }

    @Test
    void suppressionCommentIsInsertedAboveTheDeclarationAndSuppressesTheFinding() throws Exception {
        Project p = project();
        // The first shown finding in the fixture, whose declaration the suppression targets.
        Finding f = review().shownFindings().stream().filter(x -> FILE.equals(x.path)).findFirst().orElseThrow();
        VirtualFile file = service().fileFor(FILE);
        PsiFile psi = PlatformCompat.read(() -> PsiManager.getInstance(p).findFile(file));
        Editor editor = editor(p, file);
        Document doc = editor.getDocument();
        IntentionAction fix = annotate(psi, editor, () -> { }).get(0).fixes().get(0);
        assertTrue(fix.isAvailable(p, editor, psi));
        // The fix's dialog cannot be answered headless; what follows its OK is run as the fix runs it.
        int line = Suppressions.targetLine(f);
        // targetLine is 1-based, hence line - 1 when indexing the split text; it must be bad's
        // declaration.
        String declaration = doc.getText().split("\n")[line - 1];
        assertTrue(declaration.contains("static Object[] bad("), declaration);
        // Builds the comment from the rule id, a reason and an expiry; no last value is given.
        String comment = Suppressions.requestComment(f.ruleId, "intentional duplicate", "2099-12-31", null);
        assertTrue(comment.contains(f.ruleId), comment);
        // The last argument answers true, so insertion goes ahead; the outdated-finding test
        // passes false.
        boolean inserted = onEdt(() -> Suppressions.insertComment(p, file, line, comment, () -> true));
        try {
            assertTrue(inserted);
            // The comment takes the declaration's line with four spaces of indent, and the
            // declaration moves one line down.
            assertEquals("    " + comment, doc.getText().split("\n")[line - 1]);
            assertEquals(declaration, doc.getText().split("\n")[line]);
            // With the comment in place the annotator adds nothing.
            assertEquals(List.of(), annotate(psi, editor, () -> { }));
            // A fresh review counts the finding as suppressed.
            assertTrue(review().result.suppressedFindingCount >= 1);
        } finally {
            // Deleting the inserted line and saving leaves the fixture as the other tests expect
            // it.
            edit(p, () -> doc.deleteString(doc.getLineStartOffset(line - 1), doc.getLineStartOffset(line)));
            edt(() -> FileDocumentManager.getInstance().saveDocument(doc));
        }
    }

    @Test
    void suppressionOfAnOutdatedFindingIsNotInserted() throws Exception {
        Project p = project();
        VirtualFile file = service().fileFor(FILE);
        Document doc = document(p, FILE);
        String text = doc.getText();
        // A false answer makes insertComment refuse and return false even for a line inside the
        // file.
        assertFalse(onEdt(() -> Suppressions.insertComment(p, file, 4, "// lorlato:ignore X", () -> false)));
        // A line past the last one is refused even when the answer is true.
        assertFalse(onEdt(() -> Suppressions.insertComment(p, file, doc.getLineCount() + 1, "// lorlato:ignore X", () -> true)));
        // Neither refused call changed the text.
        assertEquals(text, doc.getText());
    }
}
