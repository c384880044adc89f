/*
 * Manages a list screen with a feature switch row, an add row and up to two sections of site
 * names. The data comes from BlockListViewModel as an enabled flag and an ItemLists value.
 * onCreate obtains the view model. onViewCreated registers a binder per row class, observes both
 * LiveData values and calls load. Every change rebuilds the full row list and diffs it into the
 * adapter. Clicks go back to the view model: the switch toggles the flag, a site row opens an edit
 * dialog, and the add row opens a text input.
 */
package app.list.view;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;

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
import support.kit.ui.item.OnItemClickListener;
import support.ui.kit.item.SiteItem;
import support.ui.kit.item.SiteItemBinder;
import support.ui.kit.item.SwitchItem;
import support.ui.kit.item.SwitchItemBinder;

import app.main.list.view.model.ItemLists;
import app.script.rules.ActionBarUtils;
import app.ui.fragment.PlaceholderFragment;
import app.browser.icon.DrawableUtils;
import app.browser.env.AppEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BlockListFragment extends PlaceholderFragment
{
    /**
     * Assigned in onCreate, which runs before onViewCreated and before any click handler uses it.
     */
    public BlockListViewModel viewModel;
    /**
     * Created in onViewCreated; submitItems replaces its items wholesale on each data change.
     */
    public FolderListAdapter adapter;
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        
        // Starting empty means the first submitItems diff reports every row as an insertion.
        adapter = new FolderListAdapter(Collections.emptyList());
        
        // One raw-typed variable is reused for three binders, so the cast on each lambda fixes the
        // listener's item type for that binder.
        ItemBinder itemView = new SiteItemBinder();
        itemView.setClickListener((OnItemClickListener<SiteItem>)
        (view1, position, item) -> onItemClick(view1, position, item));
        adapter.register(SiteItem.class, itemView);
        
        itemView = new ActionItemBinder();
        itemView.setClickListener((OnItemClickListener<ActionItem>)
        (view1, position, item) -> onAddItemClick(view1, position, item));
        adapter.register(ActionItem.class, itemView);
        
        adapter.register(HeaderItem.class, new HeaderItemBinder());
        
        itemView = new SwitchItemBinder();
        itemView.setClickListener((OnItemClickListener<SwitchItem>)
        (view1, position, item) -> onSwitchClick(view1, position, item));
        adapter.register(SwitchItem.class, itemView);
        
        recyclerView.setAdapter(adapter);
        // Observers are attached first, then load posts both values, and each value rebuilds the
        // list.
        observeData();
        viewModel.load();
    }
    
    @Override
    public void onActionBarCreated(TYFActionBar actionBar)
    {
        super.onActionBarCreated(actionBar);
        ActionBarUtils.setTitle(actionBar, getString(R.string.j7));
    }
    
    private void onItemClick(View v, int position, SiteItem item)
    {
        showEditDialog(item.getName());
    }
    
    private void onAddItemClick(View v, int position, ActionItem item)
    {
        showAddDialog();
    }
    
    private void onSwitchClick(View v, int position, SwitchItem item)
    {
        // Sends the opposite of the row's shown state; the row itself is redrawn only when
        // enabledData posts the new value.
        viewModel.setEnabled(!item.isChecked());
    }
    
    /**
     * Choice 0 means allowed and choice 1 means not allowed: isAllowed picks the preselection, and
     * a pick calls updateItem with position == 0. OK only closes the dialog; the neutral button
     * removes the site. A null or empty name opens nothing.
     */
    public final void showEditDialog(final String item)
    {
        if (null == item || item.isEmpty())
            return;
        
        AlertDialogBuilder.from(requireContext())
            .setTitle(item)
            .setChoices(new String[]{getString(R.string.bo), getString(R.string.c9)}, viewModel.isAllowed(item) ? 0 : 1,
                (parent, view, position, id) -> onDialogItemSelected(item, parent, view, position, id))
            .setPositiveButton(android.R.string.ok, null)
            .setNeutralButton(R.string.s, view -> onRemoveClick(item, view))
            .show();
    }
    
    /**
     * The enabled state is read once when the dialog opens, and a confirmed name is added with
     * allow = !isEnabled as it was then; with the feature on, a new site is stored as not allowed.
     */
    public final void showAddDialog()
    {
        boolean isEnabled = viewModel.isEnabled();
        AlertDialogBuilder.from(requireContext())
            .setTitle(R.string.b3)
            .setMessage(getString(isEnabled ? R.string.j9 : R.string.j8))
            .setInput("", "www.example.com", InputType.TYPE_CLASS_TEXT)
            .setPositiveButton(android.R.string.ok, (v, result) -> onDialogConfirm(isEnabled, v, result))
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }
    
    private void onEnabledChanged(Boolean value)
    {
        // Each LiveData carries only half of the inputs, so both handlers pull the other half from
        // the view model before rebuilding.
        submitItems(buildItems(value, viewModel.getBlockList()));
    }
    
    private void onListChanged(ItemLists value)
    {
        submitItems(buildItems(viewModel.isEnabled(), value));
    }
    
    private void onDialogItemSelected(String url, AdapterView<?> parent, View view, int position, long id)
    {
        viewModel.updateItem(url, position == 0);
    }
    
    private void onDialogConfirm(boolean enabled, View v, AlertDialogBuilder.Result result)
    {
        // values[0] is the dialog's single text input.
        final String value = result.values[0];
        viewModel.updateItem(value, !enabled);
    }
    
    private void onRemoveClick(String value, View v)
    {
        viewModel.removeItem(value);
    }
    
    /**
     * Rows start with the switch (id 1) and the add action (id 2), and with null data only these
     * two appear. Each non-empty list adds a header and one SiteItem per name, keyed by the name's
     * hashCode, so equal names share an id. After load, the first list holds names with images off
     * and the second names with images on; only the second header depends on feature.
     */
    public final List<Object> buildItems(boolean feature, ItemLists data)
    {
        List<Object> list = new ArrayList<>();
        list.add(new SwitchItem(1,
            getString(R.string.j7),
            feature ? getString(R.string.j_) : getString(R.string.ce),
            feature
        ));
        list.add(new ActionItem(2, getString(R.string.b3), DrawableUtils.getDrawable(requireContext(), R.drawable.b3, R.string.qa)));
        if (data == null)
            return list;
        if (data.getFirst() != null && !data.getFirst().isEmpty())
        {
            list.add(new HeaderItem(getString(R.string.ce)));
            for (final String d : data.getFirst())
                list.add(new SiteItem(d.hashCode(), d));
        }
        if (data.getSecond() != null && !data.getSecond().isEmpty())
        {
            list.add(new HeaderItem(getString(feature ? R.string.bu : R.string.gl)));
            for (final String d : data.getSecond())
                list.add(new SiteItem(d.hashCode(), d));
        }
        return list;
    }
    
    public final void submitItems(final List<Object> list)
    {
        // The diff must be computed against the adapter's current items before setItems replaces
        // them; dispatching it afterwards turns it into per-row notifications.
        final DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new ItemDiffCallback(adapter.getItems(), list));
        adapter.setItems(list);
        diff.dispatchUpdatesTo(adapter);
    }
    
    public final void observeData()
    {
        // Using the view lifecycle owner detaches these observers when the view is destroyed, even
        // if the fragment survives.
        viewModel.getEnabledData().observe(getViewLifecycleOwner(), this::onEnabledChanged);
        viewModel.getListData().observe(getViewLifecycleOwner(), this::onListChanged);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The factory from AppEnvironment supplies the constructor arguments, and scoping to this
        // fragment keeps the same instance across configuration changes.
        viewModel = new ViewModelProvider(this, AppEnvironment.getViewModelFactory())
            .get(BlockListViewModel.class);
    }
}
