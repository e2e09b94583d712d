/* Stand-in for the IntelliJ Platform: the icons the plug-in names, as blank 16x16 placeholders. */
package com.intellij.icons;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Each icon is a blank 16x16 placeholder that paints nothing, unlike the platform's real icon
 * images.
 */
public final class AllIcons {
    private static Icon blank() {
        return new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {}

            @Override
            public int getIconWidth() {
                return 16;
            }

            @Override
            public int getIconHeight() {
                return 16;
            }
        };
    }

    public static final class Actions {
        public static final Icon Checked = blank();
        public static final Icon Refresh = blank();
        public static final Icon Rollback = blank();
    }

    public static final class General {
        public static final Icon InspectionsOK = blank();
    }

    public static final class RunConfigurations {
        public static final class TestState {
            public static final Icon Run = blank();
        }
    }

    public static final class ToolbarDecorator {
        public static final Icon Import = blank();
    }
}
