/* Stand-in for the IntelliJ Platform: a list cell renderer that shows appended text fragments (as HTML). */
package com.intellij.ui;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.jetbrains.annotations.NotNull;

public abstract class ColoredListCellRenderer<T> extends JLabel implements ListCellRenderer<T> {
    private final StringBuilder html = new StringBuilder();

    protected abstract void customizeCellRenderer(@NotNull JList<? extends T> list, T value, int index,
                                                  boolean selected, boolean hasFocus);

    public final void append(@NotNull String fragment) {
        append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES);
    }

    public final void append(@NotNull String fragment, @NotNull SimpleTextAttributes attributes) {
        String text = fragment.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace(" ", "&nbsp;");
        // Only bold and the foreground colour are taken from the attributes; the platform also
        // renders italic, background and other styles, which this stub drops.
        if ((attributes.getFontStyle() & Font.BOLD) != 0) text = "<b>" + text + "</b>";
        if (attributes.getFgColor() != null) {
            text = "<font color='#" + Integer.toHexString(attributes.getFgColor().getRGB() & 0xFFFFFF) + "'>" + text + "</font>";
        }
        html.append(text);
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends T> list, T value, int index,
                                                  boolean selected, boolean hasFocus) {
        html.setLength(0);
        customizeCellRenderer(list, value, index, selected, hasFocus);
        setText(html.length() == 0 ? " " : "<html>" + html + "</html>");
        setOpaque(true);
        setFont(list.getFont());
        setBackground(selected ? list.getSelectionBackground() : list.getBackground());
        setForeground(selected ? list.getSelectionForeground() : list.getForeground());
        return this;
    }
}
