/*
 * Shows the ad-blocking settings screen as a list of up to five rows built in onViewCreated, and
 * reacts to row clicks in onItemClick, where each row id selects one case. Dependencies arrive
 * during onAttach, so settingsStore and presenter must be set before the view is created. Toggles
 * write their new values straight into settingsStore, while rows 3 and 4 open the custom filter
 * and subscription screens. Toggling row 2 marks the screen so that onPause pushes the private
 * mode value to presenter on a background task.
 */
package app.filters;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import browser.centent.com.R;

import com.tuyafeng.support.widget.TYFActionBar;

import core.data.Store;
import core.ui.settings.SettingsAdapter;
import core.ui.settings.SettingsItem;
import lib.support.ui.util.FragmentUtils;

import app.browser.env.AppEnvironment;
import app.browser.web.adblock.AdBlockManager;
import app.settings2.BrowserSettings;
import app.settings2.FeatureFlags;
import app.settings2.ToggleFlags;
import app.settings2.ViewFlags;
import app.ui.fragment.PlaceholderFragment;
import app.script.rules.ActionBarUtils;
import app.ui.util.BackgroundTasks;
import app.script.rules.IntentUtils;
import app.script.rules.KeyboardUtils;
import app.ui.util.PlatformChecks;
import app.script.rules.ScriptRules;

import java.util.ArrayList;
import java.util.List;

public class AdblockSettingsFragment extends PlaceholderFragment
    implements SettingsAdapter.Listener {

  /**
   * Public so the injector in this package can assign it; it stays null until onAttach runs.
   */
  public Store presenter;
  public BrowserSettings settingsStore;
  public SettingsAdapter adapter;
  /**
   * Set only by a click on row 2 and never reset, so once true every later pause re-applies the
   * setting.
   */
  public boolean needsRefresh = false;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    AppEnvironment.getComponent(context).injectAdblockSettings(this);
  }

  @Override
  public void onActionBarCreated(TYFActionBar actionBar) {
    super.onActionBarCreated(actionBar);
    ActionBarUtils.setTitle(actionBar, R.string.ca);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    List<SettingsItem> items = new ArrayList<>();

    final boolean adBlockEnabled = settingsStore.getExtendedFlags().isAdBlockEnabled();
    // A disabled blocker gets a plain summary. An enabled one gets a formatted string filled with
    // two values from settingsStore, the second formatted as a date. onItemClick builds the same
    // text again when row 1 is toggled.
    final String adBlockSummary =
        !adBlockEnabled
            ? getString(R.string.f7)
            : getString(
                R.string.az,
                settingsStore.getBrightness(),
                IntentUtils.formatDate(settingsStore.getUpdatedAt()));
    // Ids 1 to 5 must match the cases in onItemClick, which dispatches on id rather than list
    // position because row 5 may be absent.
    items.add(new SettingsItem(1, getString(R.string.ca), adBlockSummary, adBlockEnabled));
    items.add(
        new SettingsItem(
            2,
            getString(R.string.g_),
            getString(R.string.ga),
            settingsStore.isPrivateMode()));
    items.add(new SettingsItem(3, getString(R.string.dx), getString(R.string.dy)));
    items.add(new SettingsItem(4, getString(R.string.hb), getString(R.string.hc)));

    final boolean enableAdblock = AdBlockManager.getInstance().getSettings().isEnabled();
    final boolean hasUserScripts = PlatformChecks.isSupportedPlatform() || KeyboardUtils.isAvailable();
    // Row 5 is listed only when the platform check or keyboard availability holds and the blocker
    // manager reports itself enabled. Even then it is greyed out unless the script rules flag
    // allows it.
    if (hasUserScripts && enableAdblock) {
      final boolean shouldBlockAds = settingsStore.getExtendedFlags()
              .isScriptRulesAllowed();
      final SettingsItem clearDataItem =
          new SettingsItem(
              5,
              getString(R.string.gn),
              getString(R.string.go),
              enableAdblock && ScriptRules.isEnabled());
      clearDataItem.setEnabled(shouldBlockAds && enableAdblock);
      items.add(clearDataItem);
    }

    adapter = new SettingsAdapter(items);
    adapter.setListener(this);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    // With no item animator, notifyItemChanged redraws a toggled row without a change animation.
    recyclerView.setItemAnimator(null);
    recyclerView.setAdapter(adapter);
  }

  @Override
  public void onPause() {
    if (needsRefresh) {
      BackgroundTasks.run(
          new Runnable() {
            @Override
            public void run() {
              applySettings();
            }
          });
    }
    super.onPause();
  }

  private void applySettings() {
    presenter.setPrivateMode(settingsStore.isPrivateMode());
  }

  @Override
  public void onItemClick(View view, int position, SettingsItem item) {
    // Cases 3 and 4 and unknown ids return early, so only the toggle rows reach the
    // notifyItemChanged call below.
    switch (item.getId()) {
      case 1:
        final FeatureFlags adBlockFlags = settingsStore.getExtendedFlags();
        // The flags object is changed and then written back with setExtendedFlags, so the new
        // value is stored.
        adBlockFlags.setAdBlockEnabled(item.getValue());
        settingsStore.setExtendedFlags(adBlockFlags);

        final ToggleFlags toggledFlags = ToggleFlags.getInstance();
        toggledFlags.setDirty(true);
        final String summary =
            item.isChecked()
                ? getString(
                    R.string.az,
                    settingsStore.getBrightness(),
                    IntentUtils.formatDate(settingsStore.getUpdatedAt()))
                : getString(R.string.f7);
        item.setSummary(summary);
        break;
      case 2:
        needsRefresh = true;
        settingsStore.setAutoSync(item.getValue());
        break;
      case 3:
        FragmentUtils.navigate(this, CustomFiltersFragment.class);
        return;
      case 4:
        FragmentUtils.navigate(this, FilterSubscriptionsFragment.class);
        return;
      case 5:
        final ViewFlags flags = settingsStore.getPageFlags();
        flags.setScriptRulesEnabled(item.getValue());
        settingsStore.setViewFlagsObject(flags);
        ScriptRules.setEnabled(flags.isScriptRulesEnabled(), false);
        break;
      default:
        return;
    }
    // refresh the changed row
    adapter.notifyItemChanged(position);
  }
}
