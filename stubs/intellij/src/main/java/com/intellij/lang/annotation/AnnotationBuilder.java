/* Stand-in for the IntelliJ Platform: builds one annotation; create() adds it to the holder. */
package com.intellij.lang.annotation;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.util.TextRange;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AnnotationBuilder {
    private final AnnotationHolder holder;
    private final HighlightSeverity severity;
    private final String message;
    private final List<IntentionAction> fixes = new ArrayList<>();
    /**
     * Stays null when range() is not called, unlike IntelliJ, where the annotation then covers the
     * element being annotated.
     */
    private TextRange range;
    private String tooltip;

    AnnotationBuilder(AnnotationHolder holder, HighlightSeverity severity, String message) {
        this.holder = holder;
        this.severity = severity;
        this.message = message;
    }

    public @NotNull AnnotationBuilder range(@NotNull TextRange range) {
        this.range = range;
        return this;
    }

    public @NotNull AnnotationBuilder tooltip(@NotNull String tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    public @NotNull AnnotationBuilder withFix(@NotNull IntentionAction fix) {
        fixes.add(fix);
        return this;
    }

    public void create() {
        holder.add(new Annotation(severity, message, range, tooltip, List.copyOf(fixes)));
    }
}
