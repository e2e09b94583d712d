/* Stand-in for the IntelliJ Platform: read actions. */
package com.intellij.openapi.application;

import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

public final class ReadAction {
    public static <T> @NotNull NonBlockingReadAction<T> nonBlocking(@NotNull Callable<? extends T> task) {
        return new NonBlockingReadAction<>(task);
    }
}
