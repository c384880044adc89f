/*
 * Gives MarkerFilter's name and level methods names for cookie modes. Each method forwards its
 * arguments unchanged, so a mode here is exactly a MarkerFilter level.
 */
package app.main.list.view.model;

import java.util.List;

import app.browser.settings.sites.model.MarkerFilter;

/** Third-party cookie list sites grouped by mode. */
public class SiteGroupMap extends MarkerFilter {
    public void addAll(List<String> names, int mode) {
        addNames(names, mode);
    }

    public boolean canSetMode(String site, int mode) {
        return canSetLevel(site, mode);
    }

    public int getMode(String site, int def) {
        return getLevel(site, def);
    }

    public List<String> getAll(int mode) {
        return getNames(mode);
    }
}
