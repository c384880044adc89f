/*
 * Small static helpers: fixed-pattern stamps of the current moment, language codes worked out from
 * a Locale or from a stored code, and the built-in filter list entries, each given a local file
 * and left switched off.
 */
package app.script.rules;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import core.data.model.Subscription;

/**
 * Time stamps for file names, the user's language, and the default filter subscriptions.
 */
public final class TimestampUtils {
    private TimestampUtils() {
    }

    /** Now as "yyyyMMdd_HHmmss", for file names. */
    public static String formatNow() {
        // A new SimpleDateFormat is made on every call because instances are not thread-safe;
        // Locale.US keeps the digits ASCII, the device time zone applies, and the result is always
        // 15 characters.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    public static String now() {
        return formatNow();
    }

    /** Today as "yyyy-MM-dd". */
    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static Locale getLocale(Context context) {
        // Takes the first of the configured locales, the one with top priority.
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /** Language with the country for Chinese ("zh-CN", "zh-TW"), else the language alone ("en"). */
    public static String languageOf(Locale locale) {
        String language = locale.getLanguage();
        if ("zh".equals(language)) {
            String script = locale.getScript();
            String country = locale.getCountry();
            // Examples: zh with script Hant, or zh_HK, gives zh-TW; zh_CN or a bare zh gives
            // zh-CN.
            boolean traditional = "Hant".equals(script) || "TW".equals(country) || "HK".equals(country)
                    || "MO".equals(country);
            return traditional ? "zh-TW" : "zh-CN";
        }
        return language;
    }

    /** A language code as the translator uses it: old codes replaced, Chinese with its variant. */
    public static String normalizeLanguage(String code) {
        // Null or empty falls back to en, and the old codes in, iw and ji, which
        // Locale.getLanguage can return, become id, he and yi.
        if (code == null || code.isEmpty()) {
            return "en";
        }
        switch (code) {
            case "in":
                return "id";
            case "iw":
                return "he";
            case "ji":
                return "yi";
            case "zh":
                return "zh-CN";
            default:
                return code;
        }
    }

    /** The filter lists offered by default. */
    public static List<Subscription> loadDefaults(Context context) {
        List<Subscription> list = new ArrayList<>();
        list.add(new Subscription("https://easylist.to/easylist/easylist.txt", "EasyList"));
        list.add(new Subscription("https://easylist.to/easylist/easyprivacy.txt", "EasyPrivacy"));
        list.add(new Subscription("https://secure.fanboy.co.nz/fanboy-annoyance.txt", "Fanboy's Annoyance List"));
        // each gets its download file, and starts off, so nothing is fetched until
        // the user turns one on and updates.
        for (Subscription subscription : list) {
            // The file name is the text after the last slash, so a URL ending in /list.txt gives
            // list.txt; with no slash, lastIndexOf gives -1 and the whole URL is used.
            subscription.setPath(PathUtils.createFile(context, subscription.getUrl().substring(
                    subscription.getUrl().lastIndexOf('/') + 1)));
            subscription.setEnabled(false);
        }
        return list;
    }
}
