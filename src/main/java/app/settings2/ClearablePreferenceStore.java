/*
 * Declares typed reads and writes by string key, each read taking a fallback value, plus clear;
 * MapPreferenceStore implements it in memory.
 */
package app.settings2;

/**
 * Generic storage model
 *
 */
public interface ClearablePreferenceStore {

    boolean contains(String aKey);

    String getString(String aKey, String aDef);

    int getInt(String aKey, int aDef);

    long getLong(String aKey, long aDef);

    boolean getBoolean(String aKey, boolean aDef);

    void putBoolean(String aKey, boolean aDef);

    void putInt(String aKey, int aDef);

    void putLong(String aKey, long aDef);

    void putString(String aKey, String aData);

    void clear();
}
