/*
 * Holds a menu row's int id, title and subtitle, all fixed at construction; the two-argument
 * constructor leaves the subtitle null.
 */
package lib.support.item;

/**
 * A plain menu row: an id the click handler dispatches on, a title and an optional subtitle.
 */
public class MenuItem {
    private final int id;
    private final String title;
    private final String subtitle;

    public MenuItem(int id, String title) {
        this(id, title, null);
    }

    public MenuItem(int id, String title, String subtitle) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
