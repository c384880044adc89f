/*
 * Classifies typed text and turns it into an address. The kind checks look only at the scheme
 * before the first colon. isUrl, normalizeUrl and toUrl lead from typed text to an address.
 * getHost and transform run the text through normalizeUrl first, so bare host names also yield a
 * host. decode undoes percent encoding.
 */
package lib.common.model.text;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Pattern;

/**
 * URL text helpers: kinds of URLs, host of a URL, decoding, and turning what a user typed into a URL (or a search).
 */
public final class Crypto {
    /**
     * Accepts dotted names ending in two or more letters, localhost, or a four-number dotted
     * address, each with an optional port and an optional path, query or fragment.
     */
    private static final Pattern HOST_LIKE = Pattern.compile(
            "^([a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,}(:\\d+)?([/?#].*)?$|^localhost(:\\d+)?([/?#].*)?$"
                    + "|^\\d{1,3}(\\.\\d{1,3}){3}(:\\d+)?([/?#].*)?$");

    private Crypto() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean hasText(String text) {
        return !isEmpty(text);
    }

    private static String scheme(String url) {
        if (url == null) {
            return "";
        }
        int colon = url.indexOf(':');
        // A colon at index 0 gives no scheme. Text such as example.com:8080 yields example.com as
        // its scheme, so the kind checks reject it and only HOST_LIKE can accept it.
        return colon > 0 ? url.substring(0, colon).toLowerCase(java.util.Locale.ROOT) : "";
    }

    /** http and https URLs. */
    public static boolean isWebUrl(String url) {
        String scheme = scheme(url);
        return scheme.equals("http") || scheme.equals("https");
    }

    public static boolean isHttpUrl(String url) {
        return isWebUrl(url);
    }

    public static boolean isHttps(String url) {
        return scheme(url).equals("https");
    }

    /** Pages on this device: file, content and data URLs. */
    public static boolean isLocalUrl(String url) {
        String scheme = scheme(url);
        return scheme.equals("file") || scheme.equals("content") || scheme.equals("data");
    }

    /** The browser's own pages: about and javascript URLs. */
    public static boolean isInternalUrl(String url) {
        String scheme = scheme(url);
        return scheme.equals("about") || scheme.equals("javascript");
    }

    /** A URL with a scheme (an http or https one with a host), or text that looks like a host (example.com/path). */
    public static boolean isUrl(String text) {
        if (isEmpty(text)) {
            return false;
        }
        String t = text.trim();
        // Any space rejects the text, so toUrl sends it to search.
        if (t.contains(" ")) {
            return false;
        }
        return (isWebUrl(t) && !getHost(t).isEmpty()) || isLocalUrl(t) || isInternalUrl(t)
                || HOST_LIKE.matcher(t).matches();
    }

    public static boolean isValidUrl(String text) {
        return isUrl(text);
    }

    /** Adds http:// to text that looks like a host; trims; other text stays as it is. */
    public static String normalizeUrl(String text) {
        if (text == null) {
            return "";
        }
        String t = text.trim();
        if (!t.isEmpty() && !t.contains("://") && !isInternalUrl(t) && HOST_LIKE.matcher(t).matches()) {
            return "http://" + t;
        }
        return t;
    }

    /**
     * The URL the text stands for: the text itself when it is a URL, else the search URL with the text as query
     * ({@code %s} in the search URL is replaced, otherwise the query is appended).
     */
    public static String toUrl(String text, String searchUrl) {
        String t = text == null ? "" : text.trim();
        if (isUrl(t)) {
            return normalizeUrl(t);
        }
        // With no search URL the trimmed words come back as they are, not as an address.
        if (searchUrl == null || searchUrl.isEmpty()) {
            return t;
        }
        // encoded for any part of the address (a space is %20, not a form's +)
        String query = Uri.encode(t);
        // Example: with a search URL ending in q=%s, cats and dogs becomes q=cats%20and%20dogs.
        return searchUrl.contains("%s") ? searchUrl.replace("%s", query) : searchUrl + query;
    }

    /** The host of the URL (lower case), or "" when it has none. */
    public static String getHost(String url) {
        if (url == null) {
            return "";
        }
        // Normalizing first lets bare text like Example.com/x parse with a host, which gives
        // example.com.
        String host = Uri.parse(normalizeUrl(url)).getHost();
        return host == null ? "" : host.toLowerCase(java.util.Locale.ROOT);
    }

    public static String hostName(String url) {
        return getHost(url);
    }

    /** The site key of a URL: its host, or the trimmed text when it has no host. */
    public static String transform(String url) {
        String host = getHost(url);
        // Example: about:blank has no host, so its key is about:blank itself.
        return host.isEmpty() ? (url == null ? "" : url.trim()) : host;
    }

    /** URL-decodes the text; text that is not validly encoded is returned unchanged. */
    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            // URLDecoder also turns + into a space, so a%20b+c becomes a b c; a stray % throws
            // IllegalArgumentException and the input comes back unchanged.
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    public static String decodeUrl(String text) {
        return decode(text);
    }
}
