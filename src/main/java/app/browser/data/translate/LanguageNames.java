/*
 * Turns the translation service's language codes into BCP 47 tags and asks Locale for their
 * display name in a chosen locale, falling back to the default locale when none is given.
 */
package app.browser.data.translate;

import java.util.Locale;

/** Names of language codes in the user's language. */
public class LanguageNames {
    private final Locale locale;

    public LanguageNames(Locale locale) {
        this.locale = locale == null ? Locale.getDefault() : locale;
    }

    /** The name of code ("zh" is Simplified, "zh_HANT" Traditional Chinese; "auto" stays "auto"). */
    public String nameOf(String code) {
        if ("auto".equals(code)) {
            return code;
        }
        // Underscores become hyphens for forLanguageTag, so "pt_BR" becomes "pt-BR"; the two
        // Chinese codes map to script tags. code must not be null here.
        String tag = "zh".equals(code) ? "zh-Hans" : "zh_HANT".equals(code) ? "zh-Hant" : code.replace('_', '-');
        String name = Locale.forLanguageTag(tag).getDisplayName(locale);
        if (name.isEmpty()) {
            return code;
        }
        // Some locales give language names in lower case, so the first letter is raised.
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
