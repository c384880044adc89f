/*
 * Lets the user set the default access mode for sites and keep per-site allow or deny overrides.
 * The screen shows a default row, an add row, and denied and allowed site sections.
 * SiteSettingsViewModel holds the FeatureFlags and a SiteAccessSnapshot as LiveData. Either
 * emission makes the fragment rebuild the full list from both current values and diff it into the
 * adapter. Dialog choices call the view model, which stores the change and re-emits, refreshing
 * the list. The default mode is held by two flags, isAllowedByDefault and isAllowedEverywhere,
 * shown as three radio positions.
 */
package app.list.view;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import browser.centent.com.R;

import com.tuyafeng.support.widget.TYFActionBar;

import lib.support.ui.dialog.AlertDialogBuilder;
import lib.common.ui.adapter.FolderListAdapter;
import lib.common.ui.item.ActionItem;
import support.kit.ui.item.ActionItemBinder;
import kit.support.ui.item.HeaderItem;
import support.kit.ui.item.HeaderItemBinder;
import kit.support.ui.item.ItemBinder;
import lib.common.ui.item.ItemDiffCallback;
import lib.common.ui.item.ListItem;
import support.kit.ui.item.ListItemBinder;
import support.kit.ui.item.OnItemClickListener;

import app.main.settings.site.model.SiteAccessSnapshot;
import app.script.rules.ActionBarUtils;
import app.settings2.FeatureFlags;
import app.ui.fragment.PlaceholderFragment;
import app.browser.icon.DrawableUtils;
import app.browser.env.AppEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SiteSettingsFragment extends PlaceholderFragment {

    public SiteSettingsViewModel viewModel;
    public FolderListAdapter adapter;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new FolderListAdapter(Collections.emptyList());
        ItemBinder listBinder = new ListItemBinder();
        listBinder.setOnClickListener((OnItemClickListener<ListItem>) this::onItemClicked);
        adapter.register(ListItem.class, listBinder);
        ItemBinder addBinder = new ActionItemBinder();
        addBinder.setOnClickListener((OnItemClickListener<ActionItem>) this::onAddClicked);
        adapter.register(ActionItem.class, addBinder);
        adapter.register(HeaderItem.class, new HeaderItemBinder());
        recyclerView.setAdapter(adapter);

        observeData();
        viewModel.load();
    }

    @Override
    public void onActionBarCreated(TYFActionBar bar) {
        super.onActionBarCreated(bar);
        ActionBarUtils.setTitle(bar, getString(R.string.ig));
    }

    public final void onItemClicked(View itemView, int position, ListItem item) {
        // Id 1 is the default-mode row. Every other id is a site row, whose title is the site.
        if (item.getId() != 1) {
            showSiteOptions(item.getTitle());
            return;
        }

        FeatureFlags settings = viewModel.getSettings();
        // Before load has set the flags there is no current mode to show, so the click is ignored.
        if (settings == null) {
            return;
        }

        String[] options = new String[]{getString(R.string.cy), getString(R.string.ie), getString(R.string.id)};
        // Example: isAllowedEverywhere true gives 2 whatever the default flag is. Everywhere false
        // with default true gives 0, and both false gives 1.
        int selected = settings.isAllowedEverywhere() ? 2 : (settings.isAllowedByDefault() ? 0 : 1);
        // The current index is captured into the listener, so picking the already checked entry
        // again saves nothing.
        AlertDialogBuilder.create(requireContext())
                .setTitle(getString(R.string.ig))
                .setSingleChoiceItems(options, selected, (dialog, which, isChecked, id) -> onModeSelected(selected, dialog, which, isChecked, id))
                .show();
    }

    private void onAddClicked(View v, int position, ActionItem item) {
        showAddSiteDialog();
    }

    public final void showAddSiteDialog() {
        // The message depends only on isAllowedByDefault, which also loads the flags if none are
        // set yet.
        AlertDialogBuilder.create(requireContext())
                .setTitle(R.string.b3)
                .setMessage(getString(viewModel.isDefaultAllowed() ? R.string.ii : R.string.ih))
                .addInput("", "www.example.com", InputType.TYPE_CLASS_TEXT)
                .setPositiveButton(android.R.string.ok, this::toggleSiteMode)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void toggleSiteMode(View button, AlertDialogBuilder.InputResult result) {
        String input = result.inputs[0];
        // A new site is stored with the opposite of the default. With the default flag set, the
        // typed site is saved as not allowed, and the other way round.
        viewModel.setSiteAllowed(input, !viewModel.isDefaultAllowed());
    }

    public final void showSiteOptions(String site) {
        if (site == null || site.isEmpty()) {
            return;
        }
        // Index 0 means allowed and index 1 means not allowed, matching onModeChosen's which == 0.
        // A pick is saved at once, so the positive button only closes. The neutral button clears
        // the site's override.
        AlertDialogBuilder.create(requireContext())
                .setTitle(site)
                .setSingleChoiceItems(new String[]{getString(R.string.bo), getString(R.string.c9)},
                        viewModel.isSiteAllowed(site) ? 0 : 1,
                        (dialog, which, isChecked, id) -> onModeChosen(site, dialog, which, isChecked, id))
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(R.string.s, view -> onClearSiteClicked(site, view))
                .show();
    }

    private void onModeChosen(String site, AdapterView<?> parent, View v, int which, long id) {
        viewModel.setSiteAllowed(site, which == 0);
    }

    private void onClearSiteClicked(String site, View input) {
        viewModel.removeSite(site);
    }

    // Index 2 sets both flags, index 1 clears both, index 0 sets only the default one.
    private void onModeSelected(int currentMode, AdapterView<?> parent, View v, int which, long id) {
        if (which == currentMode) {
            return;
        }
        viewModel.saveSettings(which == 2, which != 1);
    }

    /**
     * The first parameter receives isAllowedByDefault and the second isAllowedEverywhere.
     * allowEverything wins, so both true gives R.string.ik.
     */
    public final String describeMode(boolean blockRequired, boolean allowEverything) {
        if (allowEverything) {
            return getString(R.string.ik);
        }
        return getString(blockRequired ? R.string.ij : R.string.ce);
    }

    public final void observeData() {
        // Each handler uses the emitted value plus the view model's current other value, so every
        // rebuild reflects both.
        viewModel.getSettingsLiveData().observe(getViewLifecycleOwner(), settings -> onDefaultChanged(settings));
        viewModel.getSitePoliciesLiveData().observe(getViewLifecycleOwner(), policies -> onSitePoliciesChanged(policies));
    }

    private void onDefaultChanged(@Nullable FeatureFlags settings) {
        List<Object> items = buildItems(settings, viewModel.getSitePolicies());
        submitItems(items);
    }

    private void onSitePoliciesChanged(@Nullable SiteAccessSnapshot policies) {
        List<Object> items = buildItems(viewModel.getSettings(), policies);
        submitItems(items);
    }

    public final List<Object> buildItems(@Nullable FeatureFlags settings, @Nullable SiteAccessSnapshot policies) {
        List<Object> result = new ArrayList<>();
        // Null settings count as allowed, and either flag counts too. This choice only picks the
        // header of the allowed section.
        boolean defaultAllowed = settings == null || settings.isAllowedByDefault() || settings.isAllowedEverywhere();

        // Without settings the row is built without a subtitle.
        if (settings == null) {
            result.add(new ListItem(1, getString(R.string.ig)));
        } else {
            result.add(new ListItem(1, getString(R.string.ig),
                    describeMode(settings.isAllowedByDefault(), settings.isAllowedEverywhere())));
        }

        result.add(new ActionItem(2, getString(R.string.b3),
                DrawableUtils.getIcon(requireContext(), R.drawable.b3, R.string.qa)));
        // Before load the list stops at the two fixed rows.
        if (policies == null) {
            return result;
        }

        // A null list and an empty list both skip the section and its header.
        if (policies.getDeniedSites() != null && !policies.getDeniedSites().isEmpty()) {
            result.add(new HeaderItem(getString(R.string.ce)));
            for (String site : policies.getDeniedSites()) {
                result.add(new ListItem(site.hashCode(), site));
            }
        }

        if (policies.getAllowedSites() != null && !policies.getAllowedSites().isEmpty()) {
            result.add(new HeaderItem(getString(defaultAllowed ? R.string.bu : R.string.gl)));
            for (String site : policies.getAllowedSites()) {
                result.add(new ListItem(site.hashCode(), site));
            }
        }
        return result;
    }

    public final void submitItems(List<Object> items) {
        // The diff is taken against the old list before setItems replaces it. It is dispatched
        // afterwards, so the notifications match the new contents.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ItemDiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        result.dispatchUpdatesTo(adapter);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment and built through the app-wide factory, so the same view model
        // survives recreation.
        viewModel = new ViewModelProvider(this, AppEnvironment.getViewModelFactory()).get(SiteSettingsViewModel.class);
    }
}
