package lib.common.ui.item;

import java.util.List;

import kit.support.ui.item.ListDiffCallback;

/** The {@link ListDiffCallback} under the name most list screens use. */
public class ItemDiffCallback extends ListDiffCallback {

    public ItemDiffCallback(List<?> oldList, List<?> newList) {
        super(oldList, newList);
    }
}
