/* Stand-in for the IntelliJ Platform: a panel with a toolbar (top or left) and a content. */
package com.intellij.openapi.ui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimpleToolWindowPanel extends JPanel {
    private final boolean vertical;
    private JComponent toolbar;
    private JComponent content;

    /** {@code vertical}: toolbar above the content, else to its left. */
    public SimpleToolWindowPanel(boolean vertical, boolean borderless) {
        super(new BorderLayout());
        this.vertical = vertical;
    }

    public void setToolbar(@Nullable JComponent toolbar) {
        if (this.toolbar != null) remove(this.toolbar);
        this.toolbar = toolbar;
        if (toolbar != null) add(toolbar, vertical ? BorderLayout.NORTH : BorderLayout.WEST);
        revalidate();
    }

    public void setContent(@NotNull JComponent content) {
        if (this.content != null) remove(this.content);
        this.content = content;
        add(content, BorderLayout.CENTER);
        revalidate();
    }
}
