/* Stand-in for the IntelliJ Platform: logging over java.util.logging. */
package com.intellij.openapi.diagnostic;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Logger {
    static {
        // INFO and below are not echoed to the console; warnings and errors still go to stderr.
        for (Handler h : java.util.logging.Logger.getLogger("").getHandlers()) {
            if (h instanceof ConsoleHandler) h.setLevel(Level.WARNING);
        }
    }

    private final java.util.logging.Logger log;

    private Logger(java.util.logging.Logger log) {
        this.log = log;
    }

    public static @NotNull Logger getInstance(@NotNull Class<?> type) {
        return new Logger(java.util.logging.Logger.getLogger(type.getName()));
    }

    public void debug(@Nullable String message) {
        log.fine(message);
    }

    public void debug(@Nullable String message, @Nullable Throwable t) {
        log.log(Level.FINE, message, t);
    }

    public void info(@Nullable String message) {
        log.info(message);
    }

    public void warn(@Nullable String message) {
        log.warning(message);
    }

    public void warn(@Nullable String message, @Nullable Throwable t) {
        log.log(Level.WARNING, message, t);
    }

    public void error(@Nullable String message, @Nullable Throwable t) {
        // This is only logged at SEVERE; the platform also reports errors in the IDE and, in
        // tests, throws an AssertionError.
        log.log(Level.SEVERE, message, t);
    }
}
