/*
 * Gives SwitchFilter image-named methods: canUpdate forwards to setSite, isAllowed to getSiteState
 * with def passed through, and getFirst and getSecond return the off and on site lists.
 */
package app.main.list.view.model;

import java.util.List;

import app.browser.settings.sites.model.SwitchFilter;

/** Images list sites: first = images off, second = images on. */
public class ItemLists extends SwitchFilter {
    public ItemLists(List<String> first, List<String> second) {
        super(first, second);
    }

    public boolean canUpdate(String site, boolean allow) {
        return setSite(site, allow);
    }

    public boolean isAllowed(String site, boolean def) {
        return getSiteState(site, def);
    }

    public List<String> getFirst() {
        return getOffSites();
    }

    public List<String> getSecond() {
        return getOnSites();
    }
}
