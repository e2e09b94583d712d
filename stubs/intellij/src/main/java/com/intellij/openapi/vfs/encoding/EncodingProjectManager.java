/* Stand-in for the IntelliJ Platform: the project's default charset and per-file overrides. */
package com.intellij.openapi.vfs.encoding;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** UTF-8 until set. Overrides are kept per file or directory path. */
public class EncodingProjectManager {
    private final Map<String, Charset> byPath = new ConcurrentHashMap<>();
    private volatile Charset defaultCharset = StandardCharsets.UTF_8;

    public static @NotNull EncodingProjectManager getInstance(@NotNull Project project) {
        return project.getService(EncodingProjectManager.class);
    }

    public @NotNull Charset getDefaultCharset() {
        return defaultCharset;
    }

    public @NotNull String getDefaultCharsetName() {
        return defaultCharset.name();
    }

    public void setDefaultCharsetName(@NotNull String name) {
        defaultCharset = Charset.forName(name);
    }

    public void setEncoding(@NotNull VirtualFile fileOrDir, @Nullable Charset charset) {
        if (charset == null) {
            byPath.remove(fileOrDir.getPath());
        } else {
            byPath.put(fileOrDir.getPath(), charset);
        }
    }

    /**
     * The charset set for the file itself; with {@code useParentDefaults} also one set for a
     * directory above it, else the project default.
     */
    public @Nullable Charset getEncoding(@Nullable VirtualFile file, boolean useParentDefaults) {
        if (file == null) {
            return useParentDefaults ? defaultCharset : null;
        }
        String path = file.getPath();
        while (true) {
            Charset charset = byPath.get(path);
            if (charset != null) {
                return charset;
            }
            int slash = path.lastIndexOf('/');
            if (!useParentDefaults || slash <= 0) {
                return useParentDefaults ? defaultCharset : null;
            }
            path = path.substring(0, slash);
        }
    }
}
