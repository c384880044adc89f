/*
 * An ItemInfo subclass adding nothing: a key, a title and the row's first and last position flags
 * in its group.
 */
package lib.ui.kit.list;

import base.kit.ui.recycler.ItemInfo;

/** An {@link ItemInfo} under the offline list's name. */
public class ItemDecor extends ItemInfo {

    public ItemDecor(Object key, String title, boolean firstInGroup, boolean lastInGroup) {
        super(key, title, firstInGroup, lastInGroup);
    }
}
