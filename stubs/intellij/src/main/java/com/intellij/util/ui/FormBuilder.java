/* Stand-in for the IntelliJ Platform: lays out labeled rows in two columns with GridBagLayout. */
package com.intellij.util.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import org.jetbrains.annotations.NotNull;

public class FormBuilder {
    private static final int GAP = 4;
    private final JPanel panel = new JPanel(new GridBagLayout());
    private int row;

    public static @NotNull FormBuilder createFormBuilder() {
        return new FormBuilder();
    }

    public @NotNull FormBuilder addLabeledComponent(@NotNull String label, @NotNull JComponent component) {
        return addLabeledComponent(label, component, false);
    }

    /** {@code labelOnTop}: the label on its own row, the component across both columns below it. */
    public @NotNull FormBuilder addLabeledComponent(@NotNull String label, @NotNull JComponent component, boolean labelOnTop) {
        // The label text is used as given and the label is not linked to its component, where the
        // platform's FormBuilder strips a mnemonic marker and calls setLabelFor.
        if (labelOnTop) {
            add(new JLabel(label), 0, 2, GridBagConstraints.NONE, 0, GAP);
            return add(component, 0, 2, GridBagConstraints.HORIZONTAL, 0, 2);
        }
        panel.add(new JLabel(label), constraints(0, 1, GridBagConstraints.NONE, 0, GAP));
        return add(component, 1, 1, GridBagConstraints.HORIZONTAL, 0, GAP);
    }

    public @NotNull FormBuilder addComponent(@NotNull JComponent component) {
        return add(component, 0, 2, GridBagConstraints.HORIZONTAL, 0, GAP);
    }

    public @NotNull FormBuilder addComponentToRightColumn(@NotNull JComponent component) {
        return add(component, 1, 1, GridBagConstraints.HORIZONTAL, 0, 2);
    }

    public @NotNull FormBuilder addSeparator() {
        return add(new JSeparator(), 0, 2, GridBagConstraints.HORIZONTAL, 0, 2 * GAP);
    }

    public @NotNull FormBuilder addComponentFillVertically(@NotNull JComponent component, int topInset) {
        return add(component, 0, 2, GridBagConstraints.BOTH, 1.0, topInset);
    }

    public @NotNull JPanel getPanel() {
        return panel;
    }

    private FormBuilder add(JComponent component, int column, int width, int fill, double weightY, int top) {
        panel.add(component, constraints(column, width, fill, weightY, top));
        row++;
        return this;
    }

    private GridBagConstraints constraints(int column, int width, int fill, double weightY, int top) {
        return new GridBagConstraints(column, row, width, 1, column == 0 && width == 1 ? 0.0 : 1.0, weightY,
                GridBagConstraints.WEST, fill, new Insets(top, column == 1 ? 8 : 0, 0, 0), 0, 0);
    }
}
