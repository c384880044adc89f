package app.settings;

import app.settings2.BrowserSettings;

/**
 * Setter methods for field injection in FlagSelectFragment.
 */
public final class FlagSelectSetters {

    /**
     * Assigns flagStore, which S1 reads to seed the mask.
     */
    public static void setFlagStore(FlagSelectFragment f, BrowserSettings fc) {
        f.flagStore = fc;
    }
}
