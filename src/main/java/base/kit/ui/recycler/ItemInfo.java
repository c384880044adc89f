/*
 * An immutable value for a row's place within its group: the group key, the header title and
 * whether the row opens or closes the group. A row alone in its group has both flags set, so it
 * gets a header above it and a divider below it.
 */
package base.kit.ui.recycler;

/**
 * Where a row stands in its group of a grouped list (rows with the same group key in a row): whether it opens the
 * group (a header is drawn above it, with {@link #getTitle()}) and whether it closes it (a divider is drawn below).
 */
public class ItemInfo {

    public final Object key;
    public final String title;
    public final boolean firstInGroup;
    public final boolean lastInGroup;

    public ItemInfo(Object key, String title, boolean firstInGroup, boolean lastInGroup) {
        this.key = key;
        this.title = title;
        this.firstInGroup = firstInGroup;
        this.lastInGroup = lastInGroup;
    }

    public Object getKey() {
        return key;
    }

    /** The group's header text. */
    public String getTitle() {
        return title;
    }

    public boolean isFirstInGroup() {
        return firstInGroup;
    }

    /** The row opens its group, so a header is drawn above it. */
    public boolean isHeader() {
        return firstInGroup;
    }

    public boolean isLastInGroup() {
        return lastInGroup;
    }
}
