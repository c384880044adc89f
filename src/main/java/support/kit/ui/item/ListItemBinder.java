package support.kit.ui.item;

import app.list.view.SiteRowBinder;
import lib.common.ui.item.ListItem;

/** Rows of ListItem: title and subtitle. */
public class ListItemBinder extends SiteRowBinder<ListItem> {
}
