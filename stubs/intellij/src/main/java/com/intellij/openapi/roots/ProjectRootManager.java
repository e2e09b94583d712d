/* Stand-in for the IntelliJ Platform: the project SDK and a counter of root changes. */
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.ProjectJdkTable;
import com.intellij.openapi.projectRoots.Sdk;

import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectRootManager {
    private final AtomicLong modifications = new AtomicLong();
    private volatile String projectSdkName;

    public static @NotNull ProjectRootManager getInstance(@NotNull Project project) {
        return project.getService(ProjectRootManager.class);
    }

    /** The SDK named by the project, looked up in the JDK table; null when unset or unknown. */
    public @Nullable Sdk getProjectSdk() {
        String name = projectSdkName;
        return name == null ? null : ProjectJdkTable.getInstance().findJdk(name);
    }

    public void setProjectSdkName(@Nullable String name) {
        projectSdkName = name;
        incModificationCount();
    }

    /** Changes whenever the project's roots change; whoever changes the model calls incModificationCount. */
    public long getModificationCount() {
        return modifications.get();
    }

    public void incModificationCount() {
        modifications.incrementAndGet();
    }
}
