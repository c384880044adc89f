/*
 * Holds a fixed language code with a display name that can be changed; toString joins them as, for
 * example, "en (English)".
 */
package app.browser.data.translate;

/** A language the translation service knows: its code (e.g. "en", "zh_HANT", "auto") and a name to show. */
public class Language {
    private final String code;
    /**
     * Not final, so setName can rename the language in place while the code stays fixed.
     */
    private String name;

    public Language(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return code + " (" + name + ")";
    }
}
