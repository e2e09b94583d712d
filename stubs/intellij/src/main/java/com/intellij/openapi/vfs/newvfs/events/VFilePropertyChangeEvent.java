/* Stand-in for the IntelliJ Platform: a property of a file changed, e.g. its name. */
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class VFilePropertyChangeEvent extends VFileEvent {
    private final String propertyName;

    public VFilePropertyChangeEvent(@NotNull VirtualFile file, @NotNull String propertyName) {
        super(file, false);
        this.propertyName = propertyName;
    }

    public boolean isRename() {
        return "name".equals(propertyName);
    }
}
