/* Stand-in for the IntelliJ Platform: one change of a document. */
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Document;

import org.jetbrains.annotations.NotNull;

public class DocumentEvent {
    private final Document document;

    public DocumentEvent(@NotNull Document document) {
        this.document = document;
    }

    public @NotNull Document getDocument() {
        return document;
    }
}
