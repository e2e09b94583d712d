/* Stand-in for the IntelliJ Platform: a text field with a "..." button that opens a file chooser. */
package com.intellij.openapi.ui;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextFieldWithBrowseButton extends JPanel {
    private final JTextField field = new JTextField();
    private final JButton button = new JButton("...");

    public TextFieldWithBrowseButton() {
        super(new BorderLayout(4, 0));
        add(field, BorderLayout.CENTER);
        add(button, BorderLayout.EAST);
    }

    public @NotNull String getText() {
        return field.getText();
    }

    public void setText(@Nullable String text) {
        field.setText(text);
    }

    public void addBrowseFolderListener(@NotNull TextBrowseFolderListener listener) {
        button.addActionListener(e -> listener.browse(this));
    }
}
