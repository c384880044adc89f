/*
 * Classifies addresses by their scheme prefix alone, without parsing them: about: pages count as
 * special, and a wider set of schemes that do not load from the network counts as local.
 */
package app.browser.data.url;

import android.content.Context;

/**
 * Tells the browser's own pages (about:, file:, data:, content:, javascript:) from web pages.
 */
public final class UrlChecker {
    private UrlChecker() {
    }

    /** A page of the browser itself (about:blank, about:home, ...): the address bar opens empty for it. */
    public static boolean isSpecial(Context context, String url) {
        // The first six characters are compared case-insensitively, so "ABOUT:blank" counts; a
        // null or shorter URL is false.
        return url != null && url.regionMatches(true, 0, "about:", 0, 6);
    }

    /** A page that is not loaded from the web. */
    public static boolean isLocalPage(Context context, String url) {
        if (url == null || url.isEmpty()) {
            // An address that is null or empty counts as local rather than as a web page.
            return true;
        }
        // Locale.ROOT keeps the lowering independent of the device language.
        String lower = url.toLowerCase(java.util.Locale.ROOT);
        return lower.startsWith("about:") || lower.startsWith("file:") || lower.startsWith("data:")
                || lower.startsWith("content:") || lower.startsWith("javascript:");
    }

    public static boolean isInternalUrl(Context context, String url) {
        return isLocalPage(context, url);
    }

    /** Whether a page's address is not worth showing (the browser's own pages). */
    public static boolean shouldHide(Context context, String url) {
        return isSpecial(context, url);
    }
}
