/* Stand-in for the IntelliJ Platform: an action holding child actions. */
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ActionGroup extends AnAction {
    public abstract AnAction @NotNull [] getChildren(@Nullable AnActionEvent e);

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {}
}
