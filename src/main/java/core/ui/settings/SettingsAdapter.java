/*
 * Thin layer over ListAdapter: each method forwards to a base method and casts rows to
 * SettingsItem, so the list passed in must hold only SettingsItem rows.
 */
package core.ui.settings;

import android.view.View;

import java.util.List;

import lib.support.ui.list.ListAdapter;

/**
 * A {@link ListAdapter} of settings rows. A tap on a row goes to the listener with the row's item;
 * a switch row is not flipped by the adapter (see {@link SettingsItem#getValue()}). A disabled row
 * is dimmed and its taps are ignored.
 */
public class SettingsAdapter extends ListAdapter {

    public interface ItemListener {
        void onItemClick(View view, int position, SettingsItem item);
    }

    /** Same callback under the name other screens implement. */
    public interface Listener extends ItemListener {
    }

    public SettingsAdapter(List<SettingsItem> items) {
        super(items);
    }

    public void setListener(ItemListener listener) {
        // A null listener clears the base click listener; otherwise every click is cast to
        // SettingsItem before it reaches the callback.
        setOnItemClickListener(listener == null ? null
                : (view, position, item) -> listener.onItemClick(view, position, (SettingsItem) item));
    }

    @Override
    protected boolean flipsSwitchOnTap() {
        return false;
    }

    @Override
    protected boolean dimsDisabledRows() {
        return true;
    }

    public void updateItem(int position) {
        refreshItem(position);
    }

    /**
     * Works because a SettingsItem's id is its ListItem type; for an absent id it returns whatever
     * indexOfType reports.
     */
    public int indexOfId(int id) {
        return indexOfType(id);
    }

    public SettingsItem getItemAt(int position) {
        return (SettingsItem) itemAt(position);
    }
}
