/*
 * Holds two lists of normalized sites, and setSite never leaves a site in both. The constructor
 * makes copies, so changes here never reach the caller's lists. The getters hand out these live
 * lists.
 */
package app.browser.settings.sites.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The sites of a list page split into two groups, off (false) and on (true), as loaded from the
 * site store. Changes made on the page are applied here too, so the page shows them without a
 * reload. Sites are kept in the KeyUtils.normalize form; a text that is not a host is refused.
 */
public class SwitchFilter {
    public final List<String> offSites;
    public final List<String> onSites;

    public SwitchFilter(List<String> off, List<String> on) {
        // A null list starts out empty; entries passed in are neither normalized nor checked here.
        this.offSites = off == null ? new ArrayList<>() : new ArrayList<>(off);
        this.onSites = on == null ? new ArrayList<>() : new ArrayList<>(on);
    }

    /**
     * Puts the site into the group of the value. False (nothing to save) when the text is not a
     * host or the site already has that value.
     */
    public boolean setSite(String site, boolean on) {
        if (!KeyUtils.isValidHost(site)) {
            return false;
        }
        String key = KeyUtils.normalize(site);
        List<String> target = on ? onSites : offSites;
        if (target.contains(key)) {
            return false;
        }
        (on ? offSites : onSites).remove(key);
        target.add(key);
        return true;
    }

    /** The value of the site, or def when it is in neither group. */
    public boolean getSiteState(String site, boolean def) {
        String key = KeyUtils.normalize(site);
        // The on group is checked first, so a site loaded into both lists reads as on.
        if (onSites.contains(key)) {
            return true;
        }
        return offSites.contains(key) ? false : def;
    }

    public boolean contains(String site) {
        String key = KeyUtils.normalize(site);
        return onSites.contains(key) || offSites.contains(key);
    }

    /** Takes the site out of its group; false when it was in none. */
    public boolean remove(String site) {
        String key = KeyUtils.normalize(site);
        // Both groups are always tried, and the result is true if either one held the site.
        boolean a = onSites.remove(key);
        boolean b = offSites.remove(key);
        return a || b;
    }

    public List<String> getOffSites() {
        return offSites;
    }

    public List<String> getOnSites() {
        return onSites;
    }
}
