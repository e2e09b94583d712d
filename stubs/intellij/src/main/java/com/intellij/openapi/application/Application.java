/* Stand-in for the IntelliJ Platform: the application, its threads, locks and services. */
package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The UI thread is the AWT event dispatch thread (also headless). Read and write actions share
 * one read/write lock; the UI thread may read without taking it.
 */
public class Application extends ComponentManager {
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final AtomicInteger threads = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "pooled thread " + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    Application() {
        super(null);
    }

    public boolean isDispatchThread() {
        return EventQueue.isDispatchThread();
    }

    public boolean isReadAccessAllowed() {
        return isDispatchThread() || lock.getReadHoldCount() > 0 || lock.isWriteLockedByCurrentThread();
    }

    public void invokeLater(@NotNull Runnable runnable) {
        invokeLater(runnable, ModalityState.NON_MODAL, null);
    }

    public void invokeLater(@NotNull Runnable runnable, @NotNull ModalityState state) {
        invokeLater(runnable, state, null);
    }

    public void invokeLater(@NotNull Runnable runnable, @NotNull Condition<?> expired) {
        invokeLater(runnable, ModalityState.NON_MODAL, expired);
    }

    /** Runs on the UI thread later, unless {@code expired} holds by then. */
    public void invokeLater(@NotNull Runnable runnable, @NotNull ModalityState state, @Nullable Condition<?> expired) {
        EventQueue.invokeLater(() -> {
            if (expired == null || !expired.value(null)) {
                runnable.run();
            }
        });
    }

    /** Runs on the UI thread and waits; exceptions of the runnable are rethrown here. */
    public void invokeAndWait(@NotNull Runnable runnable) {
        if (isDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            EventQueue.invokeAndWait(runnable);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) {
                throw r;
            }
            if (e.getCause() instanceof Error err) {
                throw err;
            }
            throw new RuntimeException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    public @NotNull Future<?> executeOnPooledThread(@NotNull Runnable action) {
        return pool.submit(action);
    }

    public <T> T runReadAction(@NotNull Computable<T> computation) {
        lock.readLock().lock();
        try {
            return computation.compute();
        } finally {
            lock.readLock().unlock();
        }
    }

    ReentrantReadWriteLock lock() {
        return lock;
    }
}
