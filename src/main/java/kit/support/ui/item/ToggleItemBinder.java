package kit.support.ui.item;

import app.list.view.SiteRowBinder;

/** Rows of the site settings pages (see SiteRowBinder). */
public class ToggleItemBinder extends SiteRowBinder {
}
