/* Stand-in for the IntelliJ Platform: name and build of the running IDE. */
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;

public final class ApplicationInfo {
    private static final ApplicationInfo INSTANCE = new ApplicationInfo();

    public static @NotNull ApplicationInfo getInstance() {
        return INSTANCE;
    }

    public @NotNull String getFullApplicationName() {
        return "Platform stand-in 1.0";
    }

    public @NotNull String getBuild() {
        return "SI-1.0";
    }
}
