/* Stand-in for the IntelliJ Platform: a project's tool windows, created on first request from registered factories. */
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ToolWindowManager implements Disposable {
    private static final Map<String, ToolWindowFactory> FACTORIES = new ConcurrentHashMap<>();
    private final Project project;
    private final Map<String, ToolWindow> windows = new ConcurrentHashMap<>();

    public ToolWindowManager(@NotNull Project project) {
        this.project = project;
    }

    public static @NotNull ToolWindowManager getInstance(@NotNull Project project) {
        return project.getService(ToolWindowManager.class);
    }

    /** Filled by the host from plugin.xml's toolWindow entries. */
    public static void registerFactory(@NotNull String id, @NotNull ToolWindowFactory factory) {
        FACTORIES.put(id, factory);
    }

    /** Null for an id without a factory; the first request creates the window and its content. */
    public synchronized @Nullable ToolWindow getToolWindow(@Nullable String id) {
        ToolWindowFactory factory = id == null ? null : FACTORIES.get(id);
        if (factory == null) return null;
        ToolWindow window = windows.get(id);
        if (window == null) {
            window = new ToolWindow(project);
            windows.put(id, window);
            factory.createToolWindowContent(project, window);
        }
        return window;
    }

    @Override
    public void dispose() {
        for (ToolWindow window : windows.values()) window.getContentManager().removeAllContents(true);
        windows.clear();
    }
}
