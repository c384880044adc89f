/*
 * Gives SwitchFilter location-named methods, each forwarding unchanged. The constructor passes
 * denied as the off list and allowed as the on list, so the getters return what getOffSites and
 * getOnSites hold.
 */
package app.main.settings.site.model;

import java.util.List;

import app.browser.settings.sites.model.SwitchFilter;

/** Location list sites: denied (off) and allowed (on). */
public class SiteAccessSnapshot extends SwitchFilter {
    public SiteAccessSnapshot(List<String> denied, List<String> allowed) {
        super(denied, allowed);
    }

    public boolean updateSite(String site, boolean allowed) {
        return setSite(site, allowed);
    }

    /**
     * def goes straight to getSiteState; this class adds no default of its own.
     */
    public boolean isAllowed(String site, boolean def) {
        return getSiteState(site, def);
    }

    public boolean hasSite(String site) {
        return contains(site);
    }

    public List<String> getDeniedSites() {
        return getOffSites();
    }

    public List<String> getAllowedSites() {
        return getOnSites();
    }
}
