/*
 * Contract for per-site rules keyed by host. Read methods return either an editable working copy
 * or the stored record, write methods replace or remove a host's rules, and list methods return
 * the stored hosts. Several methods duplicate others under different names, so any change in
 * behavior must be made to every name of the same operation.
 */
package app.browser.data.site.store;

import java.util.List;

import app.browser.data.site.SiteEntry;
import app.browser.data.site.SiteRecord;

/**
 * Per-site rules keyed by host, as the site list pages use them. Two sets of names are used by the
 * callers for the same operations; SiteStore implements them all on one table.
 */
public interface SiteRepository {
    /** The stored rules of a site as a working copy, or a new empty one. */
    SiteEntry getEntry(String site);

    void save(String site, SiteEntry entry);

    void delete(String site);

    /** Every stored site, sorted. */
    List<String> getSiteNames();

    /** The stored rules of a site, or null. */
    SiteRecord getRecord(String site);

    SiteEntry editEntry(String site);

    void saveEntry(String site, SiteEntry entry);

    void deleteSite(String site);

    List<String> allSites();

    SiteRecord findSite(String site);

    SiteEntry getOrCreate(String site);

    List<String> getSites();
}
