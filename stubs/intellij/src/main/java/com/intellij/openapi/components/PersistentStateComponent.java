/* Stand-in for the IntelliJ Platform: a service whose state the host stores (see ComponentManager). */
package com.intellij.openapi.components;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PersistentStateComponent<T> {
    @Nullable T getState();

    void loadState(@NotNull T state);
}
