/* Stand-in for the IntelliJ Platform: whether a project is trusted; this stand-in trusts every project. */
package com.intellij.ide.impl;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public final class TrustedProjects {
    public static boolean isTrusted(@NotNull Project project) {
        return true;
    }
}
