/* Stand-in for the IntelliJ Platform: a plain JLabel. */
package com.intellij.ui.components;

import javax.swing.JLabel;

public class JBLabel extends JLabel {
    public JBLabel() {}

    public JBLabel(String text) {
        super(text);
    }
}
