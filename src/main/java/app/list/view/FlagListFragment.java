/*
 * Shows a site-permission screen with a global switch, an add action and two groups of sites, all
 * driven by SiteSettingsViewModel2. onCreate obtains the view model. onViewCreated wires one
 * adapter delegate per item type, subscribes to the view model's enabled state and filter, and
 * then calls refresh. Each change of either value rebuilds the whole item list from the latest
 * state and filter, and submitItems diffs it against what the adapter shows. Dialog choices are
 * passed to the view model rather than edited into the list directly.
 */
package app.list.view;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.tuyafeng.support.widget.TYFActionBar;

import browser.centent.com.R;

import lib.support.ui.dialog.AlertDialogBuilder;
import lib.common.ui.adapter.FolderListAdapter;
import lib.common.ui.item.ActionItem;
import lib.common.ui.item.ActionItemDelegate;
import lib.common.ui.item.HeaderDelegate;
import kit.support.ui.item.HeaderItem;
import app.storage.list.ItemClickListener;
import lib.common.ui.item.ItemDelegate;
import lib.common.ui.item.ItemDiffCallback;
import lib.common.ui.item.ListItem;
import lib.common.ui.item.ListItemDelegate;
import support.ui.kit.item.SwitchItem;
import lib.common.ui.item.SwitchItemDelegate;

