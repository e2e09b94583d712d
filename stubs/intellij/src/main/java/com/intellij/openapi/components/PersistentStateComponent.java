/* Stand-in for the IntelliJ Platform: a service whose state the platform would store (kept in memory here). */
package com.intellij.openapi.components;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PersistentStateComponent<T> {
    @Nullable T getState();

    void loadState(@NotNull T state);
}
