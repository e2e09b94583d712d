/* Stand-in for the IntelliJ Platform: the file behind a PsiFile. */
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class FileViewProvider {
    private final VirtualFile file;

    FileViewProvider(@NotNull VirtualFile file) {
        this.file = file;
    }

    public @NotNull VirtualFile getVirtualFile() {
        return file;
    }
}
