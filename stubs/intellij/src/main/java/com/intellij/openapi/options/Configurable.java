/* Stand-in for the IntelliJ Platform: a settings page. */
package com.intellij.openapi.options;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

public interface Configurable {
    @Nls String getDisplayName();

    @Nullable JComponent createComponent();

    boolean isModified();

    void apply() throws ConfigurationException;

    default void reset() {}

    default void disposeUIResources() {}
}
