/* Stand-in for the IntelliJ Platform: HiDPI helpers (the stand-in's scale is 1). */
package com.intellij.util.ui;

import java.awt.Dimension;

import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;

public final class JBUI {
    /**
     * Returns the value unchanged; the platform's JBUI multiplies it by the current scale factor.
     */
    public static int scale(int value) {
        return value;
    }

    public static @NotNull Dimension size(int width, int height) {
        return new Dimension(scale(width), scale(height));
    }

    public static final class Borders {
        public static @NotNull EmptyBorder empty(int offset) {
            return empty(offset, offset);
        }

        public static @NotNull EmptyBorder empty(int topAndBottom, int leftAndRight) {
            return new EmptyBorder(scale(topAndBottom), scale(leftAndRight), scale(topAndBottom), scale(leftAndRight));
        }
    }
}
