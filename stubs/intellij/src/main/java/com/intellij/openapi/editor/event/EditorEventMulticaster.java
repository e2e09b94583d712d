/* Stand-in for the IntelliJ Platform: listeners of every document at once. */
package com.intellij.openapi.editor.event;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Only keeps listeners; the platform multicaster itself delivers every document change to them.
 */
public class EditorEventMulticaster {
    private final List<DocumentListener> listeners = new CopyOnWriteArrayList<>();

    public void addDocumentListener(@NotNull DocumentListener listener, @NotNull Disposable parentDisposable) {
        listeners.add(listener);
        Disposer.register(parentDisposable, () -> listeners.remove(listener));
    }

    public @NotNull List<DocumentListener> getDocumentListeners() {
        return listeners;
    }
}
