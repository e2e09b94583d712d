/* Stand-in for the IntelliJ Platform: the project's Java language level. */
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.pom.java.LanguageLevel;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/** Until set, the level of the running Java runtime. */
public class LanguageLevelProjectExtension {
    private volatile LanguageLevel level = Arrays.stream(LanguageLevel.values())
            .filter(l -> l.feature() <= Runtime.version().feature())
            .reduce((a, b) -> b).orElse(LanguageLevel.JDK_1_8);

    public static @NotNull LanguageLevelProjectExtension getInstance(@NotNull Project project) {
        return project.getService(LanguageLevelProjectExtension.class);
    }

    public @NotNull LanguageLevel getLanguageLevel() {
        return level;
    }

    public void setLanguageLevel(@NotNull LanguageLevel level) {
        this.level = level;
    }
}
