package support.ui.kit.item;

import lib.common.ui.item.ListItem;

/** A site row: the site (title) and an optional subtitle. */
public class SiteItem extends ListItem {
    public SiteItem(int id, String title) {
        super(id, title);
    }

    public SiteItem(int id, String title, String subtitle) {
        super(id, title, subtitle);
    }
}
