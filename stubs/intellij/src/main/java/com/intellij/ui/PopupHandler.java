/* Stand-in for the IntelliJ Platform: shows a popup menu built from an action group on right-click. */
package com.intellij.ui;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.Separator;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.jetbrains.annotations.NotNull;

public abstract class PopupHandler extends MouseAdapter {
    public abstract void invokePopup(Component component, int x, int y);

    @Override
    public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) invokePopup(e.getComponent(), e.getX(), e.getY());
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) invokePopup(e.getComponent(), e.getX(), e.getY());
    }

    public static @NotNull PopupHandler installPopupMenu(@NotNull JComponent component, @NotNull ActionGroup group,
                                                         @NotNull String place) {
        PopupHandler handler = new PopupHandler() {
            @Override
            public void invokePopup(Component c, int x, int y) {
                JPopupMenu menu = new JPopupMenu();
                for (AnAction a : group.getChildren(null)) {
                    if (a instanceof Separator) {
                        menu.addSeparator();
                        continue;
                    }
                    // Each child becomes a plain item whose visibility is not checked, and a
                    // nested group is neither inlined nor opened as a submenu, whereas platform
                    // popup menus hide invisible actions and expand nested groups.
                    Presentation p = ActionManager.getInstance().updateFor(a, component).getPresentation();
                    JMenuItem item = new JMenuItem(p.getText(), p.getIcon());
                    item.setEnabled(p.isEnabled());
                    item.addActionListener(e -> ActionManager.getInstance().perform(a, component, place));
                    menu.add(item);
                }
                menu.show(c, x, y);
            }
        };
        component.addMouseListener(handler);
        return handler;
    }
}
