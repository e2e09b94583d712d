/* Stand-in for the IntelliJ Platform: a file of a project with its language (no syntax tree). */
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class PsiFile {
    private final Project project;
    private final VirtualFile file;
    private final FileViewProvider viewProvider;

    /**
     * In the platform PsiFile is an interface obtained from PsiManager; this stub is a concrete
     * class anyone can construct.
     */
    public PsiFile(@NotNull Project project, @NotNull VirtualFile file) {
        this.project = project;
        this.file = file;
        this.viewProvider = new FileViewProvider(file);
    }

    public @NotNull Project getProject() {
        return project;
    }

    public @NotNull VirtualFile getVirtualFile() {
        return file;
    }

    public @NotNull FileViewProvider getViewProvider() {
        return viewProvider;
    }

    public @NotNull String getName() {
        return file.getName();
    }

    public @NotNull Language getLanguage() {
        return Language.forFileName(file.getName());
    }
}
