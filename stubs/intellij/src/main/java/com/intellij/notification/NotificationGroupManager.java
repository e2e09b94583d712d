/* Stand-in for the IntelliJ Platform: notification groups by id. */
package com.intellij.notification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public class NotificationGroupManager {
    private static final NotificationGroupManager INSTANCE = new NotificationGroupManager();
    private final Map<String, NotificationGroup> groups = new ConcurrentHashMap<>();

    public static @NotNull NotificationGroupManager getInstance() {
        return INSTANCE;
    }

    /** Groups hold only their id here, so any id (declared in plugin.xml or not) gets one on first use. */
    public @NotNull NotificationGroup getNotificationGroup(@NotNull String groupId) {
        return groups.computeIfAbsent(groupId, NotificationGroup::new);
    }
}
