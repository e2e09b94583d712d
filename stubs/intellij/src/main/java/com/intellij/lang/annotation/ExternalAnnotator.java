/* Stand-in for the IntelliJ Platform: an annotator run in three phases by the host. */
package com.intellij.lang.annotation;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * collectInformation under a read action, doAnnotate off the UI thread, apply with a holder whose
 * annotations the host then shows.
 */
public abstract class ExternalAnnotator<InitialInfoType, AnnotationResultType> {
    public @Nullable InitialInfoType collectInformation(@NotNull PsiFile file) {
        return null;
    }

    public @Nullable InitialInfoType collectInformation(@NotNull PsiFile file, @NotNull Editor editor, boolean hasErrors) {
        return collectInformation(file);
    }

    public @Nullable AnnotationResultType doAnnotate(InitialInfoType collectedInfo) {
        return null;
    }

    public void apply(@NotNull PsiFile file, AnnotationResultType annotationResult, @NotNull AnnotationHolder holder) {
    }
}
