/* Stand-in for the IntelliJ Platform: the open text editors of a project. */
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One editor per file. Opening moves the caret to the descriptor's place and makes the editor the
 * selected one; a host shows opened editors through {@link #addOpenListener}.
 */
public class FileEditorManager {
    private static final List<Consumer<Editor>> OPEN_LISTENERS = new CopyOnWriteArrayList<>();

    private final Project project;
    private final Map<VirtualFile, Editor> editors = new LinkedHashMap<>();
    private volatile Editor selected;

    public FileEditorManager(@NotNull Project project) {
        this.project = project;
    }

    public static @NotNull FileEditorManager getInstance(@NotNull Project project) {
        return project.getService(FileEditorManager.class);
    }

    /** Called with every editor opened (or brought back) by openTextEditor, on that thread. */
    public static void addOpenListener(@NotNull Consumer<Editor> listener) {
        OPEN_LISTENERS.add(listener);
    }

    /**
     * focusEditor is ignored here, unlike the platform, which moves focus to the editor when it is
     * true.
     */
    public @Nullable Editor openTextEditor(@NotNull OpenFileDescriptor descriptor, boolean focusEditor) {
        VirtualFile file = descriptor.getFile();
        Document document = FileDocumentManager.getInstance().getDocument(file);
        if (document == null) {
            return null;
        }
        Editor editor;
        synchronized (editors) {
            editor = editors.computeIfAbsent(file, f -> new Editor(document, project, f));
        }
        int offset = descriptor.getOffset();
        if (offset < 0 && descriptor.getLine() >= 0) {
            int line = Math.min(descriptor.getLine(), document.getLineCount() - 1);
            offset = Math.min(document.getLineStartOffset(line) + Math.max(0, descriptor.getColumn()),
                    document.getLineEndOffset(line));
        }
        if (offset >= 0) {
            editor.setCaretOffset(Math.min(offset, document.getTextLength()));
        }
        selected = editor;
        for (Consumer<Editor> listener : OPEN_LISTENERS) {
            listener.accept(editor);
        }
        return editor;
    }

    public @Nullable Editor getSelectedTextEditor() {
        return selected;
    }

    /**
     * Closing the selected editor leaves none selected; the platform selects another open editor.
     */
    public void closeFile(@NotNull VirtualFile file) {
        synchronized (editors) {
            Editor editor = editors.remove(file);
            if (editor != null && editor == selected) {
                selected = null;
            }
        }
    }
}
