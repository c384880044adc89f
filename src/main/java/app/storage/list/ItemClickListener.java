/*
 * Receives a tapped row's view, its adapter position and the bound item.
 */
package app.storage.list;

import android.view.View;

public interface ItemClickListener<T> {

    void onItemClick(View view, int position, T download);

}
