/*
 * Holds one tab's mutable state; only the id is fixed, and it comes from a counter shared by every
 * TabItem.
 */
package lib.common.model.tab;

import android.graphics.Bitmap;

/**
 * One open tab: its page address, title (may be empty, then the address is shown), whether it is the current tab,
 * and its page icon (may be null).
 */
public class TabItem {
    /**
     * Counts up from 1 each time the class is loaded, so ids are unique only among tabs made in
     * one process.
     */
    private static int nextId = 1;

    private final int id;
    private String url;
    private String title;
    private boolean active;
    private Bitmap favicon;

    public TabItem(String url, String title) {
        // Taken at construction, so two tabs with the same address and title still differ by id.
        this.id = nextId++;
        this.url = url;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Bitmap getFavicon() {
        return favicon;
    }

    public void setFavicon(Bitmap favicon) {
        this.favicon = favicon;
    }
}
