package io.lorlato.intellij.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import io.lorlato.intellij.PlatformCompat;
import io.lorlato.intellij.ui.Bug2RuleDialog;
import io.lorlato.intellij.ui.Bug2RuleForm;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Opens the bug-to-rule dialog, which turns a bug into a custom rule.
 *
 * <p>The dialog is pre-seeded from the editor's selection so the user rarely types the bug:
 * <ul>
 *   <li>a file-backed selection is passed as the bug's origin (file, text and line range);</li>
 *   <li>any other selection is passed as plain text, and without one the dialog opens blank.</li>
 * </ul>
 */
public final class Bug2RuleAction extends LorlaToAction {
    public Bug2RuleAction() {
        super("action.bug2rule", "action.bug2rule.description");
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) {
            return;
        }
        Editor editor = e.getData(CommonDataKeys.EDITOR);
        // An event without an editor, such as one from a menu outside the editor, falls back to
        // the editor currently selected in the project.
        Editor live = editor != null ? editor : FileEditorManager.getInstance(project).getSelectedTextEditor();
        // Selection, document and file are read under one read action, so the offsets and the text
        // come from the same snapshot.
        Bug2RuleForm.Origin origin = live == null ? null : PlatformCompat.read(() -> origin(live));
        if (origin != null) {
            // A file-backed selection: open the dialog with the bug's origin.
            new Bug2RuleDialog(project, origin).show();
            return;
        }
        // Anything else: a selection seeds the dialog as text, else the dialog opens blank.
        String selection = live == null ? null : PlatformCompat.read(() -> live.getSelectionModel().getSelectedText());
        new Bug2RuleDialog(project, selection).show();
    }

    /**
     * The bug's origin for a file-backed, non-empty source selection, or null when there is no
     * selection, the document has no local file, or the range is empty.
     */
    @Nullable
    static Bug2RuleForm.Origin origin(@NotNull Editor editor) {
        SelectionModel sel = editor.getSelectionModel();
        Document doc = editor.getDocument();
        VirtualFile file = FileDocumentManager.getInstance().getFile(doc);
        // A selection reported as present but with zero width counts as no selection.
        if (!sel.hasSelection() || file == null || !file.isInLocalFileSystem()
                || sel.getSelectionEnd() <= sel.getSelectionStart()) {
            return null;
        }
        int start = sel.getSelectionStart();
        int end = sel.getSelectionEnd();
        // Offsets are 0-based and index into the whole document text passed here. End is
        // exclusive, so the last line is taken at end-1 and lines become 1-based. Selecting all of
        // line 3 plus its newline ends at offset 0 of line 4, yet gives lines 3–3.
        return new Bug2RuleForm.Origin(
                file.toNioPath().toString(),
                file.getName(),
                doc.getText(),
                start,
                end,
                doc.getLineNumber(start) + 1,
                doc.getLineNumber(Math.max(start, end - 1)) + 1);
    }
}
