/* Stand-in for the IntelliJ Platform: a file moved to another directory (this stand-in never moves files itself). */
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class VFileMoveEvent extends VFileEvent {
    public VFileMoveEvent(@NotNull VirtualFile file) {
        super(file, false);
    }
}
