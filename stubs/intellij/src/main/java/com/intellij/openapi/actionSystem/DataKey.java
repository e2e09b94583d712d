/* Stand-in for the IntelliJ Platform: a typed key for an action event's data. */
package com.intellij.openapi.actionSystem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public final class DataKey<T> {
    private static final Map<String, DataKey<?>> KEYS = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> @NotNull DataKey<T> create(@NotNull String name) {
        return (DataKey<T>) KEYS.computeIfAbsent(name, n -> new DataKey<>());
    }
}
