/* Stand-in for the IntelliJ Platform: a notification; every notified one is passed to LISTENERS. */
package com.intellij.notification;

import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Notification {
    /** Called on the notifying thread for each notification shown, e.g. by the host's window. */
    public static final List<Consumer<Notification>> LISTENERS = new CopyOnWriteArrayList<>();

    private final String title;
    private final String content;
    private final List<NotificationAction> actions = new CopyOnWriteArrayList<>();
    private Project project;
    private volatile boolean expired;

    Notification(@NotNull String title, @NotNull String content) {
        this.title = title;
        this.content = content;
    }

    public @NotNull Notification addAction(@NotNull NotificationAction action) {
        actions.add(action);
        return this;
    }

    public void notify(@Nullable Project project) {
        this.project = project;
        for (Consumer<Notification> listener : LISTENERS) listener.accept(this);
    }

    public @NotNull String getTitle() {
        return title;
    }

    /** HTML content, as the plug-in escapes it. */
    public @NotNull String getContent() {
        return content;
    }

    public @NotNull List<NotificationAction> getActions() {
        return actions;
    }

    /** The project passed to {@link #notify(Project)}. */
    public @Nullable Project getProject() {
        return project;
    }

    public void expire() {
        expired = true;
    }

    public boolean isExpired() {
        return expired;
    }
}
