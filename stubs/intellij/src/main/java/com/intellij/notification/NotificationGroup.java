/* Stand-in for the IntelliJ Platform: a group that creates notifications. */
package com.intellij.notification;

import org.jetbrains.annotations.NotNull;

public class NotificationGroup {
    public @NotNull Notification createNotification(@NotNull String title, @NotNull String content,
                                                    @NotNull NotificationType type) {
        return new Notification(title, content);
    }
}
