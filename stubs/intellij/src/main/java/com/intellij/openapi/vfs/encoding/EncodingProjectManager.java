/* Stand-in for the IntelliJ Platform: the project's default charset and per-file overrides. */
package com.intellij.openapi.vfs.encoding;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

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

    public void setEncoding(@NotNull VirtualFile fileOrDir, @NotNull Charset charset) {
        byPath.put(fileOrDir.getPath(), charset);
    }

    /** The charset set for the file or a directory above it, else the project default (the plug-in asks with parents). */
    public @NotNull Charset getEncoding(@NotNull VirtualFile file, boolean useParentDefaults) {
        String path = file.getPath();
        for (int end = path.length(); end > 0; end = path.lastIndexOf('/', end - 1)) {
            Charset charset = byPath.get(path.substring(0, end));
            if (charset != null) {
                return charset;
            }
        }
        return defaultCharset;
    }
}
