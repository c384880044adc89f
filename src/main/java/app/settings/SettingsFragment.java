/*
 * Builds a settings list of toggles and choices and writes each change straight back to the shared
 * BrowserSettings. Most toggles update the FeatureFlags object obtained once at construction, save
 * it whole through saveFeatureFlags and mark ToggleFlags as needing a refresh; the global toggle
 * is stored directly in BrowserSettings instead. The mode choice converts between dialog positions
 * and stored values with a fixed table and mapOptionToIndex. Which rows exist depends on the
 * platform version, and every tap ends by redrawing the tapped row.
 */
package app.settings;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.tuyafeng.support.widget.TYFActionBar;

import browser.centent.com.R;

import lib.support.ui.dialog.AlertDialogBuilder;
import lib.support.ui.list.ListAdapter;
import lib.support.ui.list.ListItem;
import lib.support.ui.util.ArrayUtils;
import lib.support.ui.util.FragmentUtils;
import lib.support.ui.util.ToastUtils;

import app.ui.fragment.PlaceholderFragment;
import app.script.rules.ActionBarUtils;
import app.settings2.BrowserSettings;
import app.settings2.FeatureFlags;
import app.settings2.ToggleFlags;
import app.browser.env.AppEnvironment;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends PlaceholderFragment implements ListAdapter.ItemClickListener {
    /**
     * Both fields are read when the fragment is constructed; preferences is changed in place and
     * must be saved back after each change.
     */
    public final BrowserSettings appSettings = AppEnvironment.getSettings();
    public final FeatureFlags preferences = appSettings.getFeatureFlags();
    public ListAdapter adapter;

    /**
     * which is the chosen position, 0 to 2, mapped to stored modes 1, 2 and 3. The summary is then
     * recomputed from the saved mode, so position 2 saves mode 3, and mapOptionToIndex turns that
     * back into 2 to pick the summary from array a.
     */
    private void onOptionSelected(ListItem optionItem, int position, AdapterView<?> adapterView, View view, int which, long id) {
        this.preferences.setMode(new int[]{1, 2, 3}[which]);
        this.appSettings.saveFeatureFlags(this.preferences);
        ToggleFlags.getInstance().setNeedsRefresh(true);
        optionItem.setSummary(ArrayUtils.getItem(requireContext(), R.array.a, mapOptionToIndex(this.preferences.getMode())));
        this.adapter.refreshItem(position);
    }

    /**
     * Positive action of the explanation dialog from showEnableDialog; it opens the same page as
     * the direct path.
     */
    private void openSubPage(View view, AlertDialogBuilder.DialogResult result) {
        FragmentUtils.startFragment(SettingsFragment.this, FlagSelectFragment.class);
    }

    /**
     * Uses item.isChecked() as the new value of each toggle. The link toggle saves without marking
     * ToggleFlags, the global toggle is written to BrowserSettings rather than FeatureFlags, and
     * the fullscreen toggle also shows an info dialog when the item is selected. Every branch ends
     * by redrawing the row at this position.
     */
    @Override
    public void onItemClick(View itemView, int position, final ListItem item) {
        int type = item.getType();
        if (type == 6) {
            this.preferences.setPageOptionEnabled(item.isChecked());
            this.appSettings.saveFeatureFlags(this.preferences);
            ToggleFlags.getInstance().setNeedsRefresh(true);
        } else if (type == 0) {
            this.appSettings.setGlobalOptionEnabled(item.isChecked());
        } else if (type == 2) {
            this.preferences.setLinkOptionEnabled(item.isChecked());
            this.appSettings.saveFeatureFlags(this.preferences);
        } else if (type == 3) {
            this.preferences.setScriptOptionEnabled(item.isChecked());
            this.appSettings.saveFeatureFlags(this.preferences);
            ToggleFlags.getInstance().setNeedsRefresh(true);
        } else if (type == 4) {
            this.preferences.setLayoutOptionEnabled(item.isChecked());
            this.appSettings.saveFeatureFlags(this.preferences);
            ToggleFlags.getInstance().setNeedsRefresh(true);
        } else if (type == 5) {
            this.preferences.setFullscreenOptionEnabled(item.isChecked());
            this.appSettings.saveFeatureFlags(this.preferences);
            ToggleFlags.getInstance().setNeedsRefresh(true);
            if (item.isSelected()) {
                ToastUtils.showInfoDialog(requireContext(), R.string.uc, R.string.ud);
            }
        } else if (type == 7) {
            // The dialog preselects the position of the stored mode; the change is saved by the
            // selection, not by this click.
            AlertDialogBuilder
                    .create(requireContext())
                    .setTitle(R.string.bs)
                    .setSingleChoiceItems(R.array.a, mapOptionToIndex(this.preferences.getMode()), (adapterView, view, which, id) ->
                        SettingsFragment.this.onOptionSelected(item, position, adapterView, view, which, id))
                    .show();
        } else if (type == 8) {
            this.preferences.setMediaOptionEnabled(item.isChecked());
            this.appSettings.saveFeatureFlags(this.preferences);
            ToggleFlags.getInstance().setNeedsRefresh(true);
        } else if (type == 9) {
            this.preferences.setSystemOptionEnabled(item.isChecked());
            this.appSettings.saveFeatureFlags(this.preferences);
            ToggleFlags.getInstance().setNeedsRefresh(true);
        } else if (type == 10) {
            showEnableDialog();
        }
        this.adapter.refreshItem(position);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Rows of types 6, 0 and 4 are always present, type 5 only from KitKat, type 9 only from
        // O, and type 10 comes last. Positions therefore differ between platforms, so onItemClick
        // dispatches on type rather than position.
        List<ListItem> items = new ArrayList<>();
        items.add(new ListItem(6, getString(R.string.nf), getString(R.string.ng), this.preferences.isPageOptionEnabled()));
        items.add(new ListItem(0, getString(R.string.ok), this.appSettings.isGlobalOptionEnabled()));
        items.add(new ListItem(4, getString(R.string.mu), this.preferences.isLayoutOptionEnabled()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            items.add(new ListItem(5, getString(R.string.uc), this.preferences.isFullscreenOptionEnabled()));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            items.add(new ListItem(9, getString(R.string.se), getString(R.string.sf), this.preferences.isSystemOptionEnabled()));
        }
        // Action row with no checked state; onItemClick opens the flag page for it through
        // showEnableDialog.
        items.add(new ListItem(10, getString(R.string.sm), getString(R.string.so)));
        this.adapter = new ListAdapter(items);
        this.adapter.setOnItemClickListener(this);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        this.recyclerView.setItemAnimator(null);
        this.recyclerView.setAdapter(this.adapter);
    }

    @Override
    public void onActionBarCreated(TYFActionBar actionBar) {
        ActionBarUtils.setTitle(actionBar, R.string.ob);
    }

    /**
     * Inverse of the table in onOptionSelected: mode 2 gives 1, mode 3 gives 2, and mode 1 or any
     * other value gives 0.
     */
    public final int mapOptionToIndex(int flag) {
        if (flag != 2) {
            return flag != 3 ? 0 : 2;
        }
        return 1;
    }

    /**
     * With at least one flag stored, opens FlagSelectFragment directly. With none, it first shows
     * a cancellable explanatory dialog with an unchecked checkbox, and its OK button opens the
     * page.
     */
    public final void showEnableDialog() {
        if (this.appSettings.getFlagCount() != 0) {
            FragmentUtils.startFragment(SettingsFragment.this, FlagSelectFragment.class);
        } else {
            AlertDialogBuilder
                    .create(requireContext())
                    .setTitle(R.string.sm)
                    .setMessage(R.string.k8)
                    .addCheckBox(R.string.sn, false)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, (view, result) ->
                        SettingsFragment.this.openSubPage(view, result))
                    .setCancelButton(android.R.string.cancel, null)
                    .show();
        }
    }
}
