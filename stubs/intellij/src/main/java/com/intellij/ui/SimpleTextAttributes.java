/* Stand-in for the IntelliJ Platform: the style of a text fragment in a coloured renderer. */
package com.intellij.ui;

import java.awt.Color;
import java.awt.Font;

import org.jetbrains.annotations.Nullable;

public final class SimpleTextAttributes {
    public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes(Font.PLAIN, null);
    public static final SimpleTextAttributes REGULAR_BOLD_ATTRIBUTES = new SimpleTextAttributes(Font.BOLD, null);
    public static final SimpleTextAttributes GRAYED_ATTRIBUTES = new SimpleTextAttributes(Font.PLAIN, Color.GRAY);

    private final int fontStyle;
    private final Color fgColor;

    public SimpleTextAttributes(int fontStyle, @Nullable Color fgColor) {
        this.fontStyle = fontStyle;
        this.fgColor = fgColor;
    }

    /** A {@link Font} style. */
    public int getFontStyle() {
        return fontStyle;
    }

    public @Nullable Color getFgColor() {
        return fgColor;
    }
}
