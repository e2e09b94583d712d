/* Stand-in for the IntelliJ Platform: a file of the local file system, or the root of a local archive. */
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.io.FileUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** One instance per path, handed out by {@link LocalFileSystem}; equal when the URLs are equal. */
public class VirtualFile {
    private final Path path;
    private final boolean archiveRoot;

    VirtualFile(@NotNull Path path, boolean archiveRoot) {
        this.path = path;
        this.archiveRoot = archiveRoot;
    }

    public @NotNull String getName() {
        Path name = path.getFileName();
        return name == null ? "" : name.toString();
    }

    /** The path with '/' separators; an archive root ends in "!/". */
    public @NotNull String getPath() {
        String p = path.toString().replace('\\', '/');
        return archiveRoot ? p + "!/" : p;
    }

    public @NotNull String getUrl() {
        return (archiveRoot ? "jar://" : "file://") + getPath();
    }

    public @NotNull String getPresentableUrl() {
        return FileUtil.toSystemDependentName(getPath());
    }

    public @NotNull Path toNioPath() {
        return path;
    }

    public boolean isInLocalFileSystem() {
        return !archiveRoot;
    }

    public boolean isValid() {
        return archiveRoot ? Files.isRegularFile(path) : Files.exists(path);
    }

    public boolean isDirectory() {
        return archiveRoot || Files.isDirectory(path);
    }

    /** The file at {@code relativePath} ('/'-separated, ".." allowed) below this directory, or null. */
    public @Nullable VirtualFile findFileByRelativePath(@NotNull String relativePath) {
        return archiveRoot ? null : LocalFileSystem.getInstance().findFileByNioFile(path.resolve(relativePath));
    }

    public @NotNull Charset getCharset() {
        return StandardCharsets.UTF_8;
    }

    public byte @NotNull [] contentsToByteArray() throws IOException {
        return Files.readAllBytes(path);
    }

    /** Writes the file and publishes a content change ({@code fromSave} for a document save). */
    public void setBinaryContent(byte @NotNull [] content, boolean fromSave) throws IOException {
        Files.write(path, content);
        LocalFileSystem.getInstance().written(this, fromSave);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VirtualFile f && f.archiveRoot == archiveRoot && f.path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode() + (archiveRoot ? 1 : 0);
    }

    @Override
    public String toString() {
        return getUrl();
    }
}
