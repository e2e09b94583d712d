/* Stand-in for the IntelliJ Platform: collects the annotations an annotator creates. */
package com.intellij.lang.annotation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/** The host creates one per annotator pass and reads {@link #getAnnotations()} afterwards. */
public class AnnotationHolder {
    private final List<Annotation> annotations = new CopyOnWriteArrayList<>();

    public @NotNull AnnotationBuilder newAnnotation(@NotNull HighlightSeverity severity, @NotNull String message) {
        return new AnnotationBuilder(this, severity, message);
    }

    void add(@NotNull Annotation annotation) {
        annotations.add(annotation);
    }

    public @NotNull List<Annotation> getAnnotations() {
        return List.copyOf(annotations);
    }
}
