/*
 * Gives RowAdapter rows three constructors, for a plain row, a checked row and a row with a
 * summary, each passing its arguments unchanged to ListItem.
 */
package kit.list;

import lib.support.ui.list.ListItem;

/**
 * One row of a {@link RowAdapter}: a {@link ListItem} with the constructors the settings screens use.
 */
public class RowItem extends ListItem {

    public RowItem(int type, String title) {
        super(type, title);
    }

    public RowItem(int type, String title, boolean checked) {
        super(type, title, checked);
    }

    public RowItem(int type, String title, String summary, boolean checked) {
        super(type, title, summary, checked);
    }
}
