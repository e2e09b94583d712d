package io.lorlato.intellij.settings;

import com.intellij.DynamicBundle;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.SettingsCategory;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Application-level settings (apply to every project): the JVM used to launch the engine,
 * its heap, the engine-side language, annotate-while-editing and the built-in rule groups.
 */
@Service(Service.Level.APP)
@State(name = "LorlaToSettings", storages = @Storage("lorlato.xml"), category = SettingsCategory.TOOLS)
public final class LorlaToSettings implements PersistentStateComponent<LorlaToSettings.Values> {

    /** Supported UI languages; "system" defers to the IDE's own locale. */
    public static final List<String> LANGUAGES = List.of("system", "zh", "ja", "en");

    /**
     * Floor enforced both by engineHeapMb() and by the settings spinner minimum.
     */
    public static final int MIN_HEAP_MB = 256;
    public static final int DEFAULT_HEAP_MB = 1536;

    /** Built-in rule groups shown as settings toggles. */
    public static final List<String> RULE_GROUPS = List.of("GENERAL", "PERFORMANCE", "SECURITY");

    /** Persisted state. */
    public static final class Values {
        /** Java launcher for the engine (may be empty). */
        public String javaExecutable = "";
        /**
         * A value loaded from file may be below MIN_HEAP_MB; read it through engineHeapMb(), which
         * clamps it.
         */
        public int engineHeapMb = DEFAULT_HEAP_MB;
        /** One of {@link LorlaToSettings#LANGUAGES}. */
        public String language = "system";
        public boolean annotateWhileEditing = true;
        // The built-in rule-group toggles.
        public boolean ruleGroupGeneral = true;
        public boolean ruleGroupPerformance = true;
        public boolean ruleGroupSecurity = true;

        /**
         * Every field must be listed here. A field left out is reset to its default by snapshot(),
         * update() and loadState().
         */
        public Values copy() {
            Values v = new Values();
            v.javaExecutable = javaExecutable;
            v.engineHeapMb = engineHeapMb;
            v.language = language;
            v.annotateWhileEditing = annotateWhileEditing;
            v.ruleGroupGeneral = ruleGroupGeneral;
            v.ruleGroupPerformance = ruleGroupPerformance;
            v.ruleGroupSecurity = ruleGroupSecurity;
            return v;
        }

        /** Whether {@code group} is enabled. Unknown groups are an error (not silently on). */
        public boolean ruleGroup(@NotNull String group) {
            // Must cover every RULE_GROUPS entry. A new group needs a field, a case in both
            // switches and a line in copy().
            return switch (group) {
                case "GENERAL" -> ruleGroupGeneral;
                case "PERFORMANCE" -> ruleGroupPerformance;
                case "SECURITY" -> ruleGroupSecurity;
                default -> throw new IllegalArgumentException("unknown rule group " + group);
            };
        }

        /** Sets a group toggle. Unknown groups are an error (not silently dropped). */
        public void setRuleGroup(@NotNull String group, boolean on) {
            switch (group) {
                case "GENERAL" -> ruleGroupGeneral = on;
                case "PERFORMANCE" -> ruleGroupPerformance = on;
                case "SECURITY" -> ruleGroupSecurity = on;
                default -> throw new IllegalArgumentException("unknown rule group " + group);
            }
        }

        /** Groups currently disabled, in {@link LorlaToSettings#RULE_GROUPS} order. */
        public @NotNull List<String> disabledRuleGroups() {
            // A fresh list each call; empty when every group is enabled.
            List<String> off = new ArrayList<>();
            for (String group : RULE_GROUPS) {
                if (!ruleGroup(group)) {
                    off.add(group);
                }
            }
            return off;
        }
    }

    /**
     * Volatile so readers see a whole Values. This class never edits it in place; writers replace
     * it with a fresh copy.
     */
    private volatile Values values = new Values();

    public static @NotNull LorlaToSettings getInstance() {
        return ApplicationManager.getApplication().getService(LorlaToSettings.class);
    }

    @Override
    public @NotNull Values getState() {
        // Returns the live instance without copying, so the platform serializes the current
        // values. Callers must not mutate it.
        return values;
    }

    @Override
    public void loadState(@NotNull Values state) {
        // Copied so later changes to the object passed in cannot alias the stored state.
        values = state.copy();
    }

    /** Copied snapshot of the current values (for the configurable to mutate before saving). */
    public @NotNull Values snapshot() {
        return values.copy();
    }

    public void update(@NotNull Values newValues) {
        // Copied so the caller may keep mutating its own Values after saving.
        values = newValues.copy();
    }

    public @NotNull String javaExecutable() {
        String v = values.javaExecutable;
        // Deserialized state can hold null; treat it as empty.
        return v == null ? "" : v.trim();
    }

    public int engineHeapMb() {
        // For example, a stored 128 is reported as 256.
        return Math.max(MIN_HEAP_MB, values.engineHeapMb);
    }

    public @NotNull String language() {
        String l = values.language;
        // A null or unlisted code falls back to "system".
        return l != null && LANGUAGES.contains(l) ? l : "system";
    }

    public void setLanguage(@NotNull String language) {
        // Copy-on-write keeps concurrent readers from seeing a half-updated Values.
        Values v = values.copy();
        v.language = LANGUAGES.contains(language) ? language : "system";
        values = v;
    }

    public boolean annotateWhileEditing() {
        return values.annotateWhileEditing;
    }

    /** Built-in rule groups disabled in settings. */
    public @NotNull List<String> disabledRuleGroups() {
        return values.disabledRuleGroups();
    }

    /**
     * The effective locale for the selected language.
     * Explicit zh/ja/en wins; "system" falls back to the IDE's own display language.
     */
    public @NotNull Locale effectiveLocale() {
        return switch (language()) {
            case "zh" -> Locale.SIMPLIFIED_CHINESE;
            case "ja" -> Locale.JAPANESE;
            case "en" -> Locale.ENGLISH;
            default -> ideLocale();
        };
    }

    /** BCP 47 tag of the effective locale (e.g. "zh-CN"), or "en" when it has no language. */
    public @NotNull String engineLocaleTag() {
        Locale l = effectiveLocale();
        // A locale with an empty language, such as Locale.ROOT, yields "en"; SIMPLIFIED_CHINESE
        // yields "zh-CN".
        return l.getLanguage().isEmpty() ? "en" : l.toLanguageTag();
    }

    /** Effective locale, falling back to English when the application or settings are unavailable. */
    public static @NotNull Locale effectiveLocaleSafe() {
        Application app = ApplicationManager.getApplication();
        // May be called before the application exists or while it shuts down.
        if (app == null || app.isDisposed()) {
            return Locale.ENGLISH;
        }
        try {
            return getInstance().effectiveLocale();
        } catch (RuntimeException e) {
            return Locale.ENGLISH;
        }
    }

    private static Locale ideLocale() {
        try {
            return DynamicBundle.getLocale();
        } catch (RuntimeException | LinkageError e) {
            return Locale.getDefault();
        }
    }
}
