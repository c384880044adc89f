package app.settings2;

/**
 * Reads match ClearablePreferenceStore, but writes carry a 2 suffix and there is no clear(), so
 * the two interfaces are not interchangeable.
 */
public interface PreferenceStore {

    boolean contains(String aKey);

    String getString(String aKey, String aDef);

    int getInt(String aKey, int aDef);

    long getLong(String aKey, long aDef);

    boolean getBoolean(String aKey, boolean aDef);

    void putBoolean2(String aKey, boolean aDef);

    void putInt2(String aKey, int aDef);

    void putLong2(String aKey, long aDef);

    void putString2(String aKey, String aData);
}
