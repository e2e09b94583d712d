/* Stand-in for the IntelliJ Platform: a colour with a dark-theme variant (the stand-in has only the light theme). */
package com.intellij.ui;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

public class JBColor extends Color {
    public JBColor(@NotNull Color regular, @NotNull Color dark) {
        super(regular.getRGB(), true);
    }
}
