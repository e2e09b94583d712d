/* Stand-in for the IntelliJ Platform: the clipboard. */
package com.intellij.openapi.ide;

import com.intellij.openapi.application.ApplicationManager;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Keeps the last contents; with a display they also go to the system clipboard. */
public class CopyPasteManager {
    private volatile Transferable contents;

    public static @NotNull CopyPasteManager getInstance() {
        return ApplicationManager.getApplication().getService(CopyPasteManager.class);
    }

    public void setContents(@NotNull Transferable content) {
        contents = content;
        if (!GraphicsEnvironment.isHeadless()) {
            try {
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(content, null);
            } catch (IllegalStateException busy) {
                // another program holds the clipboard; the contents stay available here
            }
        }
    }

    public @Nullable Transferable getContents() {
        return contents;
    }
}
