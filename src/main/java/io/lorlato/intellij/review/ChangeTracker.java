package io.lorlato.intellij.review;

import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Records changes to reviewable files, from document edits and from VFS events (deletes, moves,
 * renames, creations and content changes not caused by a save).
 *
 * <p>Each recorded change gets a global sequence number; {@link #changedSince} reports whether a
 * file changed after a given sequence was taken. Only files whose name may be reviewable are
 * recorded, and listeners are notified after each recorded change.
 */
final class ChangeTracker implements DocumentListener, BulkFileListener {

    private final Function<VirtualFile, String> relativePaths;
    /**
     * Starts at 0, and every recorded change increments it first. A change therefore always gets a
     * number greater than any value current() returned before it.
     */
    private final AtomicLong sequence = new AtomicLong();
    private final Map<String, Long> lastChange = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so listeners can be added or removed while a notification loop is running.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    ChangeTracker(@NotNull Function<VirtualFile, String> relativePaths) {
        this.relativePaths = relativePaths;
    }

    /** The current change sequence; take it before reading a file to review. */
    long current() {
        return sequence.get();
    }

    /** Whether {@code path} changed after sequence {@code sequenceAtStart} was taken. */
    boolean changedSince(@NotNull String path, long sequenceAtStart) {
        // A path never recorded has no entry and counts as unchanged.
        var changed = lastChange.get(path);
        return changed != null && changed > sequenceAtStart;
    }

    void addListener(@NotNull Runnable listener) {
        listeners.add(listener);
    }

    void removeListener(@NotNull Runnable listener) {
        listeners.remove(listener);
    }

    /** An edit in an open document. */
    @Override
    public void documentChanged(@NotNull DocumentEvent event) {
        record(FileDocumentManager.getInstance().getFile(event.getDocument()));
    }

    /** Deletes, moves and renames are recorded on the old path, before they take effect. */
    @Override
    public void before(@NotNull List<? extends @NotNull VFileEvent> events) {
        // Before the event, the file still has its old path, so a reader of the old path learns it
        // went away. Moves and renames are recorded again in after() on the new path.
        for (var e : events) {
            if (e instanceof VFileDeleteEvent || e instanceof VFileMoveEvent
                    || (e instanceof VFilePropertyChangeEvent p && p.isRename())) {
                record(e.getFile());
            }
        }
    }

    /**
     * Content changes not caused by a save, and creations, moves and renames, recorded on the
     * resulting path.
     */
    @Override
    public void after(@NotNull List<? extends @NotNull VFileEvent> events) {
        for (var e : events) {
            // Save-caused content changes are skipped: a save writes out a document whose edits
            // documentChanged already recorded.
            if (e instanceof VFileContentChangeEvent && !e.isFromSave()) {
                record(e.getFile());
            } else if (e instanceof VFileCreateEvent || e instanceof VFileMoveEvent
                    || (e instanceof VFilePropertyChangeEvent p && p.isRename())) {
                record(e.getFile());
            }
        }
    }

    private void record(@Nullable VirtualFile file) {
        if (file == null || !ProjectReviewService.mayBeReviewable(file.getName())) {
            return; // nothing in the project to review has this name
        }
        var path = relativePaths.apply(file);
        if (path == null) {
            return; // no project-relative path for this file
        }
        // Only the latest sequence per path is kept, which is all changedSince needs.
        lastChange.put(path, sequence.incrementAndGet());
        // Listeners run on the event's thread, after the new sequence is stored, so a listener
        // calling changedSince already sees this change.
        for (var listener : listeners) {
            listener.run();
        }
    }
}
