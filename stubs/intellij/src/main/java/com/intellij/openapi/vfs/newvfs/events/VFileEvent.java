/* Stand-in for the IntelliJ Platform: one change of the virtual file system. */
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public abstract class VFileEvent {
    private final VirtualFile file;
    private final boolean fromSave;

    protected VFileEvent(@NotNull VirtualFile file, boolean fromSave) {
        this.file = file;
        this.fromSave = fromSave;
    }

    public @NotNull VirtualFile getFile() {
        return file;
    }

    /** Whether a document save caused the change. */
    public boolean isFromSave() {
        return fromSave;
    }
}
