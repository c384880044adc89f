/*
 * Immutable except for autoSync, and every string is non-null after construction, so the getters,
 * isEmpty and toJson can use them without null checks. toJson and fromJson form a pair around the
 * given defaults.
 */
package h.a.webdav.model;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.sync.model.SyncPayload;

/**
 * A WebDAV account: server URL (host), user name, password, whether to sync automatically and the folder on the
 * server ("/path", or "" for the server URL itself). getServer/getUsername are the same values under the settings
 * screen's names.
 */
public class Account implements SyncPayload {
    public final String host;
    public final String user;
    public final String password;
    public boolean autoSync;
    public final String remotePath;

    public Account() {
        this("", "", "", false, "");
    }

    public Account(String host, String user, String password, boolean autoSync, String remotePath) {
        // Nulls become empty strings here, which both isEmpty and the equals calls in toJson rely
        // on.
        this.host = host == null ? "" : host;
        this.user = user == null ? "" : user;
        this.password = password == null ? "" : password;
        this.autoSync = autoSync;
        this.remotePath = remotePath == null ? "" : remotePath;
    }

    public String getHost() {
        return host;
    }

    public String getServer() {
        return host;
    }

    public String getUser() {
        return user;
    }

    public String getUsername() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public boolean isAutoSync() {
        return autoSync;
    }

    public void setAutoSync(boolean autoSync) {
        this.autoSync = autoSync;
    }

    public String getRemotePath() {
        return remotePath;
    }

    /** True when no server or no user is set. */
    public boolean isEmpty() {
        // Whitespace counts as nothing: a host of "  " makes the account empty.
        return host.trim().isEmpty() || user.trim().isEmpty();
    }

    /**
     * The JSON form; host and user equal to the given defaults are left out (and put back by fromJson).
     */
    public JSONObject toJson(String defaultHost, String defaultUser) throws JSONException {
        JSONObject json = new JSONObject();
        // Leaving out a host equal to the default means fromJson fills in whatever default it is
        // given at that time, so such an account follows a changed default. A null default never
        // matches, and then the host is always written.
        if (!host.equals(defaultHost)) {
            json.put("host", host);
        }
        if (!user.equals(defaultUser)) {
            json.put("user", user);
        }
        json.put("password", password);
        json.put("autoSync", autoSync);
        json.put("remotePath", remotePath);
        return json;
    }

    /** Reads toJson's form; a missing host or user takes the given default. */
    public static Account fromJson(JSONObject json, String defaultHost, String defaultUser) {
        // A missing password or remotePath reads as "" and a missing autoSync as false; a null
        // default reaches the constructor and becomes "".
        return new Account(json.optString("host", defaultHost), json.optString("user", defaultUser),
                json.optString("password", ""), json.optBoolean("autoSync", false), json.optString("remotePath", ""));
    }
}
