/* Stand-in for the IntelliJ Platform: a validation problem and the component it belongs to. */
package com.intellij.openapi.ui;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ValidationInfo {
    public final @NotNull String message;
    public final @Nullable JComponent component;

    public ValidationInfo(@NotNull String message, @Nullable JComponent component) {
        this.message = message;
        this.component = component;
    }
}
