/* Stand-in for the IntelliJ Platform: notification groups by id. */
package com.intellij.notification;

import org.jetbrains.annotations.NotNull;

public class NotificationGroupManager {
    private static final NotificationGroupManager INSTANCE = new NotificationGroupManager();
    private final NotificationGroup group = new NotificationGroup();

    public static @NotNull NotificationGroupManager getInstance() {
        return INSTANCE;
    }

    /** Groups hold nothing here, so every id (declared in plugin.xml or not) gets the same one. */
    public @NotNull NotificationGroup getNotificationGroup(@NotNull String groupId) {
        return group;
    }
}
