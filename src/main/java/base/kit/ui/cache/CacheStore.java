/*
 * Holds one process-wide, in-memory map from keys to Bundles, with an optional expiry time per key
 * measured on the elapsed-realtime clock. Entries are built with an Editor and stored on commit.
 * Expired entries are not swept but dropped lazily when get next looks them up. All map access
 * goes through synchronized methods, so editors and readers on different threads see both maps
 * change together.
 */
package base.kit.ui.cache;

import android.os.Bundle;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps small bundles of screen state in memory for a limited time, so a screen opened again soon after it closed
 * can restore its query and scroll position. Entries expire after their time to live (seconds).
 */
public final class CacheStore {
    private static final CacheStore INSTANCE = new CacheStore();

    private final Map<String, Bundle> bundles = new HashMap<>();
    /**
     * Only keys stored with a positive time to live have an entry here; a key missing from this
     * map never expires.
     */
    private final Map<String, Long> expiries = new HashMap<>();

    private CacheStore() {
    }

    public static CacheStore getInstance() {
        return INSTANCE;
    }

    public static CacheStore instance() {
        return INSTANCE;
    }

    /** Starts a new entry; {@link Editor#commit()} stores it. */
    public static Editor edit() {
        return new Editor(INSTANCE);
    }

    /** The stored bundle, or null when there is none or it expired. */
    public synchronized Bundle get(String key) {
        Long expiry = expiries.get(key);
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes. Expiry
        // is strict, so a lookup at exactly the stored time still returns the bundle.
        if (expiry != null && SystemClock.elapsedRealtime() > expiry) {
            remove(key);
            return null;
        }
        // The stored Bundle object itself is returned, with no copy.
        return bundles.get(key);
    }

    public Bundle getBundle(String key) {
        return get(key);
    }

    public synchronized void remove(String key) {
        bundles.remove(key);
        expiries.remove(key);
    }

    synchronized void put(String key, Bundle bundle, long ttlSeconds) {
        bundles.put(key, bundle);
        if (ttlSeconds > 0) {
            // For example, ttl 30 stored at elapsed time 100000 ms expires after 130000 ms.
            expiries.put(key, SystemClock.elapsedRealtime() + ttlSeconds * 1000);
        } else {
            // A zero or negative ttl clears any expiry left from an earlier put of the same key,
            // so the new entry lives until it is removed.
            expiries.remove(key);
        }
    }

    /** Builds one entry. */
    public static final class Editor {
        private final CacheStore store;
        /**
         * One Bundle per editor, filled by the put calls and handed to the store as the same
         * object on commit.
         */
        private final Bundle bundle = new Bundle();
        private String key;
        /**
         * Defaults to 0, so an editor without a ttl call stores an entry that never expires.
         */
        private long ttlSeconds;

        Editor(CacheStore store) {
            this.store = store;
        }

        public Editor key(String key) {
            this.key = key;
            return this;
        }

        /** Time to live in seconds (0 keeps it until removed). */
        public Editor ttl(long seconds) {
            this.ttlSeconds = seconds;
            return this;
        }

        public Editor expireAfter(long seconds) {
            return ttl(seconds);
        }

        public Editor lifetime(long seconds) {
            return ttl(seconds);
        }

        public Editor putString(String name, String value) {
            bundle.putString(name, value);
            return this;
        }

        public Editor put(String name, String value) {
            return putString(name, value);
        }

        public Editor putInt(String name, int value) {
            bundle.putInt(name, value);
            return this;
        }

        public Editor put(String name, int value) {
            return putInt(name, value);
        }

        public Editor putLong(String name, long value) {
            bundle.putLong(name, value);
            return this;
        }

        public Editor putBoolean(String name, boolean value) {
            bundle.putBoolean(name, value);
            return this;
        }

        public Editor put(String name, boolean value) {
            return putBoolean(name, value);
        }

        public Editor putBundle(String name, Bundle value) {
            bundle.putBundle(name, value);
            return this;
        }

        /** Stores the entry under its key (replacing an older one). */
        public void commit() {
            // Without a key nothing is stored and the call returns quietly. Committing the same
            // editor twice stores the same Bundle again and restarts its expiry.
            if (key != null) {
                store.put(key, bundle, ttlSeconds);
            }
        }

        public void apply() {
            commit();
        }

        public void save() {
            commit();
        }
    }
}
