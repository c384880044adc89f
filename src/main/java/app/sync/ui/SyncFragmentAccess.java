package app.sync.ui;

import app.settings2.BrowserSettings;
import h.a.webdav.sync.SyncSource;

/**
 * Static setters that assign a SyncFragment's store and settings fields from outside, overwriting
 * whatever value was there.
 */
public final class SyncFragmentAccess {
    public static void setStore(SyncFragment fragment, SyncSource source) {
        fragment.store = source;
    }

    public static void setSettings(SyncFragment fragment, BrowserSettings settings) {
        fragment.settings = settings;
    }
}
