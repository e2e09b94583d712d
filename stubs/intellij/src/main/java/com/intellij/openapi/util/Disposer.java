/* Stand-in for the IntelliJ Platform: the parent/child tree of disposables. */
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;

/** Disposing a parent disposes its children first, the last registered first. */
public final class Disposer {
    private static final Map<Disposable, List<Disposable>> CHILDREN = new IdentityHashMap<>();
    private static final Map<Disposable, Disposable> PARENT = new IdentityHashMap<>();
    // Weak, so disposed objects are not kept alive just to answer isDisposed.
    private static final Set<Disposable> DISPOSED = Collections.newSetFromMap(new WeakHashMap<>());

    public static @NotNull Disposable newDisposable(@NotNull String debugName) {
        return new Disposable() {
            @Override
            public void dispose() {}
        };
    }

    public static synchronized void register(@NotNull Disposable parent, @NotNull Disposable child) {
        Disposable old = PARENT.put(child, parent);
        if (old != null) {
            CHILDREN.get(old).remove(child);
        }
        CHILDREN.computeIfAbsent(parent, p -> new ArrayList<>()).add(child);
    }

    public static synchronized boolean isDisposed(@NotNull Disposable disposable) {
        return DISPOSED.contains(disposable);
    }

    public static void dispose(@NotNull Disposable disposable) {
        List<Disposable> children;
        synchronized (Disposer.class) {
            // Marked before the children go, so a second dispose of the same object is a no-op.
            if (!DISPOSED.add(disposable)) {
                return;
            }
            children = CHILDREN.remove(disposable);
            Disposable parent = PARENT.remove(disposable);
            if (parent != null && CHILDREN.containsKey(parent)) {
                CHILDREN.get(parent).remove(disposable);
            }
        }
        if (children != null) {
            for (int i = children.size() - 1; i >= 0; i--) {
                dispose(children.get(i));
            }
        }
        disposable.dispose();
    }
}
