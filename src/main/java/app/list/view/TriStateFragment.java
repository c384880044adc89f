/*
 * Lists sites grouped by a per-site integer mode of 1, 2 or 3, next to a global mode of 2 or 3,
 * all held by TriStateViewModel. onCreate gets the view model. onViewCreated registers row
 * binders, observes the mode and the group map and calls load. Each change rebuilds the whole row
 * list and diffs it into the adapter. The top row switches the global mode between 2 and 3. A site
 * row opens a three-choice dialog mapped to modes, and the add row opens a text input whose name
 * gets a mode from the global mode and an optional checkbox.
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
import support.ui.kit.item.ModeItem;
import support.kit.ui.item.OnItemClickListener;
import support.ui.kit.item.SiteItem;
import support.ui.kit.item.SiteItemBinder;
import support.ui.kit.item.SwitchItem;
import support.ui.kit.item.SwitchItemBinder;

import app.main.list.view.model.SiteGroupMap;
import app.script.rules.ActionBarUtils;
import app.ui.fragment.PlaceholderFragment;
import app.browser.icon.DrawableUtils;
import app.browser.env.AppEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TriStateFragment extends PlaceholderFragment
{
    public TriStateViewModel viewModel;
    public FolderListAdapter adapter;
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        
        // Empty at first, so the first diff inserts every row.
        adapter = new FolderListAdapter(Collections.emptyList());
    
        ItemBinder<SwitchItem> switchItem = new SwitchItemBinder();
        switchItem.setClickListener((OnItemClickListener<SwitchItem>)
            (itemView, position, item) -> onSwitchClick(itemView, position, item));
        adapter.register(SwitchItem.class, switchItem);
    
        ItemBinder<SiteItem> siteItem = new SiteItemBinder();
        siteItem.setClickListener((OnItemClickListener<SiteItem>) this::onItemClick);
        adapter.register(SiteItem.class, siteItem);
        
        ItemBinder<ActionItem> actionItem = new ActionItemBinder();
        actionItem.setClickListener((OnItemClickListener<ActionItem>)
            (itemView, position, item) -> onAddClick(itemView, position, item));
        adapter.register(ActionItem.class, actionItem);
        
        adapter.register(HeaderItem.class, new HeaderItemBinder());
        
        recyclerView.setAdapter(adapter);
        observeData();
        viewModel.load();
    }
    
    @Override
    public void onActionBarCreated(TYFActionBar actionBar)
    {
        super.onActionBarCreated(actionBar);
        ActionBarUtils.setTitle(actionBar, getString(R.string.kj));
    }
    
    public final void onItemClick(View v, int position, SiteItem item)
    {
        showEditDialog(item.getName());
    }
    
    private void onAddClick(View v, int position, ActionItem item)
    {
        showAddDialog();
    }
    
    private void onSwitchClick(View v, int position, SwitchItem item)
    {
        // An unchecked row asks for mode 3 and a checked one for mode 2; the row redraws when
        // modeData posts the result.
        viewModel.setMode(!item.isChecked() ? 3 : 2);
    }
    
    public final void showEditDialog(final String item)
    {
        if (null == item || item.isEmpty())
            return;
    
        // Choices map to modes through mapModeToSelection and back through mapSelectionToMode. OK
        // only closes the dialog; the neutral button removes the site. A null or empty name opens
        // nothing.
        AlertDialogBuilder.from(requireContext())
            .setTitle(item)
            .setChoices(new String[]{getString(R.string.bo), getString(R.string.c9), getString(R.string.c1)}, mapModeToSelection(viewModel.getModeFor(item)),
                (parent, view, which, id) -> onDialogItemSelected(item, parent, view, which, id))
            .setPositiveButton(android.R.string.ok, null)
            .setNeutralButton(R.string.s, view -> onRemoveClick(item, view))
            .show();
    }
    
    public final void showAddDialog()
    {
        AlertDialogBuilder builder = AlertDialogBuilder.from(requireContext())
            .setTitle(getString(R.string.b3))
            .setMessage(getString(viewModel.getMode() != 2 ? R.string.kl : R.string.kk))
            .setInput("", "www.example.com", InputType.TYPE_CLASS_TEXT)
            .setPositiveButton(android.R.string.ok, (v, result) -> onDialogConfirm(v, result))
            .setNegativeButton(android.R.string.cancel, null);
        // The checkbox, labeled like the third choice, is added only when the global mode is 2;
        // the message string depends on the same test.
        if (viewModel.getMode() == 2)
            builder.setCheckBox(R.string.c1, false);
        builder.show();
    }
    
    private void onModeChanged(Integer value)
    {
        // Each handler combines its new value with the other value held by the view model.
        submitItems(buildItems(value, viewModel.getGroups()));
    }
    
    private void onGroupsChanged(SiteGroupMap mapGroups)
    {
        submitItems(buildItems(viewModel.getMode(), mapGroups));
    }
    
    public final List<Object> buildItems(int mode, SiteGroupMap data)
    {
        List<Object> list = new ArrayList<>();
        String text = getString(mode == 3 ? R.string.km : R.string.f9);
        // The top row is checked exactly when mode is 3.
        list.add(new ModeItem(1, getString(R.string.kj), text, (mode == 3)));
        
        list.add(new ActionItem(2, getString(R.string.b3), DrawableUtils.getDrawable(requireContext(), R.drawable.b3, R.string.qa)));
        
        if (data == null)
            return list;
    
        List<String> blockedSites, strictSites, allowedSites;
        
        // Mode 2 sites form the first section. Mode 3 and mode 1 sites share the second, with mode
        // 3 entries first and carrying an extra subtitle.
        blockedSites = data.getAll(2);
        if (!blockedSites.isEmpty())
        {
            list.add(new HeaderItem(getString(R.string.ce)));
            for (final String k : blockedSites)
                list.add(new SiteItem(k.hashCode(), k));
        }
    
        strictSites = data.getAll(3);
        allowedSites = data.getAll(1);
        if (!strictSites.isEmpty() || !allowedSites.isEmpty())
        {
            // This header reads the view model's current mode rather than the mode parameter.
            list.add(new HeaderItem(getString(viewModel.getMode() != 2 ? R.string.bu : R.string.gl)));
            
            for (final String k : strictSites)
                list.add(new SiteItem(k.hashCode(), k, getString(R.string.c1)));
            
            for (final String k : allowedSites)
                list.add(new SiteItem(k.hashCode(), k));
        }
        
        return list;
    }
    
    /**
     * Mode 3 gives choice 2, mode 2 gives choice 1, and any other mode, including 1, gives choice
     * 0.
     */
    public final int mapModeToSelection(int mode)
    {
        switch (mode)
        {
            case 3:
                return 2;
            case 2:
                return 1;
            default:
                return 0;
        }
    }
    /**
     * Inverse of mapModeToSelection for choices 0 to 2; any other position is treated as mode 1.
     */
    public final int mapSelectionToMode(int position)
    {
        switch (position)
        {
            case 2:
                return 3;
            case 1:
                return 2;
            default:
                return 1;
        }
    }
    
    private void onDialogItemSelected(String url, AdapterView<?> parent, View view, int position, long id)
    {
        viewModel.setItemMode(url, mapSelectionToMode(position));
    }
    
    private void onDialogConfirm(View v, AlertDialogBuilder.DialogResult result)
    {
        final String value = result.values[0];
        // A checked box gives mode 3; otherwise global mode 2 gives 1 and global mode 3 gives 2.
        // Example: with global mode 3 and no checkbox shown, the new site is saved with mode 2.
        final int mode = result.checked ? 3 :
                         viewModel.getMode() == 2 ? 1 : 2;
        viewModel.setItemMode(value, mode);
    }
    
    private void onRemoveClick(String value, View v)
    {
        viewModel.removeItem(value);
    }
    
    public final void submitItems(final List<Object> list)
    {
        // The diff is computed against the current items before setItems swaps them, then
        // dispatched as per-row notifications.
        final DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new ItemDiffCallback(adapter.getItems(), list));
        adapter.setItems(list);
        diff.dispatchUpdatesTo(adapter);
    }
    
    public final void observeData()
    {
        viewModel.getModeData().observe(getViewLifecycleOwner(), this::onModeChanged);
        viewModel.getGroupsData().observe(getViewLifecycleOwner(), this::onGroupsChanged);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs before onViewCreated, which needs viewModel; scoping to this fragment keeps the
        // instance across configuration changes.
        viewModel = new ViewModelProvider(this, AppEnvironment.getViewModelFactory())
            .get(TriStateViewModel.class);
    }
}
