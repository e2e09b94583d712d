/* Stand-in for the IntelliJ Platform: severity of an editor annotation. */
package com.intellij.lang.annotation;

import org.jetbrains.annotations.NotNull;

public class HighlightSeverity {
    public static final HighlightSeverity WEAK_WARNING = new HighlightSeverity("WEAK_WARNING");
    public static final HighlightSeverity WARNING = new HighlightSeverity("WARNING");
    public static final HighlightSeverity ERROR = new HighlightSeverity("ERROR");

    private final String name;

    /**
     * Unlike IntelliJ's, takes no int value for ordering severities.
     */
    public HighlightSeverity(@NotNull String name) {
        this.name = name;
    }

    public @NotNull String getName() {
        return name;
    }
}
