/* Stand-in for the IntelliJ Platform: an open project, its services and message bus. */
package com.intellij.openapi.project;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.Condition;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Its message bus is a child of the application's, so application-wide broadcasts reach it. */
public class Project extends ComponentManager {
    private final String name;
    private final String basePath;
    private final boolean isDefault;
    private volatile boolean initialized;

    public Project(@NotNull String name, @Nullable String basePath, boolean isDefault) {
        super(ApplicationManager.getApplication().getMessageBus());
        this.name = name;
        this.basePath = basePath;
        this.isDefault = isDefault;
    }

    public @NotNull String getName() {
        return name;
    }

    /** The project directory with '/' separators; null for the default project. */
    public @Nullable String getBasePath() {
        return basePath;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /** True once the project is disposed; for invokeLater's expiry. */
    public @NotNull Condition<?> getDisposed() {
        return o -> isDisposed();
    }
}
