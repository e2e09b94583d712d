/* Stand-in for the IntelliJ Platform: a separator between actions in a group. */
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;

public final class Separator extends AnAction {
    private static final Separator INSTANCE = new Separator();

    public static @NotNull Separator getInstance() {
        return INSTANCE;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {}
}
