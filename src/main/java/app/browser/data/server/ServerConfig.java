/*
 * Builds the account server's endpoint addresses from one base address held in the "services"
 * SharedPreferences. Lookup tries the per-index key, then the shared key, then DEFAULT_SERVER;
 * every getter then appends a fixed path to the normalized base.
 */
package app.browser.data.server;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The addresses of one account (bookmark sync) server. The base address comes from the setting
 * "account_server_&lt;index&gt;" (falling back to "account_server") in the "services" preferences, so tests and users
 * point it at a server of their choice; the login and download addresses end ready for "name=...&amp;psw=...".
 */
public class ServerConfig {
    public static final String PREFS = "services";
    public static final String KEY_SERVER = "account_server";
    public static final String DEFAULT_SERVER = "http://localhost:8791/";

    private final String base;

    public ServerConfig(String base) {
        this.base = base.endsWith("/") ? base : base + "/";
    }

    /** The config of the server chosen at the given index of the server list (R.array.b). */
    public static ServerConfig forIndex(Context context, int index) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String fallback = prefs.getString(KEY_SERVER, DEFAULT_SERVER);
        // For index 2 this reads "account_server_2"; if that is absent it uses "account_server",
        // and if that is absent too it uses DEFAULT_SERVER.
        return new ServerConfig(prefs.getString(KEY_SERVER + "_" + index, fallback));
    }

    /** The config of the server chosen at the given index, read from the app's settings. */
    public static ServerConfig forIndex(int index) {
        return forIndex(app.browser.env.AppEnvironment.getInstance().getContext(), index);
    }

    /** Points every server index without its own setting at the given base address. */
    public static void setServer(Context context, String base) {
        // Only the shared key is written, so per-index keys already set keep taking precedence.
        // apply updates memory at once and writes to disk in the background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_SERVER, base).apply();
    }

    public String getBaseUrl() {
        return base;
    }

    public String getLoginUrl() {
        return base + "login?";
    }

    public String getDownloadUrl() {
        return base + "download?";
    }

    public String getUploadUrl() {
        return base + "upload";
    }

    public String getTermsUrl() {
        return base + "terms.html";
    }

    public String getPrivacyUrl() {
        return base + "privacy.html";
    }
}
