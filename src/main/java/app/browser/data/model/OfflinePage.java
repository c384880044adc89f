/*
 * Row type of the offline page store; it adds nothing to OfflineItem, so both share the same null
 * handling and file checks.
 */
package app.browser.data.model;

/** A stored row of the offline page store (the list's {@link OfflineItem}). */
public class OfflinePage extends OfflineItem {
    public OfflinePage(long id, String title, String url, String path, long time) {
        super(id, title, url, path, time);
    }
}
