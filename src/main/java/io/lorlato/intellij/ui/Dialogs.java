/*
 * Static helpers that show the IDE's standard message dialogs with localized buttons. Warnings and
 * errors show a single OK button, and the question dialog returns whether Yes was chosen.
 */
package io.lorlato.intellij.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;

import io.lorlato.intellij.LorlaToBundle;

import java.awt.Component;

import org.jetbrains.annotations.Nullable;

public final class Dialogs {
    private Dialogs() {}

    public static void warning(@Nullable Project project, String message, String title) {
        // The only button is OK at index 0, so it is also the default button.
        Messages.showDialog(project, message, title,
                new String[]{LorlaToBundle.message("button.ok")}, 0, Messages.getWarningIcon());
    }

    public static void error(@Nullable Project project, String message, String title) {
        Messages.showDialog(project, message, title,
                new String[]{LorlaToBundle.message("button.ok")}, 0, Messages.getErrorIcon());
    }

    public static boolean yes(Component parent, String message, String title) {
        // Yes is at index 0 and is the default. Any other result, such as choosing No, gives
        // false.
        return Messages.showDialog(parent, message, title,
                new String[]{LorlaToBundle.message("button.yes"),
                        LorlaToBundle.message("button.no")},
                0, Messages.getQuestionIcon()) == 0;
    }
}
