package support.ui.kit.item;

import app.list.view.SiteRowBinder;

/** Rows of SiteItem. */
public class SiteItemBinder extends SiteRowBinder<SiteItem> {
}
