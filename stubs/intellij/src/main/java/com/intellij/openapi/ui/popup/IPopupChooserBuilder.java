/* Stand-in for the IntelliJ Platform: builds a popup that lets the user pick one item. */
package com.intellij.openapi.ui.popup;

import java.util.List;
import java.util.function.Consumer;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.jetbrains.annotations.NotNull;

public class IPopupChooserBuilder<T> {
    private final List<? extends T> items;
    private String title;
    private Consumer<? super T> callback = item -> {};

    IPopupChooserBuilder(@NotNull List<? extends T> items) {
        this.items = items;
    }

    public @NotNull IPopupChooserBuilder<T> setTitle(@NotNull String title) {
        this.title = title;
        return this;
    }

    public @NotNull IPopupChooserBuilder<T> setItemChosenCallback(@NotNull Consumer<? super T> callback) {
        this.callback = callback;
        return this;
    }

    /**
     * A plain Swing menu whose title is a disabled first entry, where the platform shows a list
     * popup with a title.
     */
    public @NotNull JBPopup createPopup() {
        JPopupMenu menu = new JPopupMenu();
        if (title != null) {
            JMenuItem header = new JMenuItem(title);
            header.setEnabled(false);
            menu.add(header);
            menu.addSeparator();
        }
        for (T item : items) {
            JMenuItem entry = new JMenuItem(String.valueOf(item));
            entry.addActionListener(e -> callback.accept(item));
            menu.add(entry);
        }
        return new JBPopup(menu);
    }
}
