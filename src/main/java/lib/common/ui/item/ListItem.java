package lib.common.ui.item;

import lib.core.widget.list.BaseItem;

/** A tappable row with a title and an optional subtitle. The id doubles as the row type. */
public class ListItem extends BaseItem {

    public ListItem(int id, String title) {
        super(id, title, null);
    }

    public ListItem(int id, String title, String subtitle) {
        super(id, title, subtitle);
    }

    public String getTitle() {
        return label;
    }

    public String getName() {
        return label;
    }

    public int getType() {
        return id;
    }

    public String getSubtitle() {
        return pattern;
    }

    public void setSubtitle(String subtitle) {
        this.pattern = subtitle;
    }

    public void setTitle(String title) {
        this.label = title;
    }
}
