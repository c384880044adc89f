/*
 * Draws TextItem rows with SiteRowBinder; the second constructor passes a tap listener on to it.
 */
package lib.support.view.item;

import app.list.view.SiteRowBinder;
import app.storage.list.ItemClickListener;

/** Rows of TextItem. */
public class TextItemBinder extends SiteRowBinder<TextItem> {
    public TextItemBinder() {
    }

    public TextItemBinder(ItemClickListener<TextItem> listener) {
        super(listener);
    }
}
