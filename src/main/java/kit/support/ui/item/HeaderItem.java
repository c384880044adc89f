/*
 * Builds a title-only list row whose id comes from the title's hash code, so diffing treats
 * headers with equal titles as the same row.
 */
package kit.support.ui.item;

import lib.core.widget.list.BaseItem;

/** A section header row: a title only. */
public class HeaderItem extends BaseItem {

    public HeaderItem(String title) {
        // A null title gets id 0, and equal titles always share an id.
        super(title == null ? 0 : title.hashCode(), title, null);
    }

    public String getTitle() {
        return label;
    }
}
