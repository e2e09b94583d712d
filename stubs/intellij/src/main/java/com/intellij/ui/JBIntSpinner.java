/* Stand-in for the IntelliJ Platform: a JSpinner over a bounded int. */
package com.intellij.ui;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class JBIntSpinner extends JSpinner {
    public JBIntSpinner(int value, int min, int max, int step) {
        super(new SpinnerNumberModel(value, min, max, step));
        setEditor(new NumberEditor(this, "#"));
    }

    public int getNumber() {
        return ((Number) getValue()).intValue();
    }

    public void setNumber(int number) {
        setValue(number);
    }
}
