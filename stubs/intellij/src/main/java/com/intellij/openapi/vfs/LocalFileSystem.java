/* Stand-in for the IntelliJ Platform: the local file system as VirtualFiles, with refresh events. */
package com.intellij.openapi.vfs;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Remembers the modification time of every file it handed out. A refresh compares them with the
 * disk and publishes {@link VirtualFileManager#VFS_CHANGES} events: content changes and deletes
 * of known files, and creation of a file whose parent directory is known.
 */
public class LocalFileSystem {
    private static final long MISSING = -1;

    private final Map<Path, VirtualFile> files = new ConcurrentHashMap<>();
    private final Map<Path, VirtualFile> archives = new ConcurrentHashMap<>();
    private final Map<Path, Long> stamps = new ConcurrentHashMap<>();

    public static @NotNull LocalFileSystem getInstance() {
        return ApplicationManager.getApplication().getService(LocalFileSystem.class);
    }

    public @Nullable VirtualFile findFileByPath(@NotNull String path) {
        return findFileByNioFile(Path.of(path));
    }

    public @Nullable VirtualFile findFileByNioFile(@NotNull Path path) {
        Path p = path.toAbsolutePath().normalize();
        return Files.exists(p) ? known(p) : null;
    }

    public @Nullable VirtualFile refreshAndFindFileByNioFile(@NotNull Path path) {
        Path p = path.toAbsolutePath().normalize();
        refresh(p);
        return findFileByNioFile(p);
    }

    /** The root of a local archive such as a jar, or null when the archive does not exist. */
    public @Nullable VirtualFile findArchiveRoot(@NotNull Path archive) {
        Path p = archive.toAbsolutePath().normalize();
        return Files.isRegularFile(p) ? archives.computeIfAbsent(p, x -> new VirtualFile(x, true)) : null;
    }

    private VirtualFile known(Path p) {
        return files.computeIfAbsent(p, x -> {
            stamps.put(x, stamp(x));
            return new VirtualFile(x, false);
        });
    }

    private void refresh(Path p) {
        List<VFileEvent> events = new ArrayList<>();
        Path parent = p.getParent();
        if (!files.containsKey(p) && Files.exists(p) && parent != null && files.containsKey(parent)) {
            events.add(new VFileCreateEvent(known(p)));
        } else if (files.containsKey(p)) {
            compare(p, events);
        }
        publish(events);
    }

    private void compare(Path p, List<VFileEvent> events) {
        long now = stamp(p);
        Long old = stamps.put(p, now);
        if (old == null || old == now) {
            return;
        }
        VirtualFile file = files.get(p);
        if (now == MISSING) {
            events.add(new VFileDeleteEvent(file));
        } else if (old == MISSING) {
            events.add(new VFileCreateEvent(file));
        } else if (!Files.isDirectory(p)) {
            events.add(new VFileContentChangeEvent(file, false));
        }
    }

    void written(VirtualFile file, boolean fromSave) {
        Path p = file.toNioPath();
        known(p);
        stamps.put(p, stamp(p));
        publish(List.of(new VFileContentChangeEvent(file, fromSave)));
    }

    private static void publish(List<VFileEvent> events) {
        if (events.isEmpty()) {
            return;
        }
        BulkFileListener listener = ApplicationManager.getApplication().getMessageBus()
                .syncPublisher(VirtualFileManager.VFS_CHANGES);
        listener.before(events);
        listener.after(events);
    }

    private static long stamp(Path p) {
        try {
            // Time and size together, so a rewrite within the clock's resolution still counts.
            return Files.getLastModifiedTime(p).to(TimeUnit.MICROSECONDS) * 31 + Files.size(p);
        } catch (IOException e) {
            return MISSING;
        }
    }
}
