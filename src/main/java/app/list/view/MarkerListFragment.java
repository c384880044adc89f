/*
 * Shows per-site levels from MarkerListViewModel: a row with the current mode, an add action, and
 * sites grouped by the level stored in the MarkerFilter. Levels are the ints 1, 2 and 3.
 * sortIndexToMode and sortModeToIndex convert them to and from positions 0, 1 and 2 of the
 * three-entry choice dialogs. onCreate obtains the view model. onViewCreated wires the adapter
 * delegates, observes the mode and list LiveData, and then calls loadList. Either change rebuilds
 * the full item list, and submitItems diffs it into the adapter.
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

import app.browser.settings.sites.model.MarkerFilter;
import app.browser.icon.DrawableUtils;
import app.script.rules.ActionBarUtils;
import app.ui.fragment.PlaceholderFragment;
import app.browser.env.AppEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MarkerListFragment extends PlaceholderFragment {
    public MarkerListViewModel viewModel;
    public FolderListAdapter adapter;

    private void onSortChosen(View dialog, AlertDialogBuilder.DialogResult result) {
        String key = result.inputs[0];
        boolean useFolder = result.checked;
        // The checkbox wins and gives level 3. Without it, mode 2 gives level 1 and any other mode
        // gives 2. For example: mode 1 unchecked gives 2, mode 2 unchecked gives 1, mode 2 checked
        // gives 3. The checkbox itself is only added when the mode is 2.
        int sortMode = useFolder ? 3 : (viewModel.getSortMode() == 2 ? 1 : 2);
        viewModel.setMarkerLevel(key, sortMode);
    }

    private void onSortItemSelected(String key, AdapterView parent, View view, int position, long id) {
        // position comes from the three-entry menu in showItemMenu, so 0, 1 and 2 become levels 1,
        // 2 and 3.
        viewModel.setMarkerLevel(key, sortIndexToMode(position));
    }

    private void onRemoveClicked(String key, View view) {
        viewModel.removeMarker(key);
    }

    /**
     * Both observers rebuild from one fresh value plus the view model's current copy of the other.
     */
    private void onSortModeChanged(Integer sortMode) {
        submitItems(buildItems(sortMode, viewModel.getFilter()));
    }

    private void onListChanged(MarkerFilter markerFilter) {
        submitItems(buildItems(viewModel.getSortMode(), markerFilter));
    }

    private void onModeSpinnerSelected(AdapterView parent, View view, int position, long id) {
        // This is the mode dialog opened from the mode row. setSortMode persists the choice and
        // republishes it, which triggers onSortModeChanged.
        viewModel.setSortMode(sortIndexToMode(position));
    }

    private void onEmptyActionClicked(View view, int position, ActionItem item) {
        showAddDialog();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.adapter = new FolderListAdapter(Collections.emptyList());
        ItemDelegate listItemDelegate = new ListItemDelegate();
        listItemDelegate.setItemClickListener((ItemClickListener<ListItem>) (view1, position, item) -> onItemClicked(view1, position, item));
        this.adapter.registerDelegate(ListItem.class, listItemDelegate);
        ItemDelegate actionItemDelegate = new ActionItemDelegate();
        actionItemDelegate.setItemClickListener((ItemClickListener<ActionItem>) (v, position, item) -> onEmptyActionClicked(v, position, item));
        this.adapter.registerDelegate(ActionItem.class, actionItemDelegate);
        this.adapter.registerDelegate(HeaderItem.class, new HeaderDelegate());
        this.recyclerView.setAdapter(this.adapter);
        observeViewModel();
        this.viewModel.loadList();
    }

    @Override
    public void onActionBarCreated(TYFActionBar actionBar) {
        super.onActionBarCreated(actionBar);
        ActionBarUtils.setTitle(actionBar, getString(R.string.ld));
    }

    public final void showAddDialog() {
        // The message and the optional checkbox both depend on whether the mode is 2, matching the
        // level rule in onSortChosen.
        AlertDialogBuilder builder = AlertDialogBuilder.from(getContext()).setTitle(getString(R.string.b3)).setMessage(getString(this.viewModel.getSortMode() != 2 ? R.string.lf : R.string.le)).setInput("", "www.example.com", 1).setPositiveButton(android.R.string.ok, (dialog, result) -> onSortChosen(dialog, result)).setNegativeButton(android.R.string.cancel, null);
        if (this.viewModel.getSortMode() == 2) {
            builder.setCheckBox(R.string.c1, false);
        }
        builder.show();
    }

    /**
     * The mode row is built with 1 as its first argument, and onItemClicked opens the mode dialog
     * for an item whose getType() is 1. Site rows use their name's hashCode so the diff can track
     * them across rebuilds.
     */
    public final List<Object> buildItems(int sortMode, MarkerFilter markerFilter) {
        List<Object> items = new ArrayList<>();
        // Mode 3 and mode 2 each get their own text. Every other value, including 1, falls back to
        // the last resource.
        String modeText = getString(sortMode == 3 ? R.string.lh : sortMode == 2 ? R.string.li : R.string.lg);
        items.add(new ListItem(1, getString(R.string.ld), modeText));
        items.add(new ActionItem(2, getString(R.string.b3), DrawableUtils.getDrawable(getContext(), R.drawable.b3, R.string.qa)));
        if (markerFilter == null) {
            return items;
        }
        // Names stored at level 2 get their own group and header. An empty list adds neither.
        List<String> highMarkers = markerFilter.getNames(2);
        if (!highMarkers.isEmpty()) {
            items.add(new HeaderItem(getString(R.string.ce)));
            for (String m : highMarkers) {
                items.add(new ListItem(m.hashCode(), m));
            }
        }
        List<String> perSiteMarkers = markerFilter.getNames(3);
        List<String> lowMarkers = markerFilter.getNames(1);
        if (!perSiteMarkers.isEmpty() || !lowMarkers.isEmpty()) {
            // Levels 3 and 1 share one group. Its header is chosen from the view model's current
            // mode, not from the sortMode argument.
            String header = getString(viewModel.getSortMode() != 2 ? R.string.bu : R.string.gl);
            items.add(new HeaderItem(header));
            for (String m2 : perSiteMarkers) {
                // Level-3 rows carry the R.string.c1 subtitle, the same text as the add-dialog
                // checkbox and the third menu choice, which distinguishes them from level-1 rows
                // in the shared group.
                items.add(new ListItem(m2.hashCode(), m2, getString(R.string.c1)));
            }
            for (String m3 : lowMarkers) {
                items.add(new ListItem(m3.hashCode(), m3));
            }
        }
        return items;
    }

    public final void showItemMenu(String key) {
        // A null or empty key shows no menu.
        if (key != null && !key.isEmpty()) {
            String[] names = {getString(R.string.bo), getString(R.string.c9), getString(R.string.c1)};
            // The preselected entry is the site's stored level from getPosition, mapped to an
            // index. The neutral button removes the site's level entirely.
            AlertDialogBuilder.from(getContext()).setTitle(key).setSingleChoiceItems(names, sortModeToIndex(viewModel.getPosition(key)), (parent, view, which, id) -> onSortItemSelected(key, parent, view, which, id)).setPositiveButton(android.R.string.ok, null).setNeutralButton(R.string.s, view -> onRemoveClicked(key, view)).show();
        }
    }

    public final void observeViewModel() {
        // Observers are bound to the view lifecycle, so they are dropped when the view is
        // destroyed and added again by the next onViewCreated.
        this.viewModel.getSortModeLiveData().observe(getViewLifecycleOwner(), integer -> onSortModeChanged(integer));
        this.viewModel.getListLiveData().observe(getViewLifecycleOwner(), markerFilter -> onListChanged(markerFilter));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so the view model, its filter and its LiveData survive view
        // recreation.
        ViewModelProvider viewModelProvider = new ViewModelProvider(this, AppEnvironment.getInstance());
        this.viewModel = viewModelProvider.get(MarkerListViewModel.class);
    }

    // Maps a choice index in the level dialog to a level
    public final int sortIndexToMode(int index) {
        // Index 2 gives 3 and index 1 gives 2. Every other index, including 0 or an out-of-range
        // value, gives 1.
        if (index == 2) {
            return 3;
        }
        if (index == 1) {
            return 2;
        }
        return 1;
    }

    // Maps a level to its choice index in the level dialog
    public final int sortModeToIndex(int sortMode) {
        // Level 2 gives index 1 and level 3 gives index 2. Any other level, such as 1 or 0, gives
        // index 0.
        if (sortMode == 2) {
            return 1;
        }
        return sortMode == 3 ? 2 : 0;
    }

    public final void onItemClicked(View view, int position, ListItem item) {
        if (item.getType() != 1) {
            showItemMenu(item.getName());
        } else {
            // This dialog has no buttons; picking an entry applies the mode at once through
            // onModeSpinnerSelected.
            AlertDialogBuilder.from(getContext()).setTitle(R.string.ld).setSingleChoiceItems(new String[]{getString(R.string.bo), getString(R.string.c9), getString(R.string.c1)}, sortModeToIndex(this.viewModel.getSortMode()), (parent, selectedView, selected, id) -> onModeSpinnerSelected(parent, selectedView, selected, id)).show();
        }
    }

    public final void submitItems(List<Object> items) {
        // The old items must be read for the diff before setItems swaps in the new list.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new ItemDiffCallback(this.adapter.getItems(), items));
        this.adapter.setItems(items);
        diff.dispatchUpdatesTo(this.adapter);
    }
}
