/* Stand-in for the IntelliJ Platform: the VFS change topic and lookup by URL. */
package com.intellij.openapi.vfs;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.util.messages.Topic;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VirtualFileManager {
    /** Published on the application bus; project buses receive it too. */
    public static final Topic<BulkFileListener> VFS_CHANGES =
            new Topic<>("VFS changes", BulkFileListener.class, Topic.BroadcastDirection.TO_CHILDREN);

    public static @NotNull VirtualFileManager getInstance() {
        return ApplicationManager.getApplication().getService(VirtualFileManager.class);
    }

    /** {@code file://path} or {@code jar://path.jar!/}; null when nothing exists there. */
    public @Nullable VirtualFile findFileByUrl(@NotNull String url) {
        LocalFileSystem fs = LocalFileSystem.getInstance();
        if (url.startsWith("file://")) {
            return fs.findFileByNioFile(Path.of(url.substring("file://".length())));
        }
        if (url.startsWith("jar://")) {
            String path = url.substring("jar://".length());
            int bang = path.indexOf("!/");
            return fs.findArchiveRoot(Path.of(bang < 0 ? path : path.substring(0, bang)));
        }
        return null;
    }
}
