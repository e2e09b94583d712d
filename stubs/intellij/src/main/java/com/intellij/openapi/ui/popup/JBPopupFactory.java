/* Stand-in for the IntelliJ Platform: creates list popups. */
package com.intellij.openapi.ui.popup;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JBPopupFactory {
    private static final JBPopupFactory INSTANCE = new JBPopupFactory();

    /**
     * A fixed instance, not an application service.
     */
    public static @NotNull JBPopupFactory getInstance() {
        return INSTANCE;
    }

    public <T> @NotNull IPopupChooserBuilder<T> createPopupChooserBuilder(@NotNull List<? extends T> items) {
        return new IPopupChooserBuilder<>(items);
    }
}
