/* Stand-in for the IntelliJ Platform: one tab of a tool window. */
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Content {
    private final JComponent component;
    private final String displayName;
    private Disposable disposer;

    Content(@NotNull JComponent component, @Nullable String displayName) {
        this.component = component;
        this.displayName = displayName;
    }

    public @NotNull JComponent getComponent() {
        return component;
    }

    public @Nullable String getDisplayName() {
        return displayName;
    }

    /** Disposed when the content is removed with disposal (or its tool window goes away). */
    public void setDisposer(@NotNull Disposable disposer) {
        this.disposer = disposer;
    }

    public @Nullable Disposable getDisposer() {
        return disposer;
    }
}
