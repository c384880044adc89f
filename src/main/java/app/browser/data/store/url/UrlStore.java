/*
 * Presents the per-site settings store as a plain list of URLs for the URL list screen, passing
 * reads and removals straight through to the shared SiteStore it is given.
 */
package app.browser.data.store.url;

import java.util.List;

import app.browser.data.site.store.SiteStore;

/**
 * The list of sites that have their own settings: the hosts stored in the per-site store, which the site detail
 * screen writes. Removing a URL removes that site's settings.
 */
public class UrlStore {
    private final SiteStore siteStore;

    public UrlStore(SiteStore siteStore) {
        this.siteStore = siteStore;
    }

    /** Every host with settings, sorted. */
    public List<String> getUrls() {
        return siteStore.getDomains();
    }

    public void remove(String url) {
        siteStore.remove(url);
    }
}
