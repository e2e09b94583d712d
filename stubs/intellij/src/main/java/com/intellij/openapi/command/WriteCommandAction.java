/* Stand-in for the IntelliJ Platform: document changes as a named command (no undo here). */
package com.intellij.openapi.command;

import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.util.ThrowableRunnable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WriteCommandAction {
    private WriteCommandAction() {}

    public static @NotNull WriteCommandAction writeCommandAction(@Nullable Project project) {
        return new WriteCommandAction();
    }

    public static void runWriteCommandAction(@Nullable Project project, @NotNull Runnable runnable) {
        writeCommandAction(project).run(runnable::run);
    }

    public @NotNull WriteCommandAction withName(@Nullable String commandName) {
        // The name is dropped; the platform shows it as the command's name in Undo.
        return this;
    }

    public <E extends Throwable> void run(@NotNull ThrowableRunnable<E> action) throws E {
        WriteAction.run(action);
    }
}
