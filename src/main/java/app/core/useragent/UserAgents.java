/*
 * Turns the saved profiles into two parallel arrays for a picker, so index i of row 0 holds the
 * value and index i of row 1 the name of the same entry, in list order.
 */
package app.core.useragent;

import android.app.Activity;

import java.util.List;

import app.browser.data.search.engine.SearchEngine;
import app.core.common.util.SearchProfiles;

/**
 * User-agent strings to pick from: row 0 holds the values (a built-in default has ""), row 1 the
 * names, in the order of the user agent list.
 */
public final class UserAgents {
    private static final UserAgents INSTANCE = new UserAgents();

    private UserAgents() {
    }

    public static UserAgents getInstance() {
        return INSTANCE;
    }

    public String[][] loadEntries(Activity activity) {
        List<SearchEngine> list = SearchProfiles.loadAll(activity);
        String[][] entries = new String[2][list.size()];
        for (int i = 0; i < list.size(); i++) {
            SearchEngine entry = list.get(i);
            // A null value is stored as "" so row 0 holds no nulls; an empty list gives two empty
            // rows.
            entries[0][i] = entry.getValue() == null ? "" : entry.getValue();
            entries[1][i] = entry.getName();
        }
        return entries;
    }
}
