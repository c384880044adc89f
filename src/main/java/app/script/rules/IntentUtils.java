/*
 * Static Android helpers that launch pages, bring the app forward, format URLs and dates, and wipe
 * each kind of browsing data. The clear methods are independent of one another, so a caller runs
 * whichever ones the user picked. Each clear method touches one store: the history store, the
 * search database, cache files, cookies, web storage, or the WebView form and HTTP auth tables.
 */
package app.script.rules;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;

import java.io.File;
import java.util.Date;

import lib.common.model.text.Crypto;

/**
 * Opening pages, clearing browsing data, and date texts.
 */
public final class IntentUtils {
    /** Database of the typed search queries. */
    public static final String SEARCH_HISTORY_DATABASE = "search_history.db";

    private IntentUtils() {
    }

    /** Opens the URL in this browser (or, when it cannot, in another app). */
    public static void openUrl(Context context, String url) {
        // Targeting this package first keeps the link inside the browser when it can handle the
        // URL.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage(context.getPackageName());
        // Starting an activity from a context that is not an Activity requires NEW_TASK.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Clearing the package lets any app that handles the URL take it; a second failure is
            // only logged.
            intent.setPackage(null);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
                timber.log.Timber.w(ignored);
            }
        }
    }

    /** Brings the main screen of the app to the front. */
    public static void openHomePage(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent is null when the package has no launcher activity, and then nothing
        // happens.
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /** The URL as shown to users: without scheme, "www." and trailing slash, decoded. */
    public static String displayUrl(String url) {
        if (url == null) {
            return "";
        }
        String text = Crypto.decode(url.trim());
        text = text.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "").replaceFirst("^www\\.", "");
        return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
    }

    /** Date and time, e.g. "2024-05-01 13:05". */
    public static String formatDate(long time) {
        return DateFormat.format("yyyy-MM-dd HH:mm", new Date(time)).toString();
    }

    /**
     * Gives the same date-and-time text as formatDate.
     */
    public static String formatTime(long time) {
        return formatDate(time);
    }

    // ---- clearing data ----

    /** Empties the visited pages in the store that keeps them open (suggestions and the history screen read it). */
    public static void clearHistory(Context context) {
        app.browser.env.AppEnvironment.getHistoryStore().clear();
    }

    public static void clearSearchHistory(Context context) {
        context.deleteDatabase(SEARCH_HISTORY_DATABASE);
    }

    /** Deletes the app's cache files (the WebView cache lives there too). */
    public static void clearCache(Context context) {
        // Only the cache folder's children are deleted, not the folder itself. listFiles returns
        // null when the folder cannot be listed, and then nothing is deleted.
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                PathUtils.delete(file);
            }
        }
    }

    public static void clearCookies(Context context) {
        // removeAllCookies works asynchronously with no callback here; flush writes the cookie
        // store's current state to disk.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    public static void clearWebStorage() {
        WebStorage.getInstance().deleteAllData();
    }

    public static void clearFormData(Context context) {
        WebViewDatabase.getInstance(context).clearFormData();
    }

    public static void clearPasswords(Context context) {
        WebViewDatabase.getInstance(context).clearHttpAuthUsernamePassword();
    }
}
