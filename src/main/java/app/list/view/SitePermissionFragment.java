/*
 * Lists the stored per-site policies, numbered 1, 2 and 3, under a default-policy row and an add
 * row. From here the user can change the default, add a site, pick a site's policy again or remove
 * a site. All data lives in SitePermissionViewModel. The fragment observes its default-policy and
 * site-policy LiveData, and either emission rebuilds the whole list from both current values
 * before diffing it into the adapter. Dialog choices go back through the view model, whose
 * re-emission refreshes the list. mapRadioIndexToMode and mapModeToRadioIndex convert between
 * radio positions and policy numbers.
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

import app.main.settings.site.model.SitePolicies;
import app.script.rules.ActionBarUtils;
import app.ui.fragment.PlaceholderFragment;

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

import app.browser.icon.DrawableUtils;
import app.browser.env.AppEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SitePermissionFragment extends PlaceholderFragment {

    /**
     * Created in onCreate, which the fragment lifecycle runs before onViewCreated uses it.
     */
    public SitePermissionViewModel viewModel;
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

        // load fills the view model and emits; the observers attached just before turn those
        // emissions into list rows.
        observeData();
        viewModel.load();
    }

    @Override
    public void onActionBarCreated(TYFActionBar bar) {
        super.onActionBarCreated(bar);
        ActionBarUtils.setTitle(bar, getString(R.string.d7));
    }

    public final void onItemClicked(View itemView, int position, ListItem item) {
        // Id 1 is the default-policy row. Any other id is a site row, whose title is the site name
        // passed to showSiteOptions.
        if (item.getId() != 1) {
            showSiteOptions(item.getTitle());
            return;
        }
        // The three choices stand at radio indexes 0 to 2. The checked entry comes from
        // mapModeToRadioIndex, and a new pick is saved at once through mapRadioIndexToMode.
        AlertDialogBuilder.create(requireContext())
                .setTitle(R.string.d7)
                .setSingleChoiceItems(new String[]{getString(R.string.bo), getString(R.string.c9), getString(R.string.c1)},
                        mapModeToRadioIndex(viewModel.getDefaultPolicy()),
                        this::onDefaultModeSelected)
                .show();
    }

    private void onAddClicked(View v, int position, ActionItem item) {
        showAddSiteDialog();
    }

    public final void showAddSiteDialog() {
        // The dialog message depends on whether the default policy is 2.
        AlertDialogBuilder builder = AlertDialogBuilder.create(requireContext())
                .setTitle(getString(R.string.b3))
                .setMessage(getString(viewModel.getDefaultPolicy() != 2 ? R.string.d9 : R.string.d8))
                .addInput("", "www.example.com", InputType.TYPE_CLASS_TEXT)
                .setPositiveButton(android.R.string.ok, this::onAddSiteConfirmed)
                .setNegativeButton(android.R.string.cancel, null);
        // The checkbox appears only when the default policy is 2; onAddSiteConfirmed reads it as
        // result.checked.
        if (viewModel.getDefaultPolicy() == 2) {
            builder.addCheckBox(R.string.c1, false);
        }
        builder.show();
    }

    private void onAddSiteConfirmed(View button, AlertDialogBuilder.InputResult result) {
        String input = result.inputs[0];
        boolean allowDownload = result.checked;
        // Example: a ticked checkbox gives 3. Unticked with default 2 gives 1, and with default 1
        // or 3 the new site gets 2.
        int policy = allowDownload ? 3 : (viewModel.getDefaultPolicy() == 2 ? 1 : 2);
        // setSitePolicy normalizes the typed text. It does nothing if the view model has not
        // loaded or the snapshot refuses the policy.
        viewModel.setSitePolicy(input, policy);
    }

    public final void showSiteOptions(String site) {
        // Null or empty titles are ignored, so no dialog opens for a row without a site name.
        if (site == null || site.isEmpty()) {
            return;
        }
        // The checked entry comes from getSitePolicy, which returns the default outright before
        // load. A pick is saved immediately by onModeSelected, so the positive button only closes
        // the dialog. The neutral button removes the site.
        AlertDialogBuilder.create(requireContext())
                .setTitle(site)
                .setSingleChoiceItems(new String[]{getString(R.string.bo), getString(R.string.c9), getString(R.string.c1)},
                        mapModeToRadioIndex(viewModel.getSitePolicy(site)),
                        (dialog, which, isChecked, id) -> onModeSelected(site, dialog, which, isChecked, id))
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(R.string.s, view -> onRemoveSiteClicked(site, view))
                .show();
    }

    private void onModeSelected(String site, AdapterView<?> parent, View v, int which, long id) {
        viewModel.setSitePolicy(site, mapRadioIndexToMode(which));
    }

    private void onRemoveSiteClicked(String site, View input) {
        viewModel.removeSite(site);
    }

    private void onDefaultModeSelected(AdapterView<?> parent, View v, int position, long id) {
        viewModel.setDefaultPolicy(mapRadioIndexToMode(position));
    }

    // Radio indexes 0, 1 and 2 stand for policies 1, 2 and 3.
    public final int mapRadioIndexToMode(int index) {
        return index == 2 ? 3 : (index == 1 ? 2 : 1);
    }

    /**
     * Inverse of mapRadioIndexToMode. Any value other than 2 or 3, such as 0, selects index 0.
     */
    public final int mapModeToRadioIndex(int mode) {
        if (mode == 3) {
            return 2;
        }
        return mode == 2 ? 1 : 0;
    }

    public final void observeData() {
        // Each handler takes the emitted value and reads the other one from the view model, so
        // every rebuild reflects both.
        viewModel.getDefaultPolicyLiveData().observe(getViewLifecycleOwner(), policy -> onDefaultModeChanged(policy));
        viewModel.getSitePoliciesLiveData().observe(getViewLifecycleOwner(), policies -> onSitesChanged(policies));
    }

    private void onDefaultModeChanged(@Nullable Integer mode) {
        List<Object> items = buildItems(mode, viewModel.getSitePolicies());
        submitItems(items);
    }

    private void onSitesChanged(@Nullable SitePolicies policies) {
        List<Object> items = buildItems(viewModel.getDefaultPolicy(), policies);
        submitItems(items);
    }

    /**
     * Always starts with row 1, the default policy with a summary chosen by mode, and action row
     * 2. When policies is null, as before load, only these two rows are returned.
     */
    public final List<Object> buildItems(int mode, @Nullable SitePolicies policies) {
        List<Object> result = new ArrayList<>();
        // Example: mode 3 picks R.string.da, mode 2 picks R.string.db, and any other value picks
        // R.string.d_.
        String summary = getString(mode == 3 ? R.string.da : (mode == 2 ? R.string.db : R.string.d_));
        result.add(new ListItem(1, getString(R.string.d7), summary));
        result.add(new ActionItem(2, getString(R.string.b3),
                DrawableUtils.getIcon(requireContext(), R.drawable.b3, R.string.qa)));
        if (policies == null) {
            return result;
        }

        // Policy 2 sites get their own header. Policies 3 and 1 share a second section, with
        // policy 3 sites listed first.
        List<String> denied = policies.getSitesWithPolicy(2);
        if (!denied.isEmpty()) {
            result.add(new HeaderItem(getString(R.string.ce)));
            for (String site : denied) {
                result.add(new ListItem(site.hashCode(), site));
            }
        }

        List<String> download = policies.getSitesWithPolicy(3);
        List<String> normal = policies.getSitesWithPolicy(1);
        if (!download.isEmpty() || !normal.isEmpty()) {
            // The header text depends on whether the default policy is 2, the same test the add
            // dialog uses for its message.
            result.add(new HeaderItem(getString(viewModel.getDefaultPolicy() != 2 ? R.string.bu : R.string.gl)));
            for (String site : download) {
                // Policy 3 rows carry R.string.c1 as subtitle, the same label as the third radio
                // choice and the add-dialog checkbox.
                result.add(new ListItem(site.hashCode(), site, getString(R.string.c1)));
            }
            for (String site : normal) {
                result.add(new ListItem(site.hashCode(), site));
            }
        }
        return result;
    }

    public final void submitItems(List<Object> items) {
        // The diff is computed against the adapter's old list before setItems replaces it. It is
        // dispatched afterwards, so the notifications match the new contents.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ItemDiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        result.dispatchUpdatesTo(adapter);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ViewModelProvider scoped to this fragment builds the view model through the app-wide
        // factory. It returns the same instance when the fragment is recreated.
        viewModel = new ViewModelProvider(this, AppEnvironment.getViewModelFactory()).get(SitePermissionViewModel.class);
    }
}
