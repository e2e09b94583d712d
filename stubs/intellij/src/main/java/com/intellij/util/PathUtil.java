/* Stand-in for the IntelliJ Platform: path helpers the plug-in calls. */
package com.intellij.util;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.Nullable;

public final class PathUtil {
    /** The local path of a file, or of the archive for an archive root ("x.jar!/" gives "x.jar"). */
    public static @Nullable String getLocalPath(@Nullable VirtualFile file) {
        if (file == null) {
            return null;
        }
        String path = file.getPath();
        int bang = path.indexOf("!/");
        return bang >= 0 ? path.substring(0, bang) : path;
    }
}
