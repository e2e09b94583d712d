/* Stand-in for the IntelliJ Platform: one change of a document. */
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Document;

import org.jetbrains.annotations.NotNull;

public class DocumentEvent {
    private final Document document;
    private final int offset;
    private final CharSequence oldFragment;
    private final CharSequence newFragment;

    public DocumentEvent(@NotNull Document document, int offset,
                         @NotNull CharSequence oldFragment, @NotNull CharSequence newFragment) {
        this.document = document;
        this.offset = offset;
        this.oldFragment = oldFragment;
        this.newFragment = newFragment;
    }

    public @NotNull Document getDocument() {
        return document;
    }

    public int getOffset() {
        return offset;
    }

    public @NotNull CharSequence getOldFragment() {
        return oldFragment;
    }

    public @NotNull CharSequence getNewFragment() {
        return newFragment;
    }
}
