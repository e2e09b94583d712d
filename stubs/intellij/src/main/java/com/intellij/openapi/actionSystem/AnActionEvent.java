/* Stand-in for the IntelliJ Platform: one invocation or update of an action, with its data. */
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data comes from the map given at construction, else from the client properties (keyed by the
 * {@link DataKey}) of the context component and its ancestors.
 */
public class AnActionEvent {
    private final Map<DataKey<?>, Object> data;
    private final Component context;
    private final Presentation presentation;

    /** For the host and tests: a project plus any other data, e.g. {@code CommonDataKeys.EDITOR}. */
    public AnActionEvent(@Nullable Project project, @NotNull Map<DataKey<?>, ?> data,
                         @NotNull Presentation presentation, @NotNull String place) {
        this(new HashMap<>(data), null, presentation);
        if (project != null) this.data.put(CommonDataKeys.PROJECT, project);
    }

    private AnActionEvent(Map<DataKey<?>, Object> data, Component context, Presentation presentation) {
        this.data = data;
        this.context = context;
        this.presentation = presentation;
    }

    /** An event whose data is looked up from {@code context} upwards; the presentation is a copy of the template. */
    public static @NotNull AnActionEvent createFromComponent(@NotNull AnAction action, @Nullable Component context) {
        return new AnActionEvent(new HashMap<>(), context, action.getTemplatePresentation().clone());
    }

    public @Nullable Project getProject() {
        return getData(CommonDataKeys.PROJECT);
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T getData(@NotNull DataKey<T> key) {
        Object value = data.get(key);
        for (Component c = context; value == null && c != null; c = c.getParent()) {
            if (c instanceof JComponent j) value = j.getClientProperty(key);
        }
        return (T) value;
    }

    public @NotNull Presentation getPresentation() {
        return presentation;
    }
}
