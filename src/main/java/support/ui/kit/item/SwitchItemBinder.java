package support.ui.kit.item;

import app.list.view.SiteRowBinder;
import app.storage.list.ItemClickListener;

/** Rows of SwitchItem (and ModeItem): title, summary and a switch showing the item's state. */
public class SwitchItemBinder extends SiteRowBinder<SwitchItem> {
    public SwitchItemBinder() {
    }

    public SwitchItemBinder(ItemClickListener<SwitchItem> listener) {
        super(listener);
    }
}