import app.browser.settings.sites.model.SwitchFilter;
import app.browser.icon.DrawableUtils;
import app.script.rules.ActionBarUtils;
import app.ui.fragment.PlaceholderFragment;
import app.browser.env.AppEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FlagListFragment extends PlaceholderFragment {
    public SiteSettingsViewModel2 viewModel;
    public FolderListAdapter adapter;

    /**
     * inputs[0] is the site typed into the add dialog. It is stored with the opposite of the
     * global state captured when the dialog opened. For example, with the switch on (currentState
     * true), the site is saved with setSiteAllowed(key, false).
     */
    private void onFlagDialogResult(boolean currentState, View dialog, AlertDialogBuilder.DialogResult result) {
        String key = result.inputs[0];
        this.viewModel.setSiteAllowed(key, !currentState);
    }

    /**
     * The menu in showItemMenu lists the allow option first, so position 0 maps to allowed true
     * and position 1 to false.
     */
    private void onChoiceSelected(String key, AdapterView parent, View view, int position, long id) {
        SiteSettingsViewModel2 siteSettingsViewModel2 = this.viewModel;
        siteSettingsViewModel2.setSiteAllowed(key, position == 0);
    }

    private void onRemoveClicked(String key, View view) {
        this.viewModel.clearSite(key);
    }

    /**
     * Each observer takes its own new value and reads the other one from the view model, so the
     * rebuild always pairs the latest state with the latest filter.
     */
    private void onFlagChanged(Boolean state) {
        submitItems(buildItems(state, this.viewModel.getFilter()));
    }

    private void onListChanged(SwitchFilter switchFilter) {
        submitItems(buildItems(this.viewModel.isEnabled(), switchFilter));
    }

    /**
     * The row's name doubles as the site key passed to the menu.
     */
    private void onItemClicked(View view, int position, ListItem item) {
        showItemMenu(item.getName());
    }

    private void onEmptyActionClicked(View view, int position, ActionItem item) {
        showAddDialog();
    }

    /**
     * isChecked still holds the state before the tap, so its negation becomes the new global
     * value.
     */
    private void onToggleClicked(View view, int position, SwitchItem item) {
        this.viewModel.setGlobalEnabled(!item.isChecked());
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter starts empty, so the first submitItems diffs the whole list as insertions.
        this.adapter = new FolderListAdapter(Collections.emptyList());
        ItemDelegate listItemDelegate = new ListItemDelegate();
        listItemDelegate.setItemClickListener((ItemClickListener<ListItem>) (view1, position, item) -> onItemClicked(view1, position, item));
        this.adapter.registerDelegate(ListItem.class, listItemDelegate);
        ItemDelegate actionItemDelegate = new ActionItemDelegate();
        actionItemDelegate.setItemClickListener((ItemClickListener<ActionItem>) (v, position, item) -> onEmptyActionClicked(v, position, item));
        this.adapter.registerDelegate(ActionItem.class, actionItemDelegate);
        this.adapter.registerDelegate(HeaderItem.class, new HeaderDelegate());
        ItemDelegate switchItemDelegate = new SwitchItemDelegate();
        switchItemDelegate.setItemClickListener((ItemClickListener<SwitchItem>) (view1, position, item) -> onToggleClicked(view1, position, item));
        this.adapter.registerDelegate(SwitchItem.class, switchItemDelegate);
        this.recyclerView.setAdapter(this.adapter);
        // Observers are registered before refresh so that the values refresh produces reach them.
        observeViewModel();
        this.viewModel.refresh();
    }

    @Override
    public void onActionBarCreated(TYFActionBar actionBar) {
        super.onActionBarCreated(actionBar);
        ActionBarUtils.setTitle(actionBar, getString(R.string.site_camera));
    }

    public final void showAddDialog() {
        // The state is read once here and captured by the button lambda. The saved value follows
        // the switch as it was when the dialog opened, even if it changes while the dialog is
        // showing.
        boolean currentState = this.viewModel.isEnabled();
        int messageRes = currentState ? R.string.ax : R.string.ay;
        AlertDialogBuilder.from(getContext()).setTitle(R.string.b3).setMessage(getString(messageRes)).setInput("", "www.example.com", 1).setPositiveButton(android.R.string.ok, (dialog, result) -> onFlagDialogResult(currentState, dialog, result)).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * The switch and action rows use fixed ids 1 and 2. Site rows use the site string's hashCode,
     * so ItemDiffCallback can match the same site across rebuilds. A null filter yields only these
     * two fixed rows.
     */
    public final List<Object> buildItems(boolean current, SwitchFilter filter) {
        List<Object> items = new ArrayList<>();
        items.add(new SwitchItem(1, getString(R.string.site_camera), current));
        items.add(new ActionItem(2, getString(R.string.b3), DrawableUtils.getDrawable(getContext(), R.drawable.b3, R.string.qa)));
        if (filter == null) {
            return items;
        }
        // The off group comes first. A null or empty list adds neither its header nor any rows.
        if (filter.getOffSites() != null && !filter.getOffSites().isEmpty()) {
            items.add(new HeaderItem(getString(R.string.l8)));
            for (String site : filter.getOffSites()) {
                items.add(new ListItem(site.hashCode(), site));
            }
        }
        if (filter.getOnSites() != null && !filter.getOnSites().isEmpty()) {
            // The heading above the on group changes with the global switch, so a toggle alone
            // changes this row's text.
            String header = getString(current ? R.string.la : R.string.gl);
            items.add(new HeaderItem(header));
            for (String site2 : filter.getOnSites()) {
                items.add(new ListItem(site2.hashCode(), site2));
            }
        }
        return items;
    }

    public final void showItemMenu(String key) {
        // A null or empty key shows no menu at all.
        if (key != null && !key.isEmpty()) {
            // The option order must match onChoiceSelected (index 0 allows). The dialog preselects
            // index 1 when the site is currently not allowed.
            String[] options = {getString(R.string.la), getString(R.string.l8)};
            AlertDialogBuilder.from(getContext()).setTitle(key).setSingleChoiceItems(options, !this.viewModel.isSiteAllowed(key) ? 1 : 0, (parent, view, which, id) -> onChoiceSelected(key, parent, view, which, id)).setPositiveButton(android.R.string.ok, null).setNeutralButton(R.string.s, view -> onRemoveClicked(key, view)).show();
        }
    }

    public final void observeViewModel() {
        // Both observers are bound to the view's lifecycle owner, so they stop when the view is
        // destroyed and are added again on the next onViewCreated.
        this.viewModel.getEnabled().observe(getViewLifecycleOwner(), state -> onFlagChanged(state));
        this.viewModel.getFilterState().observe(getViewLifecycleOwner(), switchFilter -> onListChanged(switchFilter));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The provider is scoped to this fragment, so the same view model survives view
        // recreation. It must be assigned here, before onViewCreated uses it.
        ViewModelProvider viewModelProvider = new ViewModelProvider(this, AppEnvironment.getInstance());
        this.viewModel = viewModelProvider.get(SiteSettingsViewModel2.class);
    }

    public final void submitItems(List<Object> items) {
        // The diff reads the adapter's old items, so it must be computed before setItems replaces
        // them. Dispatching afterwards lets the adapter animate only the rows that changed.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new ItemDiffCallback(this.adapter.getItems(), items));
        this.adapter.setItems(items);
        diff.dispatchUpdatesTo(this.adapter);
    }
}
