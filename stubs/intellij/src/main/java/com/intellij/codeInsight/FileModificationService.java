/* Stand-in for the IntelliJ Platform: checks that files may be written before a change. */
package com.intellij.codeInsight;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Files;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class FileModificationService {
    public static @NotNull FileModificationService getInstance() {
        return ApplicationManager.getApplication().getService(FileModificationService.class);
    }

    /** True when every file is writable on disk. */
    public boolean prepareVirtualFilesForWrite(@NotNull Project project, @NotNull Collection<? extends VirtualFile> files) {
        return files.stream().allMatch(f -> f.isInLocalFileSystem() && Files.isWritable(f.toNioPath()));
    }
}
