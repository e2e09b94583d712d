/* Stand-in for the IntelliJ Platform: the external annotators registered per language. */
package com.intellij.lang;

import com.intellij.lang.annotation.ExternalAnnotator;
import com.intellij.psi.PsiFile;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/** Filled by the host from plugin.xml. */
public class ExternalLanguageAnnotators {
    private static final Map<String, List<ExternalAnnotator<?, ?>>> REGISTERED = new ConcurrentHashMap<>();

    public static void register(@NotNull String languageId, @NotNull ExternalAnnotator<?, ?> annotator) {
        REGISTERED.computeIfAbsent(languageId, id -> new CopyOnWriteArrayList<>()).add(annotator);
    }

    public static @NotNull List<ExternalAnnotator<?, ?>> allForFile(@NotNull Language language, @NotNull PsiFile file) {
        // Ignores the file; IntelliJ also filters by file and adds annotators registered for any
        // language.
        return REGISTERED.getOrDefault(language.getID(), List.of());
    }
}
