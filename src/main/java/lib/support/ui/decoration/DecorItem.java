/*
 * Passes a key, a title and the first-in-group and last-in-group flags unchanged to ItemDecor.
 */
package lib.support.ui.decoration;

import lib.ui.kit.list.ItemDecor;

/** An {@link ItemDecor} under the file browser's name. */
public class DecorItem extends ItemDecor {

    public DecorItem(Object key, String title, boolean firstInGroup, boolean lastInGroup) {
        super(key, title, firstInGroup, lastInGroup);
    }
}
