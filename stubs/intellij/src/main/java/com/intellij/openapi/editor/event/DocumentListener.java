/* Stand-in for the IntelliJ Platform: listener of document changes. */
package com.intellij.openapi.editor.event;

import org.jetbrains.annotations.NotNull;

public interface DocumentListener {
    default void documentChanged(@NotNull DocumentEvent event) {}
}
