/* Stand-in for the IntelliJ Platform: a task run under a progress indicator. */
package com.intellij.openapi.progress;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Task {
    private static final Logger LOG = Logger.getInstance(Task.class);

    private final String title;
    private final boolean canBeCancelled;

    protected Task(@Nullable Project project, @NotNull String title, boolean canBeCancelled) {
        this.title = title;
        this.canBeCancelled = canBeCancelled;
    }

    /** Runs off the UI thread. */
    public abstract void run(@NotNull ProgressIndicator indicator);

    /** On the UI thread, when run returned normally and was not cancelled. */
    public void onSuccess() {}

    public void onCancel() {}

    /** On the UI thread, when run threw; logs the error. */
    public void onThrowable(@NotNull Throwable error) {
        LOG.error(title + " failed", error);
    }

    public @NotNull String getTitle() {
        return title;
    }

    public boolean isCancellable() {
        return canBeCancelled;
    }

    public void queue() {
        ProgressManager.getInstance().run(this);
    }

    public abstract static class Backgroundable extends Task {
        public Backgroundable(@Nullable Project project, @NotNull String title, boolean canBeCancelled) {
            super(project, title, canBeCancelled);
        }
    }
}
