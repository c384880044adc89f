/*
 * Thin static wrappers over the Crypto helpers for URL text; each method returns exactly what its
 * Crypto counterpart returns, so the rules live in Crypto and a change there reaches every caller
 * of these methods.
 */
package app.script.rules;

import lib.common.model.text.Crypto;

/**
 * URL clean-up.
 */
public final class UrlUtils {
    private UrlUtils() {
    }

    /** Trims the text and adds http:// to a bare host (see {@link Crypto#normalizeUrl}). */
    public static String normalize(String url) {
        return Crypto.normalizeUrl(url);
    }

    /** Whether the text is a URL (see {@link Crypto#isUrl}). */
    public static boolean isValidUrl(String url) {
        return Crypto.isUrl(url);
    }

    /** Whether the URL is one this app can download: http or https. */
    public static boolean hasSupportedScheme(String url) {
        return Crypto.isWebUrl(url);
    }
}
