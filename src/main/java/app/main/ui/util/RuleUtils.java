/*
 * Goes through every domain in the site store and removes the location answer from those that have
 * one. The activity is only checked for null.
 */
package app.main.ui.util;

import android.app.Activity;

import app.browser.data.site.SiteEditor;
import app.browser.data.site.SiteRecord;
import app.browser.data.site.store.SiteStore;
import app.browser.env.AppEnvironment;

/**
 * Per-site location rules: when the location permission is refused, the sites' own location answers
 * are dropped from the site store (a site left with no rule is removed), so no site keeps an
 * "allowed" it can no longer get.
 */
public final class RuleUtils {
    private RuleUtils() {
    }

    public static void clearRules(Activity activity) {
        if (activity == null) {
            return;
        }
        SiteStore store = AppEnvironment.getSiteStore();
        for (String site : store.getDomains()) {
            SiteRecord record = store.get(site);
            // Sites with no record or no location answer are left exactly as they are.
            if (record == null || !record.hasLocationSetting()) {
                continue;
            }
            SiteEditor editor = store.edit(site);
            editor.clearLocation();
            // A site whose only rule was location is removed rather than kept as an empty entry;
            // otherwise the edited rules are written back.
            if (editor.isEmpty()) {
                store.remove(site);
            } else {
                store.put(site, editor);
            }
        }
    }
}
