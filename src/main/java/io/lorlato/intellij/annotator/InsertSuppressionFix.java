/*
 * Offers a quick fix that suppresses one finding's rule at a line computed from that finding. The
 * rule id, target line and document stamp are fixed when the fix is built, so later edits do not
 * change them. On invocation they go to Suppressions.insertInteractively together with a live
 * check against the editor's document stamp.
 */
package io.lorlato.intellij.annotator;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import io.lorlato.api.Finding;
import io.lorlato.intellij.LorlaToBundle;
import io.lorlato.intellij.ui.Suppressions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Quick fix that inserts an in-file suppression for the finding's rule through
 * {@link Suppressions#insertInteractively}, which is told whether the document
 * is still at the stamp the review ran against.
 */
final class InsertSuppressionFix implements IntentionAction {
    private final String ruleId;

    /**
     * Suppressions.targetLine may yield zero or less, and such a value hides the fix in
     * isAvailable.
     */
    private final int targetLine;

    private final long stamp;

    InsertSuppressionFix(@NotNull Finding finding, long stamp) {
        this.ruleId = finding.ruleId;
        this.targetLine = Suppressions.targetLine(finding);
        this.stamp = stamp;
    }

    @Override
    @NotNull
    public String getText() {
        return LorlaToBundle.message("fix.insertSuppression", ruleId);
    }

    @Override
    @NotNull
    public String getFamilyName() {
        return LorlaToBundle.message("fix.family");
    }

    @Override
    public boolean isAvailable(@NotNull Project project, @Nullable Editor editor, @Nullable PsiFile file) {
        // Every condition that invoke needs is checked here, so the fix is never offered where
        // invoke would return early.
        return editor != null && file != null && file.getVirtualFile() != null
                && targetLine > 0 && ruleId != null;
    }

    @Override
    public void invoke(@NotNull Project project, @Nullable Editor editor, @Nullable PsiFile file) {
        if (editor == null || file == null) {
            return;
        }
        VirtualFile vf = file.getVirtualFile();
        if (vf == null) {
            return;
        }
        // The supplier reads the stamp whenever it is called, so it reflects edits made after the
        // fix was created.
        Suppressions.insertInteractively(project, vf, ruleId, targetLine,
                () -> editor.getDocument().getModificationStamp() == stamp);
    }

    @Override
    public boolean startInWriteAction() {
        // Returning false means the platform does not wrap invoke in a write action.
        return false;
    }

    @Override
    @NotNull
    public IntentionPreviewInfo generatePreview(
            @NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
        // No preview is produced for this fix.
        return IntentionPreviewInfo.EMPTY;
    }
}
