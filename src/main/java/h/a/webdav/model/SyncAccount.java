/*
 * Pairs the selection bits with a payload that is usually an Account. autoSync calls and the
 * account's JSON reach the payload only when it is one, and fromJson always rebuilds an Account.
 */
package h.a.webdav.model;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.sync.model.SyncPayload;

/**
 * The stored sync account: an id, a format version, the chosen data types (bits 0x10 bookmarks, 0x40 home
 * shortcuts, 0x20 history; getFlags, getSyncTypes and getSupportedTypes all read them) and the server account.
 */
public class SyncAccount {
    public final String id;
    public final int version;
    public int types;
    public final SyncPayload payload;

    public SyncAccount(String id, int version, int types, SyncPayload payload) {
        this.id = id;
        this.version = version;
        this.types = types;
        this.payload = payload;
    }

    /** A copy; the server account object is shared. */
    public SyncAccount(SyncAccount other) {
        // Shallow: setAutoSync on the copy also changes the original's Account, while types are
        // copied by value.
        this(other.id, other.version, other.types, other.payload);
    }

    public String getId() {
        return id;
    }

    public SyncPayload getPayload() {
        return payload;
    }

    public Object getConfig() {
        // Returns the payload itself, not a separate config object.
        return payload;
    }

    public int getFlags() {
        return types;
    }

    public int getSyncTypes() {
        return types;
    }

    public int getSupportedTypes() {
        return types;
    }

    public void setSyncTypes(int types) {
        this.types = types;
    }

    public boolean isAutoSync() {
        // False for any payload that is not an Account.
        return payload instanceof Account && ((Account) payload).isAutoSync();
    }

    public void setAutoSync(boolean autoSync) {
        if (payload instanceof Account) {
            ((Account) payload).setAutoSync(autoSync);
        }
    }

    public JSONObject toJson(String defaultHost, String defaultUser) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("version", version);
            json.put("types", types);
            if (payload instanceof Account) {
                json.put("account", ((Account) payload).toJson(defaultHost, defaultUser));
            }
        } catch (JSONException e) {
            // Wrapped as unchecked so callers need not catch JSONException.
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * A missing id throws JSONException; version defaults to 1, types to 0, and a missing account
     * to an empty Account, which isEmpty reports as unset.
     */
    public static SyncAccount fromJson(JSONObject json, String defaultHost, String defaultUser) throws JSONException {
        JSONObject account = json.optJSONObject("account");
        return new SyncAccount(json.getString("id"), json.optInt("version", 1), json.optInt("types", 0),
                account == null ? new Account() : Account.fromJson(account, defaultHost, defaultUser));
    }
}
