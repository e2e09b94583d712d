/* Stand-in for the IntelliJ Platform: where classes were loaded from. */
package com.intellij.openapi.application;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.security.CodeSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PathManager {
    /** The jar (or class directory) that holds {@code type}, or null when unknown. */
    public static @Nullable String getJarPathForClass(@NotNull Class<?> type) {
        CodeSource source = type.getProtectionDomain().getCodeSource();
        if (source == null || source.getLocation() == null) {
            return null;
        }
        try {
            return Path.of(source.getLocation().toURI()).toString();
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }
}
