/* Stand-in for the IntelliJ Platform: an action holding child actions. */
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ActionGroup extends AnAction {
    private boolean popup;

    /** Whether a menu shows the group as a submenu (plugin.xml's popup flag) rather than inline. */
    public boolean isPopup() {
        return popup;
    }

    public void setPopup(boolean popup) {
        this.popup = popup;
    }

    public abstract AnAction @NotNull [] getChildren(@Nullable AnActionEvent e);

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {}
}
