/* Stand-in for the IntelliJ Platform: path relations between VirtualFiles. */
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VfsUtilCore {
    public static boolean isAncestor(@NotNull VirtualFile ancestor, @NotNull VirtualFile file, boolean strict) {
        String a = ancestor.getPath();
        String f = file.getPath();
        if (f.equals(a)) {
            return !strict;
        }
        return f.startsWith(a.endsWith("/") ? a : a + "/");
    }

    /** The path of {@code file} below {@code ancestor}, joined by {@code separator}; null when not below. */
    public static @Nullable String getRelativePath(@NotNull VirtualFile file, @NotNull VirtualFile ancestor, char separator) {
        if (!isAncestor(ancestor, file, false)) {
            return null;
        }
        String rel = file.getPath().substring(ancestor.getPath().length());
        if (rel.startsWith("/")) {
            rel = rel.substring(1);
        }
        return rel.replace('/', separator);
    }
}
