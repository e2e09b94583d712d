/* Stand-in for the IntelliJ Platform: PsiFiles of a project. */
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiManager {
    private final Project project;
    private final Map<VirtualFile, PsiFile> files = new ConcurrentHashMap<>();

    public PsiManager(@NotNull Project project) {
        this.project = project;
    }

    public static @NotNull PsiManager getInstance(@NotNull Project project) {
        return project.getService(PsiManager.class);
    }

    /** Null for directories and missing files. */
    public @Nullable PsiFile findFile(@NotNull VirtualFile file) {
        if (file.isDirectory() || !file.isValid()) {
            return null;
        }
        // Entries are never evicted here, unlike the platform, which drops the PsiFile of a
        // deleted file.
        return files.computeIfAbsent(file, f -> new PsiFile(project, f));
    }
}
