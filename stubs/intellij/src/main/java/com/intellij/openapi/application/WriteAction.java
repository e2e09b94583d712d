/* Stand-in for the IntelliJ Platform: write actions. */
package com.intellij.openapi.application;

import com.intellij.util.ThrowableRunnable;

import java.util.concurrent.locks.Lock;

import org.jetbrains.annotations.NotNull;

public final class WriteAction {
    public static <E extends Throwable> void run(@NotNull ThrowableRunnable<E> action) throws E {
        // No UI-thread check, which the platform makes.
        Lock write = ApplicationManager.getApplication().lock().writeLock();
        write.lock();
        try {
            action.run();
        } finally {
            write.unlock();
        }
    }
}
