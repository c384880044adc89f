/*
 * Gives the ads-list screen calls named by mode over MarkerFilter: each method passes its
 * arguments on to the matching inherited method and returns its result.
 */
package app.core.settings.detail.model;

import java.util.List;

import app.browser.settings.sites.model.MarkerFilter;

/** Ads list sites grouped by mode. */
public class Selection extends MarkerFilter {
    public void assignAll(List<String> names, int mode) {
        addNames(names, mode);
    }

    public boolean assign(String site, int mode) {
        return canSetLevel(site, mode);
    }

    public int modeOf(String site, int def) {
        return getLevel(site, def);
    }

    public List<String> namesFor(int mode) {
        return getNames(mode);
    }
}
