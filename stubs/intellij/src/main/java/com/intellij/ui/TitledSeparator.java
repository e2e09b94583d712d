/* Stand-in for the IntelliJ Platform: a bold title followed by a horizontal line. */
package com.intellij.ui;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import org.jetbrains.annotations.NotNull;

public class TitledSeparator extends JPanel {
    public TitledSeparator(@NotNull String text) {
        super(new GridBagLayout());
        JLabel label = new JLabel(text);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        add(label, new GridBagConstraints());
        add(new JSeparator(), new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
    }
}
