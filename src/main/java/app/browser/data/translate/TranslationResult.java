/*
 * Immutable pair of the translated text and the source language code that came with it, as
 * Translator.translate builds it.
 */
package app.browser.data.translate;

/** A translated text and the source language the service read it as. */
public class TranslationResult {
    private final String text;
    private final String detectedLanguage;

    public TranslationResult(String text, String detectedLanguage) {
        this.text = text;
        this.detectedLanguage = detectedLanguage;
    }

    public String getText() {
        return text;
    }

    /** A language code (findSource accepts it). */
    public String getDetectedLanguage() {
        return detectedLanguage;
    }
}
