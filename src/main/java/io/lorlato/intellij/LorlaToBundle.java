package io.lorlato.intellij;

import io.lorlato.intellij.settings.LorlaToSettings;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * The plugin's message bridge — follows the effective plugin language.
 *
 * <p>Every string a user sees resolves against the bundle for the language returned by
 * {@link LorlaToSettings#effectiveLocaleSafe()}; Chinese and Japanese have their own
 * bundles, and every other language uses the English base bundle.
 *
 * <p>Bundles are loaded once per language through {@code java.util.ResourceBundle} with a
 * no-fallback properties {@code Control}, so the JVM default locale never leaks in.
 */
public final class LorlaToBundle {
    public static final String BUNDLE = "messages.LorlaToBundle";

    /**
     * Keyed by "zh", "ja" or "en", so it holds at most three bundles. A concurrent map because
     * messages are resolved from background update threads as well as the UI thread.
     */
    private static final Map<String, ResourceBundle> BUNDLES = new ConcurrentHashMap<>();

    private LorlaToBundle() {}

    /**
     * Formats the message keyed by {@code key} for the current language. A missing key
     * returns the key itself (never throws), so a stray string is visible rather than fatal.
     */
    public static @Nls @NotNull String message(
            @NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
        // Looked up on every call, so a language change takes effect with the next message and the
        // cache never needs clearing.
        Locale locale = LorlaToSettings.effectiveLocaleSafe();
        String pattern;
        try {
            pattern = bundle(locale).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
        // Without params the pattern is returned as written. With params it goes through
        // MessageFormat, where a literal quote must be doubled: "it''s {0}" formats as "it's x".
        return params.length == 0 ? pattern : new MessageFormat(pattern, locale).format(params);
    }

    /** The cached bundle for {@code locale}'s language. */
    private static ResourceBundle bundle(Locale locale) {
        String lang = locale.getLanguage();
        // Region and script are dropped, so zh_TW uses the zh bundle. Every other language,
        // including the empty language of Locale.ROOT, maps to English.
        String tag = (lang.equals("zh") || lang.equals("ja")) ? lang : "en";
        // If getBundle throws MissingResourceException, nothing is cached and message() returns
        // the key. The load is tried again on the next call.
        return BUNDLES.computeIfAbsent(
                tag,
                t ->
                        ResourceBundle.getBundle(
                                BUNDLE,
                                // Locale.ROOT resolves to the unsuffixed base bundle, which is
                                // the English text.
                                t.equals("en") ? Locale.ROOT : Locale.forLanguageTag(t),
                                LorlaToBundle.class.getClassLoader(),
                                ResourceBundle.Control.getNoFallbackControl(
                                        ResourceBundle.Control.FORMAT_PROPERTIES)));
    }
}
