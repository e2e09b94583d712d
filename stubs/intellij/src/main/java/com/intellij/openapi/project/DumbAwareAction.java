/* Stand-in for the IntelliJ Platform: an action that may run while indexes are being built. */
package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.AnAction;

import java.util.function.Supplier;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DumbAwareAction extends AnAction implements DumbAware {
    protected DumbAwareAction() {}

    protected DumbAwareAction(@NotNull Supplier<String> text) {
        super(text);
    }

    protected DumbAwareAction(@NotNull Supplier<String> text, @NotNull Supplier<String> description, @Nullable Icon icon) {
        super(text, description, icon);
    }
}
