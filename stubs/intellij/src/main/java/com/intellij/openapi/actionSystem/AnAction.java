/* Stand-in for the IntelliJ Platform: a user action with a template presentation. */
package com.intellij.openapi.actionSystem;

import java.util.function.Supplier;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AnAction {
    private final Presentation template = new Presentation();

    protected AnAction() {}

    protected AnAction(@NotNull Supplier<String> text) {
        template.setText(text);
    }

    protected AnAction(@NotNull Supplier<String> text, @NotNull Supplier<String> description, @Nullable Icon icon) {
        template.setText(text);
        template.setDescription(description);
        template.setIcon(icon);
    }

    public final @NotNull Presentation getTemplatePresentation() {
        return template;
    }

    public void update(@NotNull AnActionEvent e) {}

    public abstract void actionPerformed(@NotNull AnActionEvent e);

    /**
     * This stub always answers BGT, while the platform's default is OLD_EDT unless overridden.
     */
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.BGT;
    }
}
