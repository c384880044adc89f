/*
 * Font settings list with a slider and a switch, whose changes are written straight to the shared
 * BrowserSettings from AppEnvironment. The switch stores an extended feature flag. The slider
 * stores its value and raises the shared ToggleFlags changed mark.
 */
package app.settings;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import browser.centent.com.R;

import com.tuyafeng.support.widget.TYFActionBar;

import lib.common.ui.adapter.FolderListAdapter;
import app.storage.list.ItemClickListener;
import lib.common.ui.item.ItemDelegate;
import support.ui.kit.item.SwitchItemBinder;
import support.ui.kit.item.SwitchItem;

import app.storage.list.SliderDelegate;
import app.storage.list.SliderItem;
import app.ui.fragment.PlaceholderFragment;
import app.script.rules.ActionBarUtils;
import app.script.rules.KeyboardUtils;
import app.settings2.BrowserSettings;
import app.settings2.FeatureFlags;
import app.settings2.ToggleFlags;
import app.browser.env.AppEnvironment;

import java.util.ArrayList;
import java.util.List;

public class FontSettingsFragment extends PlaceholderFragment {

    public FolderListAdapter adapter;

    public BrowserSettings settingsStore;

    /**
     * Flips the item first and refreshes its row. It then copies the new state into the
     * FeatureFlags from getExtendedFlags and writes that object back with setExtendedFlags, so the
     * change is stored.
     */
    private void onSwitchToggled(
            View view, int pos, SwitchItem item) {
        item.setChecked(!item.isChecked());
        adapter.notifyItemChanged(pos);

        FeatureFlags flags = settingsStore.getExtendedFlags();
        flags.setFontOptionEnabled(item.isChecked());
        settingsStore.setExtendedFlags(flags);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both listeners use settingsStore, so it is set before the adapter and delegates are
        // created.
        settingsStore = AppEnvironment.settings();

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

        List list = new ArrayList<>();
        // The slider starts from getSortOrder() and is also given 50, 200 and 5 and the format
        // "%d%%", under which a value of 100 reads "100%".
        list.add(new SliderItem(1,
                getString(R.string.ou),
                "%d%%",
                KeyboardUtils.getLabel().toString(),
                settingsStore.getSortOrder(),
                50,
                200,
                5));

        SwitchItem extra = new SwitchItem(2,
                getString(R.string.hn),
                settingsStore.getExtendedFlags().isFontOptionEnabled());
        list.add(extra);

        adapter = new FolderListAdapter(list);

        ItemDelegate delegate = new SwitchItemBinder();
        delegate.setOnItemClickListener((ItemClickListener<SwitchItem>) this::onSwitchToggled);
        adapter.register(SwitchItem.class, delegate);

        SliderDelegate slider = new SliderDelegate();
        slider.setProgressListener(this::onSizeSelected);
        adapter.register(SliderItem.class, slider);

        recyclerView.setAdapter(adapter);
    }

    /**
     * Writes the value through setTabCount and sets the ToggleFlags singleton's changed mark, the
     * same mark that selectUa in UserAgentFragment sets.
     */
    private void onSizeSelected(int value) {
        settingsStore.setTabCount(value);

        ToggleFlags flags = ToggleFlags.getInstance();
        flags.setChanged(true);
    }

    @Override
    public void onActionBarCreated(TYFActionBar bar) {
        super.onActionBarCreated(bar);
        ActionBarUtils.setTitle(bar, R.string.ou);
    }

}
