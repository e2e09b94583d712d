/* Stand-in for the IntelliJ Platform: a panel with a toolbar and a content. */
package com.intellij.openapi.ui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/** The toolbar goes above the content (the plug-in's panels are vertical); each is set once. */
public class SimpleToolWindowPanel extends JPanel {
    public SimpleToolWindowPanel(boolean vertical, boolean borderless) {
        super(new BorderLayout());
    }

    public void setToolbar(@NotNull JComponent toolbar) {
        add(toolbar, BorderLayout.NORTH);
    }

    public void setContent(@NotNull JComponent content) {
        add(content, BorderLayout.CENTER);
    }
}
