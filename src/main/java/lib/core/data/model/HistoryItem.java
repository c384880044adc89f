/*
 * A read-only view of one stored list row for display; nothing here changes the data.
 */
package lib.core.data.model;

/**
 * A row of a stored list shown by CacheItemDelegate: a name (may be empty; the URL is shown then), a URL, the local
 * file path, a count and a check state. Filter subscriptions are shown this way.
 */
public interface HistoryItem {

    String getName();

    String getUrl();

    String getPath();

    int getCount();

    boolean isChecked();
}
