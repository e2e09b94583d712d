/* Stand-in for the IntelliJ Platform: a read action that is cancelled when it expires. */
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.Disposer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

public final class NonBlockingReadAction<T> {
    private final Callable<? extends T> task;
    private final List<Disposable> expireWith = new ArrayList<>();
    private ProgressIndicator indicator;

    NonBlockingReadAction(Callable<? extends T> task) {
        this.task = task;
    }

    public @NotNull NonBlockingReadAction<T> expireWith(@NotNull Disposable parent) {
        expireWith.add(parent);
        return this;
    }

    public @NotNull NonBlockingReadAction<T> wrapProgress(@NotNull ProgressIndicator progress) {
        indicator = progress;
        return this;
    }

    /** Runs in a read action on this thread; throws ProcessCanceledException once expired or cancelled. */
    public T executeSynchronously() {
        checkLive();
        // The task holds the read lock until it ends, so a write action waits for it; the platform
        // instead cancels such a read action when a write is pending and restarts it.
        T result = ApplicationManager.getApplication().runReadAction(() -> {
            try {
                return task.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        checkLive();
        return result;
    }

    private void checkLive() {
        if (indicator != null && indicator.isCanceled()) {
            throw new ProcessCanceledException();
        }
        for (Disposable d : expireWith) {
            if (Disposer.isDisposed(d)) {
                throw new ProcessCanceledException();
            }
        }
    }
}
