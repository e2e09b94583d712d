/* Stand-in for the IntelliJ Platform: a JSplitPane with a thin divider placed at a proportion. */
package com.intellij.ui;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

import org.jetbrains.annotations.Nullable;

public class OnePixelSplitter extends JSplitPane {
    private final float proportion;
    private boolean placed;

    /** {@code vertical}: first component above the second, else left of it. */
    public OnePixelSplitter(boolean vertical, float proportion) {
        super(vertical ? VERTICAL_SPLIT : HORIZONTAL_SPLIT);
        this.proportion = proportion;
        setResizeWeight(proportion);
        setDividerSize(3);
        setBorder(null);
    }

    public void setFirstComponent(@Nullable JComponent component) {
        setLeftComponent(component);
    }

    public void setSecondComponent(@Nullable JComponent component) {
        setRightComponent(component);
    }

    @Override
    public void doLayout() {
        int extent = getOrientation() == VERTICAL_SPLIT ? getHeight() : getWidth();
        if (!placed && extent > 0) {
            // The proportion applies once the first real size is known; afterwards the user's divider stays.
            placed = true;
            setDividerLocation((int) ((extent - getDividerSize()) * proportion));
        }
        super.doLayout();
    }
}
