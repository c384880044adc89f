/*
 * Handles a long-pressed row; returning true consumes the press.
 */
package app.storage.list;

import android.view.View;

public interface ItemLongClickListener<T> {

    boolean onItemLongClick(View view, int position, T item);

}
