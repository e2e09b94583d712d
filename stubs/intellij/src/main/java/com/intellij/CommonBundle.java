/* Stand-in for the IntelliJ Platform: common button texts. */
package com.intellij;

import org.jetbrains.annotations.NotNull;

public final class CommonBundle {
    public static @NotNull String getCancelButtonText() {
        return "Cancel";
    }
}
