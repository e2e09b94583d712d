/* Stand-in for the IntelliJ Platform: creates JScrollPanes. */
package com.intellij.ui;

import java.awt.Component;

import javax.swing.JScrollPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ScrollPaneFactory {
    public static @NotNull JScrollPane createScrollPane(@Nullable Component view) {
        return new JScrollPane(view);
    }

    /** The plug-in asks only for panes without a border. */
    public static @NotNull JScrollPane createScrollPane(@Nullable Component view, boolean withoutBorder) {
        JScrollPane pane = new JScrollPane(view);
        pane.setBorder(null);
        return pane;
    }
}
