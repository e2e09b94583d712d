/* Stand-in for the IntelliJ Platform: a named group that creates notifications. */
package com.intellij.notification;

import org.jetbrains.annotations.NotNull;

public class NotificationGroup {
    private final String displayId;

    NotificationGroup(@NotNull String displayId) {
        this.displayId = displayId;
    }

    public @NotNull String getDisplayId() {
        return displayId;
    }

    public @NotNull Notification createNotification(@NotNull String title, @NotNull String content,
                                                    @NotNull NotificationType type) {
        return new Notification(displayId, title, content, type);
    }
}
