/* Stand-in for the IntelliJ Platform: an action offered by a notification. */
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class NotificationAction extends DumbAwareAction {
    protected NotificationAction(@NotNull String text) {
        super(() -> text);
    }

    /** Runs {@code action}, then expires the notification. */
    public static @NotNull NotificationAction createSimpleExpiring(@NotNull String text, @NotNull Runnable action) {
        return new NotificationAction(text) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e, @Nullable Notification notification) {
                action.run();
                if (notification != null) notification.expire();
            }
        };
    }

    /** What the host calls when the user picks this action on {@code notification}. */
    public abstract void actionPerformed(@NotNull AnActionEvent e, @Nullable Notification notification);

    @Override
    public final void actionPerformed(@NotNull AnActionEvent e) {
        actionPerformed(e, null);
    }
}
