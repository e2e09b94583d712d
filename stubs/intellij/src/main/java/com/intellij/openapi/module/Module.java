/* Stand-in for the IntelliJ Platform: a module of a project; module services take it as constructor argument. */
package com.intellij.openapi.module;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class Module extends ComponentManager {
    private final Project project;
    private final String name;

    public Module(@NotNull Project project, @NotNull String name) {
        super(project.getMessageBus());
        this.project = project;
        this.name = name;
    }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull Project getProject() {
        return project;
    }
}
