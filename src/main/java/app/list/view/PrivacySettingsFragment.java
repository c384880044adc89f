/*
 * Shows two toggle rows backed by the extended feature flags in BrowserSettings, and saves each
 * click straight back to storage. onViewCreated sets up a RecyclerView adapter with a ToggleItem
 * binder. buildItems then reads both flags and diffs the new rows into the adapter. A click on the
 * first row saves the flipped value and rebuilds both rows, because the second row depends on the
 * first. A click on the second row updates only that row. Both setters also raise the shared
 * ToggleFlags settings-changed marker.
 */
package app.list.view;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import browser.centent.com.R;

import com.tuyafeng.support.widget.TYFActionBar;

import lib.common.ui.adapter.FolderListAdapter;
import kit.support.ui.item.ItemBinder;
import lib.common.ui.item.ItemDiffCallback;
import support.kit.ui.item.OnItemClickListener;
import kit.support.ui.item.ToggleItem;
import kit.support.ui.item.ToggleItemBinder;

import app.script.rules.ActionBarUtils;
import app.settings2.BrowserSettings;
import app.settings2.FeatureFlags;
import app.settings2.ToggleFlags;
import app.ui.fragment.PlaceholderFragment;
import app.browser.env.AppEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrivacySettingsFragment extends PlaceholderFragment {

    public FolderListAdapter adapter;
    /**
     * Assigned in onViewCreated, so buildItems and the flag getters and setters work only once the
     * view exists.
     */
    public BrowserSettings browserSettings;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        browserSettings = AppEnvironment.getSettings();

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new FolderListAdapter(Collections.emptyList());
        ItemBinder toggleBinder = new ToggleItemBinder();
        toggleBinder.setOnClickListener((OnItemClickListener<ToggleItem>) this::onToggleClicked);
        adapter.register(ToggleItem.class, toggleBinder);
        recyclerView.setAdapter(adapter);

        buildItems();
    }

    @Override
    public void onActionBarCreated(TYFActionBar bar) {
        super.onActionBarCreated(bar);
        ActionBarUtils.setTitle(bar, getString(R.string.dm));
    }

    private void onToggleClicked(View itemView, int position, ToggleItem item) {
        int id = item.getId();
        // Row 1 is not changed in place. The new value is saved and the whole list is rebuilt from
        // storage, so its subtitle and row 2's last argument both follow the change.
        if (id == 1) {
            boolean newValue = !item.isChecked();
            setFeature(newValue);
            buildItems();
        } else if (id == 2) {
            // Row 2 is flipped in place and only its position is redrawn, since no other row
            // depends on it. The value saved is read back from the item after the flip.
            item.setChecked(!item.isChecked());
            adapter.notifyItemChanged(position);
            setSecondary(item.isChecked());
        }
    }

    public final void buildItems() {
        List<Object> items = new ArrayList<>();
        boolean enabled = isFeatureOn();
        items.add(new ToggleItem(1, getString(R.string.dm), getSubtitle(enabled), enabled));
        // The fifth argument is !enabled, so it changes whenever the first toggle does.
        items.add(new ToggleItem(2, getString(R.string.c_), null, isSecondaryOn(), !enabled));
        // The diff is taken against the adapter's old list before setItems replaces it. It is
        // dispatched afterwards, so the change notifications describe the move to the new list.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new ItemDiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        diff.dispatchUpdatesTo(adapter);
    }

    public final String getSubtitle(boolean enabled) {
        return enabled ? getString(R.string.dn) : getString(R.string.ce);
    }

    public final boolean isFeatureOn() {
        FeatureFlags settings = browserSettings.getExtendedFlags();
        return settings.isPrivacyEnabled();
    }

    public final boolean isSecondaryOn() {
        FeatureFlags settings = browserSettings.getExtendedFlags();
        // The stored flag is negative, so the row shows its inverse; setSecondary inverts it again
        // when writing.
        return !settings.isSecondaryOptionDisabled();
    }

    public final void setFeature(boolean enabled) {
        FeatureFlags settings = browserSettings.getExtendedFlags();
        settings.setPrivacyEnabled(enabled);
        // The changed FeatureFlags is passed back through setExtendedFlags to be stored.
        browserSettings.setExtendedFlags(settings);
        ToggleFlags.getInstance().setSettingsChanged(true);
    }

    public final void setSecondary(boolean enabled) {
        FeatureFlags settings = browserSettings.getExtendedFlags();
        settings.setSecondaryOptionDisabled(!enabled);
        browserSettings.setExtendedFlags(settings);
        ToggleFlags.getInstance().setSettingsChanged(true);
    }
}
