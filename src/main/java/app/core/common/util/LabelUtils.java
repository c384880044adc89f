/*
 * Maps the fixed TAGS list to each language's name written in that language, building the result
 * afresh on every call.
 */
package app.core.common.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The languages the app can be shown in: language tag -> the language's own name.
 */
public final class LabelUtils {
    private static final String[] TAGS = {"en", "de", "es", "fr", "it", "ja", "ko", "pt-BR", "ru", "tr", "zh-CN", "zh-TW"};

    private LabelUtils() {
    }

    /** A new, modifiable map on every call. */
    public static Map<String, String> getLabels() {
        Map<String, String> labels = new HashMap<>();
        for (String tag : TAGS) {
            labels.put(tag, nameOf(tag));
        }
        return labels;
    }

    /** The language's name for a known tag, otherwise def (also for "" and null). */
    public static String labelOrDefault(String key, String def) {
        if (key == null || key.isEmpty()) {
            return def;
        }
        // Exact, case-sensitive match against TAGS, so pt-br returns def.
        for (String tag : TAGS) {
            if (tag.equals(key)) {
                return nameOf(tag);
            }
        }
        return def;
    }

    private static String nameOf(String tag) {
        Locale locale = Locale.forLanguageTag(tag);
        // The name is asked for in the language's own locale. Example: fr gives français, which
        // the return line capitalises to Français using the French locale's case rules.
        String name = locale.getDisplayName(locale);
        // Falling back to the tag keeps substring from running on an empty name.
        if (name.isEmpty()) {
            return tag;
        }
        return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }
}
