/* Stand-in for the IntelliJ Platform: access to the one application. */
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;

public class ApplicationManager {
    private static final Application APPLICATION = new Application();

    public static @NotNull Application getApplication() {
        return APPLICATION;
    }
}
