/* Stand-in for the IntelliJ Platform: index state of a project; this stand-in has no indices, so it is always smart. */
package com.intellij.openapi.project;

import org.jetbrains.annotations.NotNull;

public class DumbService {
    public static @NotNull DumbService getInstance(@NotNull Project project) {
        return project.getService(DumbService.class);
    }

    public void waitForSmartMode() {
    }
}
