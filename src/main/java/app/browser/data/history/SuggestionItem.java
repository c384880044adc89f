/*
 * Immutable row for the suggestion list. The type codes are distinct powers of two, and
 * HistoryController uses 4, 2 and 1 for tabs, bookmarks and history.
 */
package app.browser.data.history;

/**
 * One row of the address bar's suggestions. Types: 1 history, 2 bookmark, 4 open tab (then getTabId names it),
 * 8 the clipboard's text.
 */
public class SuggestionItem {
    private final int type;
    private final String title;
    private final String url;
    /**
     * 0 for rows that are not open tabs.
     */
    private final int tabId;

    public SuggestionItem(int type, String title, String url, int tabId) {
        this.type = type;
        this.title = title;
        this.url = url;
        this.tabId = tabId;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /** The second line: the address. */
    public String getDescription() {
        return url;
    }

    public String getUrl() {
        return url;
    }

    public int getTabId() {
        return tabId;
    }
}
