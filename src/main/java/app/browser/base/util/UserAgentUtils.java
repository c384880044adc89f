/*
 * Lists the built-in user-agent choices as SearchEngine entries (id, label, user-agent string) and
 * separates built-in ids from user-added ones by a fixed id threshold.
 */
package app.browser.base.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.browser.data.search.engine.SearchEngine;

/**
 * The built-in user agents, ids 1 to 4; id 1 (the settings' default choice) is the WebView's own user agent
 * (no value). Entries the user adds are stored with ids above CUSTOM_BASE (isCustom).
 */
public final class UserAgentUtils {
    public static final int DEFAULT_ID = 1;
    public static final int CUSTOM_BASE = 1000;

    private UserAgentUtils() {
    }

    /** A new, modifiable list of the built-in user agents, default first. */
    public static List<SearchEngine> getBuiltIn(Context context) {
        // A new list is built on each call, so callers may append custom entries without changing
        // what later calls return.
        List<SearchEngine> list = new ArrayList<>();
        // The null value marks the default entry as carrying no user-agent string of its own.
        list.add(SearchEngine.create(DEFAULT_ID, "Android", null));
        list.add(SearchEngine.create(2, "Desktop", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"));
        list.add(SearchEngine.create(3, "iPhone", "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1"));
        list.add(SearchEngine.create(4, "iPad", "Mozilla/5.0 (iPad; CPU OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1"));
        return list;
    }

    /** True for entries the user added (stored with ids above CUSTOM_BASE). */
    public static boolean isCustom(int id) {
        // The test is strictly greater: id 1000 itself counts as built-in and 1001 as custom, and
        // ids 1 to 4 are never custom.
        return id > CUSTOM_BASE;
    }
}
