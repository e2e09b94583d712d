/* Stand-in for the IntelliJ Platform: the IDE's display language (the JVM default locale here). */
package com.intellij;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class DynamicBundle {
    public static @NotNull Locale getLocale() {
        return Locale.getDefault();
    }
}
