/*
 * Builds one list of SearchEngine entries: the built-in ones from UserAgentUtils, followed by
 * those the DAO returns for type 1.
 */
package app.core.common.util;

import android.content.Context;

import java.util.List;

import app.browser.base.util.UserAgentUtils;
import app.browser.data.search.engine.SearchEngine;
import app.browser.data.source.useragent.UserAgentDao;

/**
 * The user-agent list the user agent page shows: the built-in entries, then the user's own.
 */
public final class SearchProfiles {
    private SearchProfiles() {
    }

    public static List<SearchEngine> loadAll(Context context) {
        List<SearchEngine> list = UserAgentUtils.getBuiltIn(context);
        // Appends to the list getBuiltIn returned, which must therefore be modifiable.
        list.addAll(UserAgentDao.get(context).listByType(1));
        return list;
    }
}
