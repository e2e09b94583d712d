/* Stand-in for the IntelliJ Platform: the language level a module compiles with. */
package com.intellij.openapi.module;

import com.intellij.openapi.roots.LanguageLevelProjectExtension;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.pom.java.LanguageLevel;

import org.jetbrains.annotations.NotNull;

public final class LanguageLevelUtil {
    /** The module's own level, else the project's. */
    public static @NotNull LanguageLevel getEffectiveLanguageLevel(@NotNull Module module) {
        LanguageLevel own = ModuleRootManager.getInstance(module).getLanguageLevel();
        return own != null ? own : LanguageLevelProjectExtension.getInstance(module.getProject()).getLanguageLevel();
    }
}
