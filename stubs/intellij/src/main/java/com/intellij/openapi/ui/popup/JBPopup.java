/* Stand-in for the IntelliJ Platform: a popup shown over a component. */
package com.intellij.openapi.ui.popup;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JPopupMenu;

import org.jetbrains.annotations.NotNull;

public class JBPopup {
    private final JPopupMenu menu;

    JBPopup(@NotNull JPopupMenu menu) {
        this.menu = menu;
    }

    /** Does nothing while {@code component} is not showing (always, headless). */
    public void showInCenterOf(@NotNull Component component) {
        if (!component.isShowing()) return;
        Dimension size = menu.getPreferredSize();
        menu.show(component, (component.getWidth() - size.width) / 2, (component.getHeight() - size.height) / 2);
    }
}
