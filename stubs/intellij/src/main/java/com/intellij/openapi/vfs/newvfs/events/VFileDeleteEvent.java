/* Stand-in for the IntelliJ Platform: a file went away. */
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class VFileDeleteEvent extends VFileEvent {
    public VFileDeleteEvent(@NotNull VirtualFile file) {
        super(file, false);
    }
}
