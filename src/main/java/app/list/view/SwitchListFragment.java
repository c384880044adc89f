/*
 * Shows a global switch, an add action and sites grouped as off or on, backed by
 * SwitchListViewModel. onCreate obtains the view model. onViewCreated wires one adapter delegate
 * per item type, observes the switch and list LiveData, and then calls loadList. Each change
 * rebuilds the full item list from the latest switch state and filter, and submitItems diffs it
 * into the adapter. Dialog choices are sent to the view model, which republishes its LiveData
 * after applying them.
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

public class SwitchListFragment extends PlaceholderFragment {
    public SwitchListViewModel viewModel;
    public FolderListAdapter adapter;

    private void onSwitchDialogResult(boolean currentState, View dialog, AlertDialogBuilder.DialogResult result) {
        String key = result.inputs[0];
        // A site added from the dialog is stored with the opposite of the global state captured
        // when the dialog opened. For example, with the switch on, the site is saved as off.
        this.viewModel.setSwitchState(key, !currentState);
    }

    private void onChoiceSelected(String key, AdapterView parent, View view, int position, long id) {
        SwitchListViewModel switchListViewModel = this.viewModel;
        // Index 0 is the first menu option and means on. Any other index means off.
        switchListViewModel.setSwitchState(key, position == 0);
    }

    private void onRemoveClicked(String key, View view) {
        this.viewModel.removeItem(key);
    }

    private void onSwitchChanged(Boolean state) {
        // Each observer pairs its new value with the view model's current copy of the other.
        submitItems(buildItems(state, this.viewModel.getFilter()));
    }

    private void onListChanged(SwitchFilter switchFilter) {
        submitItems(buildItems(this.viewModel.getSwitchState(), switchFilter));
    }

    private void onItemClicked(View view, int position, ListItem item) {
        showItemMenu(item.getName());
    }

    private void onEmptyActionClicked(View view, int position, ActionItem item) {
        showAddDialog();
    }

    private void onToggleClicked(View view, int position, SwitchItem item) {
        // isChecked still holds the pre-tap state, so its negation is the new global value.
        this.viewModel.setSwitchAll(!item.isChecked());
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter starts empty, so the first submit is a pure insertion diff.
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
        // Observers are registered before loadList, so its published values reach them.
        observeViewModel();
        this.viewModel.loadList();
    }

    @Override
    public void onActionBarCreated(TYFActionBar actionBar) {
        super.onActionBarCreated(actionBar);
        ActionBarUtils.setTitle(actionBar, getString(R.string.m_));
    }

    public final void showAddDialog() {
        // Read once and captured by the button lambda, so a later toggle does not change what this
        // dialog saves.
        boolean currentState = this.viewModel.getSwitchState();
        int messageRes = currentState ? R.string.mb : R.string.ma;
        AlertDialogBuilder.from(getContext()).setTitle(R.string.b3).setMessage(getString(messageRes)).setInput("", "www.example.com", 1).setPositiveButton(android.R.string.ok, (dialog, result) -> onSwitchDialogResult(currentState, dialog, result)).setNegativeButton(android.R.string.cancel, null).show();
    }

    public final List<Object> buildItems(boolean current, SwitchFilter filter) {
        List<Object> items = new ArrayList<>();
        // The summary under the switch follows the current state. The switch row keeps the fixed
        // id 1 and the action row keeps id 2.
        String summary = getString(current ? R.string.mc : R.string.md);
        items.add(new SwitchItem(1, getString(R.string.m_), summary, current));
        items.add(new ActionItem(2, getString(R.string.b3), DrawableUtils.getDrawable(getContext(), R.drawable.b3, R.string.qa)));
        if (filter == null) {
            return items;
        }
        // Off sites come first. A null or empty list adds no header and no rows, and a null filter
        // leaves only the two fixed rows.
        if (filter.getOffSites() != null && !filter.getOffSites().isEmpty()) {
            items.add(new HeaderItem(getString(R.string.ce)));
            for (String site : filter.getOffSites()) {
                items.add(new ListItem(site.hashCode(), site));
            }
        }
        if (filter.getOnSites() != null && !filter.getOnSites().isEmpty()) {
            // The heading of the on group depends on the global switch, so toggling changes this
            // row too.
            String header = getString(current ? R.string.bu : R.string.gl);
            items.add(new HeaderItem(header));
            for (String site2 : filter.getOnSites()) {
                items.add(new ListItem(site2.hashCode(), site2));
            }
        }
        return items;
    }

    public final void showItemMenu(String key) {
        if (key != null && !key.isEmpty()) {
            String[] options = {getString(R.string.bo), getString(R.string.me)};
            // getPosition returns the site's on state with the global value as fallback. Off
            // preselects index 1 and on preselects index 0.
            AlertDialogBuilder.from(getContext()).setTitle(key).setSingleChoiceItems(options, !this.viewModel.getPosition(key) ? 1 : 0, (parent, view, which, id) -> onChoiceSelected(key, parent, view, which, id)).setPositiveButton(android.R.string.ok, null).setNeutralButton(R.string.s, view -> onRemoveClicked(key, view)).show();
        }
    }

    public final void observeViewModel() {
        // Bound to the view lifecycle, so the observers end with the view and are added again on
        // the next onViewCreated.
        this.viewModel.getSwitchLiveData().observe(getViewLifecycleOwner(), state -> onSwitchChanged(state));
        this.viewModel.getListLiveData().observe(getViewLifecycleOwner(), switchFilter -> onListChanged(switchFilter));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewModelProvider viewModelProvider = new ViewModelProvider(this, AppEnvironment.getInstance());
        // Fragment-scoped, so the view model and its filter survive view recreation.
        this.viewModel = viewModelProvider.get(SwitchListViewModel.class);
    }

    public final void submitItems(List<Object> items) {
        // Computing the diff before setItems keeps the old list available for comparison.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new ItemDiffCallback(this.adapter.getItems(), items));
        this.adapter.setItems(items);
        diff.dispatchUpdatesTo(this.adapter);
    }
}
