/* Stand-in for the IntelliJ Platform: opens a file in the desktop's browser, when there is one. */
package com.intellij.ide;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public final class BrowserUtil {
    public static void browse(@NotNull Path file) {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) return;
        try {
            Desktop.getDesktop().browse(file.toUri());
        } catch (IOException e) {
            System.err.println("[browser] cannot open " + file + ": " + e.getMessage());
        }
    }
}
