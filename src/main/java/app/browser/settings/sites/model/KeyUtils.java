/*
 * Reduces a typed site to a host key and checks the result against a host pattern; MarkerFilter
 * and SwitchFilter use normalize for every key they store or look up.
 */
package app.browser.settings.sites.model;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The form a site is stored under: the host typed by the user, trimmed and lower-cased, without a
 * scheme, path or user info ("https://WWW.Example.com/a" -> "www.example.com").
 */
public class KeyUtils {
    /**
     * Matches dot-separated labels of letters, digits, '_', '*' and '-', with an optional port of
     * one to five digits.
     */
    static final Pattern HOST = Pattern.compile("^[a-z0-9_*-]+(\\.[a-z0-9_*-]+)*(:[0-9]{1,5})?$");

    public static String normalize(String site) {
        if (site == null) {
            return "";
        }
        String s = site.trim().toLowerCase(Locale.ROOT);
        int scheme = s.indexOf("://");
        if (scheme >= 0) {
            s = s.substring(scheme + 3);
        }
        int end = s.length();
        for (char c : new char[]{'/', '?', '#'}) {
            int i = s.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        s = s.substring(0, end);
        int at = s.lastIndexOf('@');
        if (at >= 0) {
            s = s.substring(at + 1);
        }
        // Only one trailing dot is removed.
        if (s.endsWith(".")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /** True when the text names a host (after normalize): not blank, no spaces, no empty labels. */
    public static boolean isValidHost(String site) {
        return HOST.matcher(normalize(site)).matches();
    }
}
