/* Stand-in for the IntelliJ Platform: the selected range of an editor. */
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A class here, where the platform's SelectionModel is an interface implemented by each editor.
 */
public class SelectionModel {
    private final Editor editor;
    private volatile int start;
    private volatile int end;

    SelectionModel(@NotNull Editor editor) {
        this.editor = editor;
    }

    public boolean hasSelection() {
        return end > start;
    }

    public int getSelectionStart() {
        return start;
    }

    public int getSelectionEnd() {
        return end;
    }

    public void setSelection(int startOffset, int endOffset) {
        start = Math.min(startOffset, endOffset);
        end = Math.max(startOffset, endOffset);
    }

    public @Nullable String getSelectedText() {
        if (!hasSelection()) {
            return null;
        }
        String text = editor.getDocument().getText();
        return text.substring(Math.min(start, text.length()), Math.min(end, text.length()));
    }
}
