package app.browser.web.adblock;

import app.browser.env.AppEnvironment;

/**
 * The ad-block engine's entry point. Its settings read the same ad-block flag the ad-block screen
 * writes (FeatureFlags), so both agree.
 */
public final class AdBlockManager {
    private static final AdBlockManager INSTANCE = new AdBlockManager();
    private final Settings settings = new Settings();

    private AdBlockManager() {
    }

    public static AdBlockManager getInstance() {
        return INSTANCE;
    }

    public Settings getSettings() {
        return settings;
    }

    public static final class Settings {
        /** Whether ad blocking is on. */
        public boolean isEnabled() {
            return AppEnvironment.getInstance() != null
                    && AppEnvironment.getSettings().getExtendedFlags().isAdBlockEnabled();
        }
    }

    /**
     * Whether the user allowed ads on this page's site (its site record's ads mode is "allow").
     */
    public boolean isWhitelisted(String url) {
        String host = lib.common.model.text.Crypto.getHost(url);
        if (host == null || host.isEmpty() || AppEnvironment.getInstance() == null) {
            return false;
        }
        app.browser.data.site.SiteRecord record = AppEnvironment.getSiteRecords().find(host);
        return record != null && record.isEnabled() && record.getAdsMode() == app.browser.data.site.SiteRecord.ALLOW;
    }

    /** The same as isWhitelisted: ad blocking leaves this page alone. */
    public boolean isExcluded(String url) {
        return isWhitelisted(url);
    }

    /** Whether ads can be blocked on this page: ad blocking is on and the site is not excepted. */
    public boolean canBlock(String url) {
        return settings.isEnabled() && !isWhitelisted(url);
    }
}
