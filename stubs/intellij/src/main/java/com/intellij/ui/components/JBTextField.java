/* Stand-in for the IntelliJ Platform: a JTextField that paints a placeholder while empty. */
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

public class JBTextField extends JTextField {
    private final StatusText emptyText = new StatusText(this);

    public JBTextField() {}

    public JBTextField(int columns) {
        super(columns);
    }

    public @NotNull StatusText getEmptyText() {
        return emptyText;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        String placeholder = emptyText.getText();
        if (getText().isEmpty() && !placeholder.isEmpty() && !isFocusOwner()) {
            Insets in = getInsets();
            // This stub always paints the placeholder in plain gray, while the IntelliJ Platform
            // takes that colour from the current theme.
            g.setColor(Color.GRAY);
            g.setFont(getFont());
            g.drawString(placeholder, in.left, in.top + g.getFontMetrics().getAscent());
        }
    }
}
