/*
 * Shows a single-choice list of bookmark folders loaded by ItemPickerViewModel, optionally
 * followed by a row that opens FolderPickerFragment to create a folder. Launch arguments from
 * createArgs give the initial selected id and say whether that row appears, and onViewCreated
 * reads them before asking the view model to load. Folder clicks keep one node selected and store
 * its id in the view model. The confirm action publishes that id as a fragment result under TAG
 * and then goes back. A result from FolderPickerFragment reloads the list around the returned id.
 */
package app.bookmarks;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.browser.env.AppEnvironment;
import app.browser.icon.DrawableUtils;
import app.storage.list.ClickableDelegate;
import app.storage.list.ItemClickListener;
import app.ui.fragment.PlaceholderFragment;
import app.script.rules.ActionBarUtils;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;

import browser.centent.com.R;

import com.tuyafeng.support.widget.TYFActionBar;

import lib.common.ui.adapter.FolderListAdapter;
import lib.core.widget.click.ActionBarClickListener;
import lib.support.ui.common.BundleBuilder;
import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.FragmentUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 内容：选择器
 */

public class ItemPickerFragment extends PlaceholderFragment {
    /**
     * Fragment result key used by finishWithResult; callers listen on this key to read
     * "result_id".
     */
    public static final String TAG = ItemPickerFragment.class.getName();
    public ItemPickerViewModel viewModel;
    public FolderListAdapter adapter;
    public boolean creationEnabled;

    /**
     * 默认在标题栏上点击完成
     */
    public static void finishFromBar(ItemPickerFragment fragment) {
        // Thin static hook for the action bar listener; it does exactly what calling
        // finishWithResult directly does.
        fragment.finishWithResult();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to this fragment, so the selected id and the loaded list
        // outlive a destroyed and recreated view.
        viewModel = new ViewModelProvider(this, AppEnvironment.viewModelFactory()).get(ItemPickerViewModel.class);
    }

    private void onSelectionResult(String requestKey, Bundle result) {

        // FolderPickerFragment reports its chosen folder under "id"; a null id leaves the current
        // list and selection untouched.
        String parentFolderId = result.getString("id");
        if (parentFolderId != null) {
            viewModel.loadItems(parentFolderId);
        }

        // The listener is one-shot: once removed, later results on this key reach no one until
        // openCreateItem registers it again.
        getParentFragmentManager().clearFragmentResultListener(FolderPickerFragment.FRAGMENT_TAG);
    }

    private void onItemClick(View view, int position, BookmarkFolderNode item) {
        // A click on the row that is already selected changes nothing, so tapping cannot deselect
        // a folder.
        if (item == null || item.getSelected()) {
            return;
        }

        // Only one folder stays selected: clear the previous selection first
        int size = adapter.getItems().size();
        // Scans every row for another selected folder, and the break relies on at most one
        // existing, which this method keeps true. The instanceof check skips non-folder rows such
        // as the create row.
        for (int i = 0; i < size; i++) {
            Object data = adapter.getItems().get(i);
            if (i != position && data instanceof BookmarkFolderNode && ((BookmarkFolderNode) data).getSelected()) {
                ((BookmarkFolderNode) data).setSelected(false);
                adapter.refreshItem(i);
                break;
            }
        }

        // The early return above guarantees the item was unselected, so this always sets it to
        // selected.
        item.setSelected(!item.getSelected());
        adapter.refreshItem(position);

        // finishWithResult reports only this view model id; the node flags are display state.
        viewModel.setSelectedId(item.getFolder().getId());
    }

