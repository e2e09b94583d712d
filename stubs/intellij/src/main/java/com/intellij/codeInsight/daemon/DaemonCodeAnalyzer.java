/* Stand-in for the IntelliJ Platform: restarts highlighting; the host listens and re-runs annotators. */
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

public class DaemonCodeAnalyzer {
    private final List<Runnable> restartListeners = new CopyOnWriteArrayList<>();

    public static @NotNull DaemonCodeAnalyzer getInstance(@NotNull Project project) {
        return project.getService(DaemonCodeAnalyzer.class);
    }

    /** For the host: called on every restart(), on the calling thread. */
    public void addRestartListener(@NotNull Runnable listener) {
        restartListeners.add(listener);
    }

    public void restart() {
        for (Runnable listener : restartListeners) {
            listener.run();
        }
    }
}
