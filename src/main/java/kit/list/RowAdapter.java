/*
 * Adapts ListAdapter to RowItem rows, so settings screens get typed rows from itemAt and from the
 * RowListener callback, which is wrapped into the base class's click listener.
 */
package kit.list;

import android.view.View;

import java.util.List;

import lib.support.ui.list.ListAdapter;

/**
 * The {@link ListAdapter} under the name the settings screens use: a tap on a switch row flips its
 * checked state first, then the {@link RowListener} gets the row with its new state.
 */
public class RowAdapter extends ListAdapter {

    public interface RowListener {
        void onRowAction(View view, int position, RowItem row);
    }

    public RowAdapter(List<RowItem> items) {
        super(items);
    }

    public void setRowListener(RowListener listener) {
        // A null listener clears the base click listener; otherwise the row is cast to RowItem, so
        // every item must be one.
        setOnItemClickListener(listener == null ? null
                : (view, position, row) -> listener.onRowAction(view, position, (RowItem) row));
    }

    @Override
    public RowItem itemAt(int position) {
        return (RowItem) super.itemAt(position);
    }
}
