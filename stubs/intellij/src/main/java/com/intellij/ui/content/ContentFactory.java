/* Stand-in for the IntelliJ Platform: creates tool window tabs. */
package com.intellij.ui.content;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContentFactory {
    private static final ContentFactory INSTANCE = new ContentFactory();

    public static @NotNull ContentFactory getInstance() {
        return INSTANCE;
    }

    public @NotNull Content createContent(@NotNull JComponent component, @Nullable String displayName, boolean isLockable) {
        // isLockable is ignored here, while the platform's factory passes it on to the content it
        // creates.
        return new Content(component, displayName);
    }
}
