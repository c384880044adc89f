package app.settings2;

/**
 * Reads and writes match ClearablePreferenceStore, but there is no clear(), so
 * the two interfaces are not interchangeable.
 */
public interface PreferenceStore {

    boolean contains(String aKey);

    String getString(String aKey, String aDef);

    int getInt(String aKey, int aDef);

    long getLong(String aKey, long aDef);

    boolean getBoolean(String aKey, boolean aDef);

    void putBoolean(String aKey, boolean aDef);

    void putInt(String aKey, int aDef);

    void putLong(String aKey, long aDef);

    void putString(String aKey, String aData);
}
