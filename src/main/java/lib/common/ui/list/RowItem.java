package lib.common.ui.list;

import lib.core.widget.list.BaseItem;

/** A tappable settings row: id, title and optional summary; a disabled row is greyed out. */
public class RowItem extends BaseItem {
    public RowItem(int id, String title, String summary, boolean disabled) {
        super(id, title, summary);
        this.disabled = disabled;
    }

    public String getTitle() {
        return label;
    }

    public String getSummary() {
        return pattern;
    }
}
