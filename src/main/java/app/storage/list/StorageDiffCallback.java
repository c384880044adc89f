/*
 * Sets the diff rules for storage rows. Items of different classes never match, and HistoryItem
 * entries are never treated as the same item. HistoryItem contents are compared by URL alone, and
 * every other type falls back to the parent's rules.
 */
package app.storage.list;

import lib.common.lang.ObjectUtils;
import lib.core.data.model.HistoryItem;
import kit.support.ui.item.ListDiffCallback;

import java.util.List;

public class StorageDiffCallback extends ListDiffCallback {

    public StorageDiffCallback(List<?> oldList, List<?> newList) {
        super(oldList, newList);
    }

    @Override
    public boolean areItemsTheSame(int i, int i2) {
        Object o = oldList.get(i);
        Object o2 = newList.get(i2);

        // The classes must match exactly, so a subclass and its parent never match, and a null
        // entry would throw here.
        if(o.getClass() != o2.getClass()) {
            return false;
        } else if(o instanceof HistoryItem){
            return false;
        } else{
            return super.areItemsTheSame(i, i2);
        }
    }

    @Override
    public boolean areContentsTheSame(int i, int i2) {
        Object o = oldList.get(i);
        Object o2 = newList.get(i2);

        if(o.getClass() != o2.getClass()) {
            return false;
        } else if(o instanceof HistoryItem){
            return ObjectUtils.isEqual(((HistoryItem) o).getUrl(), ((HistoryItem) o2).getUrl());
        } else{
            return super.areContentsTheSame(i, i2);
        }
    }

}
