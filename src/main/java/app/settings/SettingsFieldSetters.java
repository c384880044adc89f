/*
 * Static setters that assign the data source, bookmark repository and browser settings instances
 * to fields of SettingsFragment2; each one only stores its argument.
 */
package app.settings;

import lib.toolkit.data.DataSource;

import app.data.bookmark.BookmarkRepository;
import app.settings2.BrowserSettings;

/**
 * Setter methods for field injection in SettingsFragment2.
 */
public final class SettingsFieldSetters {

    public static void setConfig(SettingsFragment2 f, DataSource ds) {
        f.dataSource = ds;
    }

    public static void setDispatcher(SettingsFragment2 f, BookmarkRepository r) {
        f.bookmarkStore = r;
    }

    public static void setCache(SettingsFragment2 f, BrowserSettings fc) {
        f.prefs = fc;
    }
}
