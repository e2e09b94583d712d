/* Stand-in for the IntelliJ Platform: the list of open projects. */
package com.intellij.openapi.project;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

public class ProjectManager {
    private final List<Project> open = new CopyOnWriteArrayList<>();

    public static @NotNull ProjectManager getInstance() {
        return ApplicationManager.getApplication().getService(ProjectManager.class);
    }

    public @NotNull Project[] getOpenProjects() {
        return open.toArray(new Project[0]);
    }

    /** Registers a project as open (see ProjectUtil.openOrImport). */
    public void addOpenProject(@NotNull Project project) {
        open.add(project);
    }

    /**
     * Always true here; in the platform, closing can be vetoed and then gives false.
     */
    public boolean closeAndDispose(@NotNull Project project) {
        open.remove(project);
        Disposer.dispose(project);
        return true;
    }
}
