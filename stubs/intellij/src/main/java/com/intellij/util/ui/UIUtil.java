/* Stand-in for the IntelliJ Platform: small Swing helpers. */
package com.intellij.util.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.UIManager;

import org.jetbrains.annotations.NotNull;

public final class UIUtil {
    public static @NotNull Color getPanelBackground() {
        return UIManager.getColor("Panel.background");
    }

    public static @NotNull Color getContextHelpForeground() {
        return new Color(0x787878);
    }

    /** Every component of {@code type} inside {@code parent} (itself included), depth first. */
    public static <T> @NotNull List<T> findComponentsOfType(@NotNull Component parent, @NotNull Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(parent)) found.add(type.cast(parent));
        if (parent instanceof Container c) {
            for (Component child : c.getComponents()) found.addAll(findComponentsOfType(child, type));
        }
        return found;
    }
}
