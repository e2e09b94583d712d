package io.lorlato.intellij;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.ide.impl.TrustedProjects;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;

import org.jetbrains.annotations.NotNull;

/**
 * Small platform adapters kept in one place so callers share a single
 * implementation of each platform call.
 */
public final class PlatformCompat {
    /**
     * Static helpers only; never instantiated.
     */
    private PlatformCompat() {}

    /**
     * Wraps a short read-only PSI/editor operation in the platform's
     * read action.
     */
    public static <T> T read(@NotNull Computable<T> computation) {
        // The computation holds the read lock while it runs, so it must only read and should stay
        // short: writers wait until it returns.
        return ApplicationManager.getApplication().runReadAction(computation);
    }

    /**
     * Restarts daemon highlighting for the project.
     */
    public static void restartHighlighting(@NotNull Project project) {
        // Discards the current highlighting results so the open files are analysed again.
        DaemonCodeAnalyzer.getInstance(project).restart();
    }

    /**
     * Returns whether the project is trusted.
     */
    public static boolean trusted(@NotNull Project project) {
        return TrustedProjects.isTrusted(project);
    }
}
