/* Stand-in for the IntelliJ Platform: a text editor over a document (no component; a host shows it). */
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Editor {
    private final Document document;
    private final Project project;
    private final VirtualFile file;
    private final SelectionModel selection = new SelectionModel(this);
    /**
     * The platform Editor keeps its caret in getCaretModel(); this stub keeps one unchecked offset
     * instead.
     */
    private volatile int caretOffset;

    public Editor(@NotNull Document document, @Nullable Project project, @Nullable VirtualFile file) {
        this.document = document;
        this.project = project;
        this.file = file;
    }

    public @NotNull Document getDocument() {
        return document;
    }

    public @Nullable Project getProject() {
        return project;
    }

    public @Nullable VirtualFile getVirtualFile() {
        return file;
    }

    public @NotNull SelectionModel getSelectionModel() {
        return selection;
    }

    public int getCaretOffset() {
        return caretOffset;
    }

    public void setCaretOffset(int offset) {
        caretOffset = offset;
    }
}
