/*
 * Keeps preferences in an in-memory map from key to boxed value, with nothing written to disk. A
 * read returns the stored value only if its boxed type matches the getter, and otherwise the
 * fallback. Null strings are kept as the NullValue marker so they read back as null instead of the
 * fallback. Every keyed method ignores null or empty keys.
 */
package app.settings2;

public class MapPreferenceStore implements ClearablePreferenceStore {

    /**
     * Initial capacity 32; values are the Boolean, Integer, Long, String or NullValue objects put
     * by the typed puts.
     */
    public final androidx.collection.SimpleArrayMap<String, Object> map = new androidx.collection.SimpleArrayMap<>(32);

    @Override
    public boolean contains(final String aKey) {
        if (aKey == null || aKey.isEmpty()) {
            return false;
        }
        // A key holding the NullValue marker counts as present, so after putString(k, null) this
        // returns true.
        return map.get(aKey) != null;
    }

    @Override
    public String getString(final String aKey, final String aDef) {
        if (aKey == null || aKey.isEmpty()) {
            return aDef;
        }

        final Object inMap = map.get(aKey);
        if (inMap instanceof String) {
            return (String) inMap;
        } else if (inMap instanceof NullValue) {
            return null;
        }
        return aDef;
    }

    @Override
    public int getInt(final String aKey, final int aDef) {
        if (aKey == null || aKey.isEmpty()) {
            return aDef;
        }

        final Object inMap = map.get(aKey);
        // Matches only a boxed Integer: after putLong("n", 5L), getInt("n", 0) returns 0, not 5.
        if (inMap instanceof Integer) {
            return (Integer) inMap;
        }
        return aDef;
    }

    @Override
    public long getLong(final String aKey, final long aDef) {
        if (aKey == null || aKey.isEmpty()) {
            return aDef;
        }

        final Object inMap = map.get(aKey);
        if (inMap instanceof Long) {
            return (Long) inMap;
        }
        return aDef;
    }

    @Override
    public boolean getBoolean(final String aKey, final boolean aDef) {
        if (aKey == null || aKey.isEmpty()) {
            return aDef;
        }

        final Object inMap = map.get(aKey);
        if (inMap instanceof Boolean) {
            return (Boolean) inMap;
        }
        return aDef;
    }

    @Override
    public void putBoolean(final String aKey, final boolean aDef) {
        if (aKey == null || aKey.isEmpty()) {
            return;
        }
        map.put(aKey, aDef);
    }

    @Override
    public void putInt(final String aKey, final int aDef) {
        if (aKey == null || aKey.isEmpty()) {
            return;
        }
        map.put(aKey, aDef);
    }

    @Override
    public void putLong(final String aKey, final long aDef) {
        if (aKey == null || aKey.isEmpty()) {
            return;
        }
        map.put(aKey, aDef);
    }

    @Override
    public void putString(final String aKey, final String aData) {
        if (aKey == null || aKey.isEmpty()) {
            return;
        }

        if (aData == null) {
            map.put(aKey, NullValue.INSTANCE);
        } else {
            map.put(aKey, aData);
        }
    }

    @Override
    public void clear() {
        map.clear();
    }
}
