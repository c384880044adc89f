/*
 * Maps the PreferenceStore reads and writes onto an Android SharedPreferences file named by path.
 * As in MapPreferenceStore, a null or empty key makes contains false, makes getters return the
 * fallback and makes writes do nothing. Each write is a one-value edit saved with apply.
 */
package app.settings2;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsStore implements PreferenceStore {

    public final SharedPreferences prefs;

    public SharedPrefsStore(Context context, String path) {
        // Using the application context keeps no reference to the Context passed in, and
        // MODE_PRIVATE limits the file to this app.
        prefs = context.getApplicationContext().getSharedPreferences(path, Context.MODE_PRIVATE);
    }

    @Override
    public boolean contains(final String aKey) {
        if (aKey == null || aKey.isEmpty()) {
            return false;
        }
        return prefs.contains(aKey);
    }

    @Override
    public String getString(final String aKey, final String aDef) {
        if (aKey == null || aKey.isEmpty()) {
            return aDef;
        }
        return prefs.getString(aKey, aDef);
    }

    @Override
    public int getInt(final String aKey, final int aDef) {
        if (aKey == null || aKey.isEmpty()) {
            return aDef;
        }
        // SharedPreferences throws ClassCastException when the key holds another type, where
        // MapPreferenceStore returns the fallback.
        return prefs.getInt(aKey, aDef);
    }

    @Override
    public long getLong(final String aKey, final long aDef) {
        if (aKey == null || aKey.isEmpty()) {
            return aDef;
        }
        return prefs.getLong(aKey, aDef);
    }

    @Override
    public boolean getBoolean(final String aKey, final boolean aDef) {
        if (aKey == null || aKey.isEmpty()) {
            return aDef;
        }
        return prefs.getBoolean(aKey, aDef);
    }

    @Override
    public void putBoolean(final String aKey, final boolean aDef) {
        if (aKey == null || aKey.isEmpty()) {
            return;
        }
        // apply updates the in-memory values at once and writes to disk in the background,
        // reporting no failure.
        prefs.edit().putBoolean(aKey, aDef).apply();
    }

    @Override
    public void putInt(final String aKey, final int aDef) {
        if (aKey == null || aKey.isEmpty()) {
            return;
        }
        prefs.edit().putInt(aKey, aDef).apply();
    }

    @Override
    public void putLong(final String aKey, final long aDef) {
        if (aKey == null || aKey.isEmpty()) {
            return;
        }
        prefs.edit().putLong(aKey, aDef).apply();
    }

    @Override
    public void putString(final String aKey, final String aData) {
        if (aKey == null || aKey.isEmpty()) {
            return;
        }

        // A null aData removes the key, so contains turns false, unlike MapPreferenceStore, which
        // keeps a null marker.
        prefs.edit().putString(aKey, aData).apply();
    }
}
