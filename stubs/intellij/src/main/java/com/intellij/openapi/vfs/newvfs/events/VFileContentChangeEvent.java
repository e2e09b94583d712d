/* Stand-in for the IntelliJ Platform: the contents of a file changed. */
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class VFileContentChangeEvent extends VFileEvent {
    public VFileContentChangeEvent(@NotNull VirtualFile file, boolean fromSave) {
        super(file, fromSave);
    }
}
