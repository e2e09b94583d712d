/* Stand-in for the IntelliJ Platform: calls onDoubleClick on a left double-click. */
package com.intellij.ui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

public abstract class DoubleClickListener extends MouseAdapter {
    /** Returns whether the click was handled (then it is consumed). */
    protected abstract boolean onDoubleClick(@NotNull MouseEvent event);

    public void installOn(@NotNull Component component) {
        component.addMouseListener(this);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2 && onDoubleClick(e)) e.consume();
    }
}
