/*
 * Gives MarkerFilter's methods names for popup policies. Every call forwards its arguments
 * unchanged, so a policy value here is a MarkerFilter level and the def of getPolicy is passed
 * straight through.
 */
package app.main.settings.site.model;

import java.util.List;

import app.browser.settings.sites.model.MarkerFilter;

/** Popup list sites grouped by policy. */
public class SitePolicies extends MarkerFilter {
    public void addSites(List<String> sites, int policy) {
        addNames(sites, policy);
    }

    public boolean canSetPolicy(String site, int policy) {
        return canSetLevel(site, policy);
    }

    public int getPolicy(String site, int def) {
        return getLevel(site, def);
    }

    public boolean hasSite(String site) {
        return contains(site);
    }

    public List<String> getSitesWithPolicy(int policy) {
        return getNames(policy);
    }
}
