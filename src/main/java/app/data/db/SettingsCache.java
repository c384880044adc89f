/*
 * Process-wide map from an integer id to an object already read; callers read with get, fill with
 * put and drop an entry with remove after changing its row.
 */
package app.data.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entries read from the database kept in memory by id; an edit removes the id so the next read sees the new row.
 */
public final class SettingsCache {
    private static final SettingsCache INSTANCE = new SettingsCache();

    private final Map<Integer, Object> entries = new ConcurrentHashMap<>();

    private SettingsCache() {
    }

    public static SettingsCache getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(int id) {
        return (T) entries.get(id);
    }

    public void put(int id, Object value) {
        // Nulls are never stored, so a null from get always means nothing is cached for that id.
        if (value != null) {
            entries.put(id, value);
        }
    }

    public void remove(int id) {
        entries.remove(id);
    }
}
