/* Stand-in for the IntelliJ Platform: message dialogs over JOptionPane; headless, they log and answer cancel/no. */
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Messages {
    public static final int YES = 0;
    public static final int NO = 1;
    public static final int CANCEL = 2;

    /**
     * Swing look-and-feel icons, not the platform's own icons.
     */
    public static Icon getQuestionIcon() {
        return UIManager.getIcon("OptionPane.questionIcon");
    }

    public static Icon getWarningIcon() {
        return UIManager.getIcon("OptionPane.warningIcon");
    }

    public static Icon getErrorIcon() {
        return UIManager.getIcon("OptionPane.errorIcon");
    }

    /** The index of the chosen option, or -1 when the dialog was closed (always, headless). */
    public static int showDialog(@Nullable Project project, String message, String title,
                                 String @NotNull [] options, int defaultOptionIndex, @Nullable Icon icon) {
        // project is ignored; the dialog's owner is the active window instead of the project's
        // frame as in the platform.
        return showDialog((Component) null, message, title, options, defaultOptionIndex, icon);
    }

    public static int showDialog(@Nullable Component parent, String message, String title,
                                 String @NotNull [] options, int defaultOptionIndex, @Nullable Icon icon) {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println("[message] " + title + ": " + message);
            return -1;
        }
        Component owner = parent != null ? parent
                : KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        return JOptionPane.showOptionDialog(owner, message, title, JOptionPane.DEFAULT_OPTION,
                JOptionPane.PLAIN_MESSAGE, icon, options, options[defaultOptionIndex]);
    }

    public static int showYesNoCancelDialog(@Nullable Project project, String message, String title,
                                            String yes, String no, String cancel, @Nullable Icon icon) {
        int i = showDialog(project, message, title, new String[]{yes, no, cancel}, 0, icon);
        return i == 0 ? YES : i == 1 ? NO : CANCEL;
    }

    public static int showYesNoDialog(@Nullable Project project, String message, String title,
                                      String yes, String no, @Nullable Icon icon) {
        return showDialog(project, message, title, new String[]{yes, no}, 0, icon) == 0 ? YES : NO;
    }
}
