/*
 * An immutable value for the page menu's header row: url and title reach the list through
 * ResultItem, and the secure check looks only at the url's scheme.
 */
package app.browser.ui.sheets.menu;

import h.a.v.translate.list.ResultItem;

/**
 * The page menu's header row: the current page's address and title, and whether it can go back.
 */
public class PageItem implements ResultItem {
    private final String url;
    private final String title;
    private final boolean canGoBack;

    public PageItem(String url, String title, boolean canGoBack) {
        this.url = url;
        this.title = title;
        this.canGoBack = canGoBack;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public boolean canGoBack() {
        return canGoBack;
    }

    /** An https page. */
    @Override
    public boolean isSecure() {
        return url != null && url.regionMatches(true, 0, "https:", 0, 6);
    }
}
