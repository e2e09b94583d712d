/* Stand-in for the IntelliJ Platform: a project's tool window, its tabs in a ContentManager. */
package com.intellij.openapi.wm;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.ui.content.ContentManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class ToolWindow {
    /** Called by {@link #show()}, e.g. by the host's window to bring the tool window forward. */
    public static final List<Consumer<ToolWindow>> SHOW_LISTENERS = new CopyOnWriteArrayList<>();

    private final ContentManager contentManager = new ContentManager();

    ToolWindow(@NotNull Project project) {
        // Actions inside the tool window read their project from here (see AnActionEvent).
        contentManager.getComponent().putClientProperty(CommonDataKeys.PROJECT, project);
    }

    public @NotNull ContentManager getContentManager() {
        return contentManager;
    }

    /** What the host places in its window. */
    public @NotNull JComponent getComponent() {
        return contentManager.getComponent();
    }

    public void show() {
        for (Consumer<ToolWindow> listener : SHOW_LISTENERS) listener.accept(this);
    }
}
