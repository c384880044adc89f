/*
 * Shows a single switch row for the location flag kept in the browser settings' extended flags.
 * Turning it on without the fine location permission launches the system permission request
 * instead of flipping the row. The result callback then sets the row to the outcome, saves it and
 * calls RuleUtils.clearRules on denial. Turning it off, or on while the permission is held, flips
 * and saves the row directly. The list is built once and later updated in place with
 * notifyItemChanged.
 */
package app.list.view;

import android.Manifest;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import browser.centent.com.R;

import com.tuyafeng.support.widget.TYFActionBar;

import lib.common.ui.adapter.FolderListAdapter;
import kit.support.ui.item.ItemBinder;
import support.kit.ui.item.OnItemClickListener;
import support.ui.kit.item.SwitchItem;
import support.ui.kit.item.SwitchItemBinder;
import app.browser.base.util.PermissionUtils;

import app.ui.fragment.PlaceholderFragment;
import app.script.rules.ActionBarUtils;
import app.main.ui.util.RuleUtils;
import app.settings2.BrowserSettings;
import app.settings2.FeatureFlags;
import app.browser.env.AppEnvironment;
import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

public class PermissionSwitchFragment extends PlaceholderFragment
{
    /**
     * Assigned in onViewCreated before isEnabled first reads it there.
     */
    public BrowserSettings appSettings;
    
    public FolderListAdapter adapter;
    /**
     * Registered while the fragment is constructed, because the Activity Result API requires
     * registration before the fragment starts.
     */
    public final ActivityResultLauncher<String> permissionRequester = registerForActivityResult(
        new ActivityResultContracts.RequestPermission(),
        result -> onPermissionResult(result)
    );
    
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        appSettings = AppEnvironment.getBrowserSettings();
        
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        
        List<Object> list = new ArrayList<>();
        boolean enable = isEnabled();
        list.add(new SwitchItem(1, getString(R.string.jp), labelFor(enable), enable));
        adapter = new FolderListAdapter(list);
        
        ItemBinder<SwitchItem> binder = new SwitchItemBinder();
        binder.setClickListener((OnItemClickListener<SwitchItem>)
            (view1, position, item) -> onToggleClick(view1, position, item));
        adapter.register(SwitchItem.class, binder);
        
        recyclerView.setAdapter(adapter);
    }
    
    
    @Override
    public void onActionBarCreated(TYFActionBar actionBar)
    {
        super.onActionBarCreated(actionBar);
        ActionBarUtils.setTitle(actionBar, getString(R.string.jp));
    }
    
    private void onPermissionResult(Boolean allowed)
    {
        final boolean granted = allowed;
        // Row 0 is the only row, the switch built in onViewCreated; a result that arrives with no
        // adapter or rows changes nothing.
        if (adapter != null && !adapter.getItems().isEmpty())
        {
            SwitchItem toggle = (SwitchItem) adapter.getItems().get(0);
            toggle.setChecked(granted);
            toggle.setSubtitle(labelFor(toggle.isChecked()));
            adapter.notifyItemChanged(0);
            saveEnabled(granted);
            if (!granted)
                RuleUtils.clearRules(requireActivity());
        }
    }
    
    private void onToggleClick(View v, int position, SwitchItem toggle)
    {
        Timber.d("on preference click, checked: %s", toggle.isChecked());
        // Only the off-to-on change needs the permission; switching off never prompts.
        if (!toggle.isChecked() &&
            !PermissionUtils.hasPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION))
        {
            permissionRequester.launch(Manifest.permission.ACCESS_FINE_LOCATION);
            Timber.d("request permission");
        }
        else
        {
            Timber.d("set checked");
            // The SwitchItem is changed in place and only its position is refreshed, since this
            // screen never rebuilds its list.
            toggle.setChecked(!toggle.isChecked());
            toggle.setSubtitle(labelFor(toggle.isChecked()));
            adapter.notifyItemChanged(position);
            saveEnabled(toggle.isChecked());
        }
    }
    
    public final void saveEnabled(boolean enabled)
    {
        // Read-modify-write of the whole flags object so the other flags keep their values.
        FeatureFlags flags = appSettings.getExtendedFlags();
        flags.setLocationEnabled(enabled);
        appSettings.setExtendedFlags(flags);
    }
    
    public final boolean isEnabled()
    {
        return appSettings.getExtendedFlags().isLocationEnabled();
    }
    
    public final String labelFor(boolean enabled)
    {
        // Subtitle for the row: one string when enabled, another when disabled.
        return getString(enabled ? R.string.jq : R.string.ce);
    }
}
