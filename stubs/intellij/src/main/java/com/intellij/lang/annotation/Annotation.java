/* Stand-in for the IntelliJ Platform: an annotation created through an AnnotationHolder. */
package com.intellij.lang.annotation;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.util.TextRange;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public record Annotation(@NotNull HighlightSeverity severity, @NotNull String message, @Nullable TextRange range,
                         @Nullable String tooltip, @NotNull List<IntentionAction> fixes) {
}
