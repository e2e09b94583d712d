/* Stand-in for the IntelliJ Platform: a file language, chosen by file extension. */
package com.intellij.lang;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/** One instance per id. Extensions map to languages; unknown ones give TEXT. A host may add more. */
public class Language {
    private static final Map<String, Language> BY_ID = new ConcurrentHashMap<>();
    private static final Map<String, Language> BY_EXTENSION = new ConcurrentHashMap<>();

    public static final Language TEXT = findOrCreate("TEXT");

    static {
        registerExtension("java", findOrCreate("JAVA"));
        registerExtension("xml", findOrCreate("XML"));
    }

    private final String id;

    protected Language(@NotNull String id) {
        this.id = id;
    }

    public @NotNull String getID() {
        return id;
    }

    public static @NotNull Language findOrCreate(@NotNull String id) {
        return BY_ID.computeIfAbsent(id, Language::new);
    }

    public static void registerExtension(@NotNull String extension, @NotNull Language language) {
        BY_EXTENSION.put(extension.toLowerCase(Locale.ROOT), language);
    }

    public static @NotNull Language forFileName(@NotNull String name) {
        int dot = name.lastIndexOf('.');
        Language language = dot < 0 ? null : BY_EXTENSION.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return language == null ? TEXT : language;
    }
}
