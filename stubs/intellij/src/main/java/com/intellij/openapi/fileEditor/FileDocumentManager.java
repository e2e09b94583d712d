/* Stand-in for the IntelliJ Platform: one document per file, loaded from and saved to disk. */
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A document is unsaved while its stamp differs from the stamp it had when loaded or last saved.
 * A saved document whose file changed on disk is reloaded on the next {@link #getDocument}.
 */
public class FileDocumentManager {
    private static final Logger LOG = Logger.getInstance(FileDocumentManager.class);

    /**
     * Keeps every loaded document for good; the platform lets an unmodified document be collected
     * and loaded again later.
     */
    private final Map<VirtualFile, Document> byFile = new LinkedHashMap<>();
    private final Map<Document, VirtualFile> files = new IdentityHashMap<>();
    private final Map<Document, Long> savedStamps = new IdentityHashMap<>();
    private final Map<Document, FileTime> diskTimes = new IdentityHashMap<>();

    public static @NotNull FileDocumentManager getInstance() {
        return ApplicationManager.getApplication().getService(FileDocumentManager.class);
    }

    /** Null for directories and missing files. */
    public synchronized @Nullable Document getDocument(@NotNull VirtualFile file) {
        if (file.isDirectory() || !file.isValid()) {
            return null;
        }
        Document document = byFile.get(file);
        if (document == null) {
            document = new Document(load(file));
            byFile.put(file, document);
            files.put(document, file);
            savedStamps.put(document, document.getModificationStamp());
            diskTimes.put(document, diskTime(file));
        } else if (!isDocumentUnsaved(document) && !diskTime(file).equals(diskTimes.get(document))) {
            // Reloads only when the document is asked for again; the platform reloads once a VFS
            // refresh reports the change, with no getDocument call.
            document.setText(load(file));
            savedStamps.put(document, document.getModificationStamp());
            diskTimes.put(document, diskTime(file));
        }
        return document;
    }

    public synchronized @Nullable VirtualFile getFile(@NotNull Document document) {
        return files.get(document);
    }

    public synchronized boolean isDocumentUnsaved(@NotNull Document document) {
        Long saved = savedStamps.get(document);
        return saved != null && saved != document.getModificationStamp();
    }

    public synchronized @NotNull Document[] getUnsavedDocuments() {
        return files.keySet().stream().filter(this::isDocumentUnsaved).toArray(Document[]::new);
    }

    /** Writes an unsaved document in its file's charset; the VFS reports the change as from a save. */
    public void saveDocument(@NotNull Document document) {
        VirtualFile file;
        synchronized (this) {
            file = files.get(document);
            if (file == null || !isDocumentUnsaved(document)) {
                return;
            }
            savedStamps.put(document, document.getModificationStamp());
        }
        try {
            file.setBinaryContent(document.getText().getBytes(file.getCharset()), true);
        } catch (IOException e) {
            LOG.warn("cannot save " + file + ": " + e.getMessage());
            return;
        }
        synchronized (this) {
            diskTimes.put(document, diskTime(file));
        }
    }

    public void saveAllDocuments() {
        for (Document document : getUnsavedDocuments()) {
            saveDocument(document);
        }
    }

    private static String load(VirtualFile file) {
        try {
            return new String(file.contentsToByteArray(), file.getCharset());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static FileTime diskTime(VirtualFile file) {
        try {
            return Files.getLastModifiedTime(file.toNioPath());
        } catch (IOException e) {
            return FileTime.fromMillis(0);
        }
    }
}
