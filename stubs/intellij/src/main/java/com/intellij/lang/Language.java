/* Stand-in for the IntelliJ Platform: a file language, chosen by file extension. */
package com.intellij.lang;

import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** Extensions map to languages; unknown ones give TEXT. */
public class Language {
    private static final Language TEXT = new Language("TEXT");
    private static final Map<String, Language> BY_EXTENSION = Map.of("java", new Language("JAVA"), "xml", new Language("XML"));

    private final String id;

    private Language(@NotNull String id) {
        this.id = id;
    }

    public @NotNull String getID() {
        return id;
    }

    public static @NotNull Language forFileName(@NotNull String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? TEXT : BY_EXTENSION.getOrDefault(name.substring(dot + 1).toLowerCase(Locale.ROOT), TEXT);
    }
}
