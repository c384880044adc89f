/*
 * Copies the five Account fields into a Bundle under fixed keys and builds a new Account from
 * them, so both directions must use the same keys.
 */
package app.core.sync.model;

import android.os.Bundle;

import h.a.webdav.model.Account;

/**
 * Carries a WebDAV {@link Account} in a Bundle (the account dialog's arguments and its fragment result).
 */
public final class AccountBundles {
    private static final String HOST = "host";
    private static final String USER = "user";
    private static final String PASSWORD = "password";
    private static final String AUTO_SYNC = "autoSync";
    private static final String REMOTE_PATH = "remotePath";

    private AccountBundles() {
    }

    /** Null for a null account. */
    public static Bundle toBundle(Account account) {
        if (account == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putString(HOST, account.getHost());
        bundle.putString(USER, account.getUser());
        bundle.putString(PASSWORD, account.getPassword());
        bundle.putBoolean(AUTO_SYNC, account.isAutoSync());
        bundle.putString(REMOTE_PATH, account.getRemotePath());
        return bundle;
    }

    /** Null when the bundle is null or holds no account. */
    public static Account fromBundle(Bundle bundle) {
        // The host key marks a bundle made by toBundle; it is present even when the host was null,
        // since putString still stores the key.
        if (bundle == null || !bundle.containsKey(HOST)) {
            return null;
        }
        // Absent keys read as null strings, and as false for auto sync.
        return new Account(bundle.getString(HOST), bundle.getString(USER), bundle.getString(PASSWORD),
                bundle.getBoolean(AUTO_SYNC), bundle.getString(REMOTE_PATH));
    }
}
