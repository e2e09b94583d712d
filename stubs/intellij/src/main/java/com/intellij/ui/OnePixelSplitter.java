/* Stand-in for the IntelliJ Platform: a JSplitPane with a thin divider placed at a proportion. */
package com.intellij.ui;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

import org.jetbrains.annotations.Nullable;

public class OnePixelSplitter extends JSplitPane {
    private float proportion;
    private boolean placing;

    /** {@code vertical}: first component above the second, else left of it. */
    public OnePixelSplitter(boolean vertical, float proportion) {
        super(vertical ? VERTICAL_SPLIT : HORIZONTAL_SPLIT);
        this.proportion = proportion;
        setResizeWeight(proportion);
        setDividerSize(3);
        setBorder(null);
        // Only the user's drag moves the divider outside a layout; it becomes the new proportion.
        addPropertyChangeListener(DIVIDER_LOCATION_PROPERTY, e -> {
            if (!placing && bothVisible() && extent() > getDividerSize()) {
                this.proportion = getDividerLocation() / (float) (extent() - getDividerSize());
            }
        });
    }

    public void setFirstComponent(@Nullable JComponent component) {
        setLeftComponent(component);
    }

    public void setSecondComponent(@Nullable JComponent component) {
        setRightComponent(component);
    }

    private int extent() {
        return getOrientation() == VERTICAL_SPLIT ? getHeight() : getWidth();
    }

    private boolean bothVisible() {
        return getLeftComponent() != null && getLeftComponent().isVisible()
                && getRightComponent() != null && getRightComponent().isVisible();
    }

    /** While both parts show, the divider stands at the proportion; a hidden part leaves all room to the other. */
    @Override
    public void doLayout() {
        placing = true;
        try {
            int location = Math.round((extent() - getDividerSize()) * proportion);
            if (bothVisible() && extent() > 0 && getDividerLocation() != location) setDividerLocation(location);
            super.doLayout();
        } finally {
            placing = false;
        }
    }
}
