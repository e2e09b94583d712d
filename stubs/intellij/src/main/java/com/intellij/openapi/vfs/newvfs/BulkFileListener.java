/* Stand-in for the IntelliJ Platform: listener of VirtualFileManager.VFS_CHANGES. */
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.newvfs.events.VFileEvent;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface BulkFileListener {
    default void before(@NotNull List<? extends VFileEvent> events) {}

    default void after(@NotNull List<? extends VFileEvent> events) {}
}
