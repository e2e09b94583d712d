/* Stand-in for the IntelliJ Platform: a place in a file to open, by offset or by line and column. */
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class OpenFileDescriptor {
    private final VirtualFile file;
    private final int offset;
    private final int line;
    private final int column;

    public OpenFileDescriptor(@NotNull Project project, @NotNull VirtualFile file) {
        this(file, -1, -1, -1);
    }

    public OpenFileDescriptor(@NotNull Project project, @NotNull VirtualFile file, int offset) {
        this(file, offset, -1, -1);
    }

    /** 0-based line and column. */
    public OpenFileDescriptor(@NotNull Project project, @NotNull VirtualFile file, int line, int column) {
        this(file, -1, line, column);
    }

    private OpenFileDescriptor(VirtualFile file, int offset, int line, int column) {
        this.file = file;
        this.offset = offset;
        this.line = line;
        this.column = column;
    }

    public @NotNull VirtualFile getFile() {
        return file;
    }

    /** -1 when the descriptor has none. */
    public int getOffset() {
        return offset;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }
}
