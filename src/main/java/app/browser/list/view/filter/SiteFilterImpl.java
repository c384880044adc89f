/*
 * Names the two SwitchFilter groups by permission: the block list is the off group and the allow
 * list is the on group. Both methods forward unchanged.
 */
package app.browser.list.view.filter;

import java.util.List;

import app.browser.settings.sites.model.SwitchFilter;

/** Camera list sites: blocked (off) and allowed (on). */
public class SiteFilterImpl extends SwitchFilter {
    public SiteFilterImpl(List<String> block, List<String> allow) {
        super(block, allow);
    }

    public boolean setAllowed(String site, boolean allow) {
        return setSite(site, allow);
    }

    public boolean isAllowed(String site, boolean def) {
        return getSiteState(site, def);
    }
}
