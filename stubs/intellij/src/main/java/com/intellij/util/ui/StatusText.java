/* Stand-in for the IntelliJ Platform: the text a component shows while it is empty. */
package com.intellij.util.ui;

import java.awt.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StatusText {
    private final Component owner;
    private String text = "";

    public StatusText(@NotNull Component owner) {
        this.owner = owner;
    }

    public @NotNull String getText() {
        return text;
    }

    public @NotNull StatusText setText(@Nullable String text) {
        this.text = text == null ? "" : text;
        owner.repaint();
        return this;
    }
}
