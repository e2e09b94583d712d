/* Stand-in for the IntelliJ Platform: runs tasks under a progress indicator. */
package com.intellij.openapi.progress;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Computable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The indicator of the running operation is kept per thread. Background tasks run on a pooled
 * thread; {@link #getRunningTasks()} lets a host show them.
 */
public class ProgressManager {
    private static final ThreadLocal<ProgressIndicator> CURRENT = new ThreadLocal<>();

    /** A background task in flight, with its indicator. */
    public record Running(@NotNull Task task, @NotNull ProgressIndicator indicator) {}

    private final List<Running> running = new CopyOnWriteArrayList<>();

    public static @NotNull ProgressManager getInstance() {
        return ApplicationManager.getApplication().getService(ProgressManager.class);
    }

    /** The indicator of the operation running on this thread, or null. */
    public static @Nullable ProgressIndicator getGlobalProgressIndicator() {
        return CURRENT.get();
    }

    public <T> T runProcess(@NotNull Computable<T> process, @Nullable ProgressIndicator indicator) {
        ProgressIndicator previous = CURRENT.get();
        CURRENT.set(indicator);
        try {
            return process.compute();
        } finally {
            CURRENT.set(previous);
        }
    }

    public @NotNull List<Running> getRunningTasks() {
        return List.copyOf(running);
    }

    /**
     * Runs {@code task.run} on a pooled thread, then on the UI thread onCancel (cancelled),
     * onThrowable (failed) or onSuccess.
     */
    public void run(@NotNull Task task) {
        ProgressIndicator indicator = new EmptyProgressIndicator();
        Running entry = new Running(task, indicator);
        running.add(entry);
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            Throwable failure = null;
            try {
                runProcess(() -> {
                    task.run(indicator);
                    return null;
                }, indicator);
            } catch (ProcessCanceledException e) {
                indicator.cancel();
            } catch (Throwable t) {
                failure = t;
            }
            running.remove(entry);
            Throwable error = failure;
            ApplicationManager.getApplication().invokeLater(() -> {
                if (indicator.isCanceled()) {
                    task.onCancel();
                } else if (error != null) {
                    task.onThrowable(error);
                } else {
                    task.onSuccess();
                }
            });
        });
    }
}
