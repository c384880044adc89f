/*
 * check() reads the server base from preferences, runs fetchLatest on a new daemon thread and
 * posts the result to the main thread, where compare() decides whether it is newer.
 * checkAndNotify() wraps that in a toast. The current version is sent as a query parameter. A
 * network or JSON failure reaches the callback as latest == null, never as an exception.
 */
package app.browser.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import browser.centent.com.R;
import timber.log.Timber;

/**
 * Asks the update service which version is the newest and tells whether it is newer than this one. The service's
 * address is the setting "update_server" (SharedPreferences "services"); it answers GET &lt;base&gt;version with
 * {"version": "x.y.z", "url": "..."} (see stubs/UpdateServer.java).
 */
public final class UpdateChecker {
    public static final String PREFS = "services";
    public static final String KEY_SERVER = "update_server";
    /**
     * Used whenever the setting has never been stored.
     */
    public static final String DEFAULT_SERVER = "http://localhost:8790/";
    /** The version this build reports (the one the About screen shows). */
    public static final String CURRENT_VERSION = "5.3.0";

    public interface Callback {
        /** On the main thread: latest is the service's version, or null when the service could not be asked. */
        void onResult(boolean newer, String latest);
    }

    private UpdateChecker() {
    }

    public static String getServer(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SERVER, DEFAULT_SERVER);
    }

    /**
     * apply() writes to disk in the background, but reads in this process see the new value at
     * once.
     */
    public static void setServer(Context context, String base) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_SERVER, base).apply();
    }

    /** Checks in the background and reports on the main thread. */
    public static void check(Context context, Callback callback) {
        // The base is read once, on the calling thread, so a setServer after check() has started
        // does not change this check.
        final String base = getServer(context);
        final Handler main = new Handler(Looper.getMainLooper());
        // Each check runs on its own new thread, not on the BackgroundTask pool.
        Thread thread = new Thread(() -> {
            String latest = null;
            try {
                latest = fetchLatest(base, CURRENT_VERSION);
            } catch (IOException | JSONException e) {
                Timber.w("update check failed: %s", e.getMessage());
            }
            final String result = latest;
            // newer is true only when a version arrived and is strictly greater; "5.3" against
            // "5.3.0" compares as 0 and so gives false.
            main.post(() -> callback.onResult(result != null && compare(result, CURRENT_VERSION) > 0, result));
        }, "update-check");
        thread.setDaemon(true);
        thread.start();
    }

    /** What Shell.checkForUpdate() does: check, then tell the user the outcome in a toast. */
    public static void checkAndNotify(Context context) {
        // The application context lets the toast appear even after the calling activity has
        // closed.
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        check(app, (newer, latest) -> {
            String text;
            if (latest == null) {
                text = app.getString(R.string.update_failed);
            } else if (newer) {
                text = app.getString(R.string.update_available, latest);
            } else {
                text = app.getString(R.string.update_latest);
            }
            Toast.makeText(app, text, Toast.LENGTH_LONG).show();
        });
    }

    /** Blocking: the newest version the service names. */
    public static String fetchLatest(String base, String current) throws IOException, JSONException {
        // A "/" is added when the base lacks one, so both forms give <base>/version?current=5.3.0.
        String url = (base.endsWith("/") ? base : base + "/") + "version?current="
                + URLEncoder.encode(current, "UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Only 200 is accepted here, while HttpText accepts any 2xx.
            if (conn.getResponseCode() != 200) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    buf.write(chunk, 0, n);
                }
                // org.json throws JSONException when the body is not an object or has no
                // "version".
                return new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8)).getString("version");
            }
        } finally {
            conn.disconnect();
        }
    }

    /** Compares dotted versions number by number ("5.10.0" > "5.9.1"); a missing part counts as 0. */
    public static int compare(String a, String b) {
        // Splits on a literal dot after trimming and compares up to the longer array; "5.10.0"
        // against "5.9.1" returns 1 at the second part because 10 > 9.
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // A part missing from the shorter version counts as 0, so "1.2" equals "1.2.0".
            int x = i < pa.length ? parse(pa[i]) : 0;
            int y = i < pb.length ? parse(pb[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    /**
     * Only leading digits count: "3-beta" gives 3, and "rc1" or "" give 0.
     */
    private static int parse(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }
}
