/* Stand-in for the IntelliJ Platform: a quick fix offered on an annotation. */
package com.intellij.codeInsight.intention;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IntentionAction {
    @NotNull String getText();

    @NotNull String getFamilyName();

    boolean isAvailable(@NotNull Project project, @Nullable Editor editor, @Nullable PsiFile file);

    void invoke(@NotNull Project project, @Nullable Editor editor, @Nullable PsiFile file);

    /** Whether the host wraps invoke in a write action. */
    boolean startInWriteAction();

    default @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
        return IntentionPreviewInfo.EMPTY;
    }
}
