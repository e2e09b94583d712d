/* Stand-in for the IntelliJ Platform: access to the document event multicaster. */
package com.intellij.openapi.editor;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.event.EditorEventMulticaster;

import org.jetbrains.annotations.NotNull;

/**
 * Unlike the platform class, this stub cannot create or release editors.
 */
public class EditorFactory {
    private final EditorEventMulticaster multicaster = new EditorEventMulticaster();

    public static @NotNull EditorFactory getInstance() {
        return ApplicationManager.getApplication().getService(EditorFactory.class);
    }

    public @NotNull EditorEventMulticaster getEventMulticaster() {
        return multicaster;
    }
}
