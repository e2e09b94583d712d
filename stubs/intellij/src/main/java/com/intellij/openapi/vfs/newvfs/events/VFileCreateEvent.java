/* Stand-in for the IntelliJ Platform: a file appeared. */
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class VFileCreateEvent extends VFileEvent {
    public VFileCreateEvent(@NotNull VirtualFile file) {
        super(file, false);
    }
}
