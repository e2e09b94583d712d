/* Stand-in for the IntelliJ Platform: a chosen file that need not exist yet (save dialogs). */
package com.intellij.openapi.vfs;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class VirtualFileWrapper {
    private final File file;

    public VirtualFileWrapper(@NotNull File file) {
        this.file = file;
    }

    public @NotNull File getFile() {
        return file;
    }
}