    private void onCreateClick(View view, int position, IconTextItem item) {
        openCreateItem();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Starts empty, so the first showItems diff treats every folder row as an insert.
        adapter = new FolderListAdapter(Collections.emptyList());
        ClickableDelegate bookmarkDelegate = new BookmarkFolderAdapter();
        bookmarkDelegate.setClickListener((ItemClickListener<BookmarkFolderNode>) (itemView, position, item) -> {
            onItemClick(itemView, position, item);
        });
        // Rows are bound by class: folder nodes by BookmarkFolderAdapter, and IconTextItem, the
        // create row, by IconTextItemBinder.
        adapter.register(BookmarkFolderNode.class, bookmarkDelegate);
        ClickableDelegate creationDelegate = new IconTextItemBinder(true);
        creationDelegate.setClickListener((ItemClickListener<IconTextItem>) (itemView, position, item) -> {
            onCreateClick(itemView, position, item);
        });
        adapter.register(IconTextItem.class, creationDelegate);
        recyclerView.setAdapter(adapter);
        // LiveData delivers only once the view lifecycle is started, which comes after the lines
        // below set creationEnabled. The first list shown therefore already knows whether to
        // append the create row.
        viewModel.getItems().observe(getViewLifecycleOwner(), items -> {
            showItems(items);
        });
        // Missing arguments or keys fall back to no create row and no initial selection, which
        // matches createArgs omitting keys for null and false.
        creationEnabled = getArguments() != null && getArguments().getBoolean("creation_enabled", false);
        String selectedId = getArguments() == null ? null : getArguments().getString("selected_id");
        // Each new view reloads from the argument id, which also resets the view model's selected
        // id to it.
        viewModel.loadItems(selectedId);
    }

    private void showItems(List<BookmarkFolderNode> items) {
        // Copies the folder list, so appending the create row never alters the list held by the
        // LiveData.
        List<Object> newData = new ArrayList<>(items);
        // The create row is always last; for example, three folders give four rows, with the
        // create row at position 3.
        if (creationEnabled) {
            newData.add(new IconTextItem(DrawableUtils.createIcon(requireContext(), R.drawable.c4, R.string.ql),
                getString(R.string.kw)));
        }
        FolderDiffCallback diffCallback = new FolderDiffCallback(adapter.getItems(), newData);
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(diffCallback);
        // The new list must be in place before dispatching so the adapter binds the notified
        // positions against it.
        adapter.setItems(newData);
        result.dispatchUpdatesTo(adapter);
    }

    @Override
    public void onActionBarCreated(TYFActionBar bar) {
        super.onActionBarCreated(bar);
        ActionBarUtils.setTitle(bar, getString(R.string.o4));
        TYFActionBar.ActionItem item = new TYFActionBar.ActionItem(
            ActionBarIcons.confirmActionId(), 0, null, getString(R.string.ff));
        bar.addAction(item, new ActionBarClickListener() {
            @Override
            public void onClick(View view) {
                finishFromBar(ItemPickerFragment.this);
            }
        });
    }

    public final void openCreateItem() {
        // Registered before opening, so the result FolderPickerFragment posts reaches this
        // fragment; it stays registered until onSelectionResult clears it.
        getParentFragmentManager().setFragmentResultListener(FolderPickerFragment.FRAGMENT_TAG, this, (requestKey, result) -> {
            onSelectionResult(requestKey, result);
        });
        // Passes the current selected id, which may still be null before any click or argument id.
        Bundle args = FolderPickerFragment.createArguments(null, viewModel.getSelectedId(), true);
        FragmentUtils.open(
            this, FolderPickerFragment.class, args);
    }

    public final void finishWithResult() {
        // result_id is null when no initial id was given and no folder was clicked.
        Bundle result = BundleBuilder.create()
            .putString("result_id", viewModel.getSelectedId())
            .build();
        getParentFragmentManager().setFragmentResult(TAG, result);
        // Goes back through the activity only after the result is posted, so a listener on TAG can
        // receive it.
        requireActivity().onBackPressed();
    }

    /**
     * Builds the Bundle read in onViewCreated; keys are written only for a non-null id and a true
     * flag.
     */
    public static Bundle createArgs(String selectedId, boolean creationEnabled) {
        Bundle bundle = new Bundle();
        if (selectedId != null) {
            bundle.putString("selected_id", selectedId);
        }
        if (creationEnabled) {
            bundle.putBoolean("creation_enabled", true);
        }
        return bundle;
    }
}
