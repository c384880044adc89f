/*
 * Lists the folders and bookmarks of one folder in a RecyclerView and lets the user search them,
 * reorder them by drag, select several at once, and import or export them as HTML. The search
 * field is the header of a sticky layout, and a bottom action bar holds add, select, select all,
 * move and delete. User input goes to BookmarkListViewModel as navigation, search, move, delete,
 * import and export calls. That view model's LiveData comes back into the adapter, the empty view,
 * the search hint and the result toasts. Selection lives in a SelectionManager whose listener
 * rewrites the action bar items, and folder, query and scroll position are written to the
 * "BOOKMARK_CACHE" entry in onPause and read back when the view is rebuilt.
 */
package app.bookmarks.ui;

import android.content.ActivityNotFoundException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import browser.centent.com.R;

import lib.common.lang.ObjectUtils;
import lib.common.ui.adapter.FolderListAdapter;
import lib.common.ui.builder.ViewBuilder;
import lib.base.ui.builder.ViewWrapper;
import base.kit.ui.cache.CacheStore;
import lib.base.ui.contract.CreateDocumentContract;
import lib.base.ui.contract.OpenDocumentContract;
import lib.support.ui.dialog.AlertDialogBuilder;
import lib.base.ui.selection.SelectionManager;
import lib.base.ui.snackbar.RetrySnackbar;
import kit.ui.util.ColorUtils;
import lib.support.ui.util.DimenUtils;
import lib.support.ui.util.FragmentUtils;
import support.base.ui.utils.ResourceUtils;
import base.kit.ui.util.TintUtils;
import lib.support.ui.util.ToastUtils;
import base.kit.ui.view.ActionBar;
import base.kit.ui.view.StickyHeaderLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import app.ui.lifecycle.LifecycleBinder;
import app.browser.common.rx.TextChangeObservable;
import app.browser.ui.util.TextSizeUtils;
import app.script.rules.FileUtils;
import app.script.rules.KeyboardUtils;
import app.script.rules.PathUtils;
import app.script.rules.ShareUtils;
import app.script.rules.TimestampUtils;
import app.script.rules.UrlUtils;
import app.script.rules.ViewUtils;
import app.settings2.ToggleFlags;
import app.browser.data.bookmark.Bookmark;
import app.browser.data.bookmark.BookmarkFolder;
import app.browser.data.request.BookmarkRequest;
import app.browser.env.AppEnvironment;
import app.bookmarks.BookmarkEditFragment;
import app.bookmarks.BookmarkImportFragment;
import app.bookmarks.FolderPickerFragment;
import app.bookmarks.ItemPickerFragment;
import app.browser.icon.DrawableUtils;
import app.browser.main.HistoryViewModel;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BookmarkFragment extends Fragment {

    public StickyHeaderLayout stickyHeaderList;
    public RecyclerView recyclerView;
    public View emptyView;
    public FolderListAdapter recyclerAdapter;
    public BookmarkItemDelegate bookmarkAdapter;
    public BookmarkListViewModel bookmarkViewModel;
    public HistoryViewModel mainViewModel;
    public ActionBar actionBar;
    public EditText searchEditText;
    public ItemTouchHelper touchHelper;
    public AlertDialogBuilder progressDialog;
    public SelectionManager selectionHelper;
    public ActionBar.ActionItem selectItem;
    public ActionBar.ActionItem addItem;
    public ActionBar.ActionItem selectAllItem;
    public ActionBar.ActionItem moveItem;
    public ActionBar.ActionItem deleteItem;
    /**
     * Counts how often showSortHint has shown its snackbar. That method stops once the count
     * passes 3, so the hint appears at most four times for each fragment instance (counts 0, 1, 2
     * and 3).
     */
    public int retryCount = 0;
    /**
     * Set to true by the first list delivered to onBookmarksLoaded. Until then, search text
     * changes are ignored and hint updates do not jump to the top, so the cached scroll position
     * is applied to the first real list.
     */
    public boolean initialized = false;

    /**
     * Back presses are handled in this order: leave select mode, then clear a non-empty search,
     * then go up to the parent of a non-root folder. Only when none of these applies does the
     * press reach the activity. Before forwarding, the callback disables itself, because the
     * activity's onBackPressed dispatches to enabled callbacks and would otherwise call this one
     * again.
     */
    public final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (selectionHelper.isSelectMode()) {
                selectionHelper.setSelectMode(false);
            } else if (searchEditText.getText().length() > 0) {
                searchEditText.setText("");
                searchEditText.clearFocus();
                KeyboardUtils.hide(searchEditText);
            } else if (!BookmarkFolder.isRoot(bookmarkViewModel.getCurrentFolder())) {
                bookmarkViewModel.navigateTo(bookmarkViewModel.getCurrentFolderInfo().getParentId());
            } else {
                setEnabled(false);
                BookmarkFragment.this.requireActivity().onBackPressed();
            }
        }
    };

    /**
     * The launchers are registered in field initializers, so registration happens while the
     * fragment is being constructed, before it is started, as the Activity Result API requires.
     * Each result goes to the matching on... method below.
     */
    public final ActivityResultLauncher<String[]> filePickerLauncher = registerForActivityResult(new OpenDocumentContract(), this::onFilePicked);
    public final ActivityResultLauncher<String> getContentLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), this::onContentPicked);
    public final ActivityResultLauncher<String> createFileLauncher = registerForActivityResult(new CreateDocumentContract("text/html"), this::onFileCreated);
    /**
     * Holds the save step that should run once storage permission is granted. onPermissionResult
     * runs it and then clears it, so each grant runs it at most once.
     */
    public Runnable pendingPermissionAction = null;
    public final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);

    /**
     * At the root the hint is the plain search hint. In any other folder it is a formatted string
     * that includes the folder's name. After the first load, each hint change also scrolls the
     * list back to the top, because it signals that a different folder is shown.
     */
    private void updateHint(BookmarkFolder folder) {
        searchEditText.setHint(
                BookmarkFolder.isRoot(folder.getId()) ?
                        getString(R.string.nx) : getString(R.string.nl, folder.getName())
        );
        if (initialized) {
            restoreScrollState(0, 0);
        }
    }

    /**
     * Static, so other screens can preset the folder this list opens in. If the cached folder
     * already equals the argument, nothing changes. Otherwise the whole cache entry is removed
     * before only the folder is written back, so any stale query and scroll values saved for
     * another folder are dropped. For example, a cache holding folder "a" with position 12 becomes
     * folder "b" with no position.
     */
    public static void saveFolder(String folder) {
        Bundle bundle = CacheStore.getInstance().get("BOOKMARK_CACHE");
        String currentFolder = bundle == null ? null : bundle.getString("folder");
        if (currentFolder != null && currentFolder.equals(folder)) {
            return;
        }
        CacheStore.getInstance().remove("BOOKMARK_CACHE");
        CacheStore.edit().key("BOOKMARK_CACHE")
                .ttl(3 * 60)
                .putString("folder", folder)
                .commit();
    }

    /**
     * Fed by the debounced text stream set up in initRecyclerView. Events that arrive before the
     * first list has loaded are dropped.
     */
    private void onQueryChanged(CharSequence query) {
        if (!initialized) {
            return;
        }
        bookmarkViewModel.setSearchQuery(query.toString());
    }

    private boolean isItemSelected(int position) {
        return selectionHelper.isSelected(position);
    }

    /**
     * In select mode a tap adds an item to the selection, but a tap on an item that already
     * reports itself selected does nothing. Outside select mode, a folder row opens that folder
     * and clears any search text so the new folder is not filtered. A bookmark row opens its URL
     * with mode 0.
     */
    private void onItemClick(View view, int position, BookmarkListItem item) {
        if (selectionHelper.isSelectMode()) {
            if (item.isSelected()) {
                return;
            }
            this.selectionHelper.toggle(position);
            this.recyclerAdapter.notifyItemChanged(position);
            return;
        }
        if (item.getFolder() != null) {
            this.bookmarkViewModel.openFolder(item.getFolder());
            if (this.hasSearchTextInput()) {
                this.searchEditText.setText(null);
            }
        } else if (item.getBookmark() != null) {
            this.mainViewModel.openUrl(item.getBookmark().getUrl(), 0);
        }
    }

    /**
     * Returning false in select mode leaves the long press unconsumed. Inside a non-root folder
     * the row at position 0 gets no menu. The same row is left out of select all and is kept fixed
     * by onMove.
     */
    private boolean onItemLongClick(View view, int position, BookmarkListItem item) {
        if (selectionHelper.isSelectMode()) {
            return false;
        }
        if (item.getFolder() != null) {
            if (!BookmarkFolder.isRoot(this.bookmarkViewModel.getCurrentFolder()) && position <= 0) {
                return false;
            }
            this.showFolderMenu(item.getFolder(), view, position);
        } else if (item.getBookmark() != null) {
            this.showBookmarkMenu(item.getBookmark(), view, position);
        }
        return true;
    }

    /**
     * Called by the item delegate to start a drag. Drags are refused while a search is active,
     * because a filtered list has no stable order to commit.
     */
    private void startDrag(RecyclerView.ViewHolder viewHolder) {
        if (hasSearchTextInput()) {
            return;
        }
        this.touchHelper.startDrag(viewHolder);
    }

    /**
     * Dispatches on the action item ids assigned in buildActionItems: add menu, move dialog, bulk
     * delete, select all and select-mode toggle.
     */
    private void onActionClick(View view, ActionBar.ActionItem item) {
        int id = item.getId();
        if (id == R.id.dr) {
            this.showAddMenu();
        } else if (id == R.id.ds) {
            this.showFolderDialog();
        } else if (id == R.id.dn) {
            // With nothing selected, the delete action does not open its confirmation dialog.
            if (this.selectionHelper.getSelectedCount() == 0) {
                return;
            }
            AlertDialogBuilder.create(requireContext())
                    .setTitle(R.string.s)
                    .setMessage(R.string.f5)
                    .setPositiveButton(android.R.string.ok, this::onBulkDelete)
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else if (id == R.id.dt) {
            // Select all skips the first row inside a non-root folder unless a search is active.
            // For example, in a subfolder showing 6 rows, startIndex is 1 and 5 rows can be
            // selected. If 5 are already selected, selectAllRange is called instead of
            // selectRange. Either way, rows 1 to 5 are then redrawn.
            int startIndex = (BookmarkFolder.isRoot(bookmarkViewModel.getCurrentFolder()) || hasSearchTextInput()) ? 0 : 1;
            int totalCount = recyclerAdapter.getItemCount();

            // Nothing to select: the list is empty, or it holds only the skipped first row.
            if (totalCount == startIndex) {
                return;
            }

            int itemCountToSelect = totalCount - startIndex;
            if (itemCountToSelect == selectionHelper.getSelectedCount()) {
                selectionHelper.selectAllRange(startIndex, totalCount);
            } else {
                selectionHelper.selectRange(startIndex, totalCount);
            }
            recyclerAdapter.notifyRangeChanged(startIndex, itemCountToSelect);
        } else if (id == R.id.ts) {
            this.selectionHelper.setSelectMode(!selectionHelper.isSelectMode());
        }
    }

    /**
     * Receives the folder chosen in the picker opened by showFolderDialog. The selected items are
     * moved only when a target id is present and differs from the current folder. The listener is
     * removed in every case, so each showFolderDialog call gets at most one result.
     */
    private void onFolderResult(String result, Bundle args) {
        String targetFolder = args.getString("result_id");
        String currentFolder = this.bookmarkViewModel.getCurrentFolder();
        if (targetFolder != null && !ObjectUtils.areEqual(targetFolder, currentFolder)) {
            int[] selectedIds = selectionHelper.getSelectedIds(false);
            int maxPosition = 0;
            int minPosition = recyclerAdapter.getItemCount();
            for (int id : selectedIds) {
                maxPosition = Math.max(maxPosition, id);
                minPosition = Math.min(minPosition, id);
            }
            this.bookmarkViewModel.moveItems(selectedIds, targetFolder);
        }
        this.requireParentFragment().getParentFragmentManager().clearFragmentResultListener(ItemPickerFragment.TAG);
    }

    /**
     * A null URI means the picker was cancelled. Otherwise the URI is resolved to a path and
     * imported. The loading dialog shown here is closed by showImportCount.
     */
    private void onFilePicked(Uri uri) {
        if (uri != null) {
            showLoadingDialog();
            bookmarkViewModel.importFile(FileUtils.getPath(requireContext(), uri));
        }
    }

    /**
     * Fallback picker result, used when the document picker could not be launched. It follows the
     * same steps as onFilePicked.
     */
    private void onContentPicked(Uri uri) {
        if (uri != null) {
            showLoadingDialog();
            bookmarkViewModel.importFile(FileUtils.getPath(requireContext(), uri));
        }
    }

    /**
     * Passes no save name, so showExportResult gets whatever the view model reports for a
     * user-chosen location. A cancelled picker yields null, which exportToFile ignores.
     */
    private void onFileCreated(Uri uri) {
        exportToFile(uri, null);
    }

    /**
     * A denied request only shows the denial notice and leaves pendingPermissionAction in place.
     * The next requestPermissionAndSave call replaces it.
     */
    private void onPermissionResult(Boolean granted) {
        if (granted) {
            if (pendingPermissionAction != null) {
                pendingPermissionAction.run();
                pendingPermissionAction = null;
            }
        } else {
            KeyboardUtils.notifyPermissionDenied(requireContext());
        }
    }

    private void onDeleteFolder(BookmarkFolder folder, View v, AlertDialogBuilder.ButtonListener which) {
        this.bookmarkViewModel.deleteFolder(folder.getId());
        ToggleFlags.getInstance().setToggleC(true);
    }

    private void onDeleteBookmark(Bookmark bookmark, View v, AlertDialogBuilder.ButtonListener which) {
        this.bookmarkViewModel.deleteBookmark(bookmark.getId());
    }

    /**
     * The ids of all selected rows are passed to the view model in one call. The reloaded list
     * then reaches onBookmarksLoaded, which updates select mode.
     */
    private void onBulkDelete(View v, AlertDialogBuilder.ButtonListener which) {
        int[] itemIds = this.selectionHelper.getSelectedIds(true);
        bookmarkViewModel.deleteItems(itemIds);
    }

    /**
     * Closes the loading dialog from the import path. A positive count shows a long toast
     * containing the count, and zero or less shows a fixed short message.
     */
    public void showImportCount(int count) {
        dismissDialog();
        if (count > 0) {
            ToastUtils.showLong(requireContext(), getString(R.string.cj, count));
        } else {
            ToastUtils.showShort(requireContext(), R.string.im);
        }
    }

    /**
     * Saves folder, query and scroll position before the view can be torn down, so restoreState
     * and the first onBookmarksLoaded can put the user back where they were.
     */
    @Override
    public void onPause() {
        saveScrollState();
        KeyboardUtils.hide(searchEditText);
        super.onPause();
    }

    /**
     * Order matters: initRecyclerView reads selectionHelper, so initSelection must run first.
     * observeViewModel needs the adapter and action items set up by the earlier steps.
     * restoreState runs last because it triggers the first load.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        initSelection();
        initRecyclerView();
        observeViewModel();
        restoreState();
    }

    /**
     * Every observer and the back callback are tied to the view lifecycle, so they are removed
     * when the view is destroyed and added again for a new view.
     */
    public final void observeViewModel() {
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backPressedCallback);
        mainViewModel.backEnabled.observe(getViewLifecycleOwner(), this::onBackEnabledChanged);
        bookmarkViewModel.getBookmarks().observe(getViewLifecycleOwner(), this::onBookmarksLoaded);
        bookmarkViewModel.getEmptyState().observe(getViewLifecycleOwner(), this::onEmptyChanged);
        bookmarkViewModel.getHint().observe(getViewLifecycleOwner(), this::updateHint);
        bookmarkViewModel.getImportCount().observe(getViewLifecycleOwner(), this::showImportCount);
        bookmarkViewModel.getExportResult().observe(getViewLifecycleOwner(), this::showExportResult);
    }

    /**
     * Only the value 1 enables fragment-level back handling. Any other value hands back presses
     * straight to other handlers.
     */
    private void onBackEnabledChanged(Integer enabled) {
        backPressedCallback.setEnabled(enabled == 1);
    }

    /**
     * isChecked is true when every delivered item reports itself selected, and also for an empty
     * list, since the loop then never clears it. In select mode that state ends select mode, and
     * any other state clears the selection, because positions may no longer match after a reload.
     * The select button is disabled whenever isChecked holds.
     */
    private void onBookmarksLoaded(List<BookmarkListItem> bookmarks) {
        boolean isChecked = true;
        for (BookmarkListItem item : bookmarks) {
            if (!item.isSelected()) {
                isChecked = false;
                break;
            }
        }

        if (selectionHelper.isSelectMode()) {
            if (isChecked) {
                selectionHelper.setSelectMode(false);
            } else {
                selectionHelper.clear();
            }
        }

        selectItem.setDisabled(isChecked);
        actionBar.updateItem(selectItem);

        // In select mode every row is rebound so the checkboxes match the cleared selection.
        // Otherwise the diff is computed between the old and new lists before setItems replaces
        // the old one, which is why getItems is read first.
        if (selectionHelper.isSelectMode()) {
            this.bookmarkAdapter.setDragEnabled(!this.hasSearchTextInput());
            recyclerAdapter.setItems(bookmarks);
            recyclerAdapter.notifyDataSetChanged();
        } else {
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new BookmarkDiffCallback(recyclerAdapter.getItems(), bookmarks));
            recyclerAdapter.setItems(bookmarks);
            diffResult.dispatchUpdatesTo(recyclerAdapter);
        }

        // The first list of this fragment instance restores the cached first visible position and
        // its pixel offset. Both default to 0 when no cache entry exists.
        if (!initialized) {
            initialized = true;
            Bundle bundle = CacheStore.getInstance().get("BOOKMARK_CACHE");

            int position = bundle != null ? bundle.getInt("position", 0) : 0;
            int offset = bundle != null ? bundle.getInt("offset", 0) : 0;

            restoreScrollState(position, offset);
        }
    }

    private void onEmptyChanged(boolean emptyStateVisible) {
        this.emptyView.setVisibility(emptyStateVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * The result listener is registered on the same manager and key that onFolderResult later
     * clears. It is bound to this fragment's lifecycle. The picker opens with the current folder
     * and a true flag.
     */
    public final void showFolderDialog() {
        requireParentFragment().getParentFragmentManager()
                .setFragmentResultListener(ItemPickerFragment.TAG, this, this::onFolderResult);
        FragmentUtils.show(
                this.requireParentFragment(),
                ItemPickerFragment.class,
                ItemPickerFragment.createArgs(bookmarkViewModel.getCurrentFolder(), true)
        );
    }

    /**
     * Reuses the existing dialog if one was already built. Otherwise it builds a loading dialog
     * that neither the back key nor outside touches can dismiss, so only dismissDialog closes it.
     */
    public final void showLoadingDialog() {
        if (progressDialog != null) {
            progressDialog.show();
            return;
        }
        progressDialog = AlertDialogBuilder.create(requireContext())
                .setLoadingMessage(R.string.ub)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Clearing the reference after dismissing makes the next showLoadingDialog build a fresh
     * dialog.
     */
    public final void dismissDialog() {
        if (progressDialog == null) {
            return;
        }
        progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * Three outcomes are told apart: null shows one short message, a non-empty string is shown as
     * a path in an alert, and an empty string shows another short message. The loading dialog is
     * closed first in every case.
     */
    public final void showExportResult(String fileResult) {
        this.dismissDialog();
        if (fileResult == null) {
            ToastUtils.showShort(requireContext(), R.string.kz);
        } else if (!fileResult.isEmpty()) {
            ToastUtils.showAlert(requireContext(), getString(R.string.f3), getString(R.string.gr, fileResult));
        } else {
            ToastUtils.showShort(requireContext(), R.string.ci);
        }
    }

    /**
     * The suggested name joins two strings and a timestamp with underscores. If no activity can
     * create a document, the save is retried through requestPermissionAndSave. That retry is
     * posted to the view, so it runs after this call has returned.
     */
    public final void exportHtml() {
        String time = TimestampUtils.now();
        String filename = requireContext().getResources().getString(R.string.bz) + "_" + getString(R.string.g) + "_" + time;
        boolean opened = false;
        try {
            createFileLauncher.launch(filename);
            opened = true;
        } catch (ActivityNotFoundException e) {
            Timber.e(e);
        }

        if (!opened) {
            requireView().post(() -> retrySave(filename));
        }
    }

    /**
     * Runs the pending save at once, except on API 23 to 28, where the runtime
     * WRITE_EXTERNAL_STORAGE permission is requested first and onPermissionResult runs the save
     * after a grant. If launching the request throws, the error is logged and nothing is saved.
     */
    public final void requestPermissionAndSave(String filename) {
        pendingPermissionAction = () -> saveHtmlToDownloads(filename);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            try {
                permissionLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } catch (Exception t) {
                Timber.e(t);
            }
        } else {
            pendingPermissionAction.run();
        }
    }

    /**
     * A null URI is ignored. Otherwise the loading dialog is shown and the export is started with
     * the URI's string form. The result comes back through showExportResult.
     */
    public final void exportToFile(Uri uri, String saveFileName) {
        if (uri == null) {
            return;
        }
        showLoadingDialog();
        bookmarkViewModel.exportFile(uri.toString(), saveFileName);
    }

    /**
     * On KitKat and later the document picker is tried first, filtered to text/html. If it is
     * unavailable, or the device is older, the GetContent picker with the same type is used. If
     * both fail, the errors are only logged.
     */
    public final void pickFile() {
        boolean opened = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                filePickerLauncher.launch(new String[]{"text/html"});
                opened = true;
            } catch (ActivityNotFoundException e) {
                Timber.e(e);
            }
        }

        if (!opened) {
            try {
                getContentLauncher.launch("text/html");
            } catch (ActivityNotFoundException e) {
                Timber.e(e);
            }
        }
    }

    /**
     * An existing manager is kept, so a selection made before the view was rebuilt survives;
     * initRecyclerView then reapplies select mode.
     */
    public final void initSelection() {
        this.selectionHelper = this.selectionHelper != null ? this.selectionHelper : new SelectionManager();
        this.selectionHelper.setListener(new SelectionManager.SelectionListener() {
            @Override
            public void onCountChanged(int count) {
                // Uses the same rule as select all: in a non-root folder without a search, the
                // first row does not count. With 6 rows in a subfolder, a count of 5 means
                // everything is selected and the title switches to the alternate string.
                boolean selectedAll = count > 0 && (
                        (BookmarkFragment.this.hasSearchTextInput() ||
                                BookmarkFolder.isRoot(BookmarkFragment.this.bookmarkViewModel.getCurrentFolder())) ?
                                BookmarkFragment.this.recyclerAdapter.getItemCount() == count :
                                BookmarkFragment.this.recyclerAdapter.getItemCount() - 1 == count
                );
                BookmarkFragment.this.selectAllItem.setTitle(BookmarkFragment.this.getString(selectedAll ? R.string.cq : R.string.o3));
                BookmarkFragment.this.moveItem.setDisabled(count <= 0);
                BookmarkFragment.this.deleteItem.setDisabled(count <= 0);
                BookmarkFragment.this.deleteItem.setSelectable(count > 0);
                // The delete title shows the count, formatted into a string, whenever at least one
                // item is selected.
                BookmarkFragment.this.deleteItem.setTitle(
                        count == 0
                                ? BookmarkFragment.this.getString(R.string.s)
                                : BookmarkFragment.this.getString(R.string.ej, count)
                );
                BookmarkFragment.this.actionBar.updateItems(BookmarkFragment.this.selectAllItem, BookmarkFragment.this.moveItem, BookmarkFragment.this.deleteItem);
            }

            // Dragging is allowed only in select mode and only without a search. The whole list is
            // rebound so every row shows or hides its select controls. On entering select mode the
            // count handler runs once so the action items reflect any selection that already
            // exists.
            @Override
            public void onSelectModeChanged(boolean selectMode) {
                BookmarkFragment.this.bookmarkAdapter.setSelectMode(selectMode);
                BookmarkFragment.this.bookmarkAdapter.setDragEnabled(selectMode && !BookmarkFragment.this.hasSearchTextInput());
                BookmarkFragment.this.recyclerAdapter.notifyDataSetChanged();
                BookmarkFragment.this.updateSelectMode(selectMode);
                if (selectMode) {
                    this.onCountChanged(BookmarkFragment.this.selectionHelper.getSelectedCount());
                }
            }
        });
    }

    /**
     * The list is a single-choice dialog whose positions are the sort modes, with the current mode
     * pre-checked. It opens as a drop-down at the add item, shifted left by that item's width, or
     * as a plain dialog when the item view cannot be found.
     */
    public final void showSortMenu() {
        if (getContext() == null) {
            return;
        }
        AlertDialogBuilder menu = AlertDialogBuilder.create(getContext())
                .setSingleChoiceItems(new String[]{
                        getString(R.string.p3),
                        getString(R.string.p2),
                        getString(R.string.p1)
                }, bookmarkViewModel.getViewMode(), this::onSortSelected);

        View anchor = actionBar.findItemView(R.id.dr);
        if (anchor != null) {
            menu.showAsDropDownAt(anchor, -anchor.getWidth(), 0);
        } else {
            menu.show();
        }
    }

    /**
     * Entries 1 (new item) and 2 (sort) are always present. The menu is anchored the same way as
     * the sort menu.
     */
    public final void showAddMenu() {
        AlertDialogBuilder menu = AlertDialogBuilder.create(requireContext());

        List<AlertDialogBuilder.MenuItem> items = new ArrayList<>();
        items.add(new AlertDialogBuilder.MenuItem(1, this.getString(R.string.kw)));
        items.add(new AlertDialogBuilder.MenuItem(2, this.getString(R.string.p4)));

        // Import (3), export (4) and the recovery tool (5) are offered only in the root folder. The ids must match
        // onAddMenuClick.
        if (BookmarkFolder.isRoot(bookmarkViewModel.getCurrentFolder())) {
            items.add(new AlertDialogBuilder.MenuItem(3, this.getString(R.string.in)));
            items.add(new AlertDialogBuilder.MenuItem(4, this.getString(R.string.gq)));
            items.add(new AlertDialogBuilder.MenuItem(5, this.getString(R.string.bookmark_recovery)));
        }
        menu.setListItems(items, this::onAddMenuClick);

        View anchor = actionBar.findItemView(R.id.dr);
        if (anchor != null) {
            menu.showAsDropDownAt(anchor, -anchor.getWidth(), 0);
        } else {
            menu.show();
        }
    }

    /**
     * Dispatches on the item id rather than the position, so the root-only entries can be left out
     * without shifting the others. The first entry opens the edit dialog with no item, in the
     * current folder.
     */
    private void onAddMenuClick(AdapterView<?> view1, View v, int p, long id) {
        if (id == 1L) {
            showEditDialog(null, bookmarkViewModel.getCurrentFolder());
        } else if (id == 2L) {
            showSortMenu();
        } else if (id == 3L) {
            pickFile();
        } else if (id == 4L) {
            exportHtml();
        } else if (id == 5L) {
            FragmentUtils.show(requireParentFragment(), BookmarkImportFragment.class, null);
        }
    }

    /**
     * Three entries are offered: edit, save and delete. onFolderMenuClick maps them by position.
     */
    public final void showFolderMenu(BookmarkFolder folder, View v, int pos) {
        AlertDialogBuilder menu = AlertDialogBuilder.create(requireContext())
                .setItems(new String[]{
                        getString(R.string.x),
                        getString(R.string.b),
                        getString(R.string.s)
                }, (parent, view, p, id) -> onFolderMenuClick(folder, parent, view, p, id));

        menu.showAsDropDown(v);
    }

    private void onFolderMenuClick(BookmarkFolder folder, AdapterView<?> parent, View view, int pos, long id) {
        // Positions follow the order of the strings in showFolderMenu, so the two must be
        // changed together.
        if (pos == 0) {
            this.showEditDialog(folder.getId(), null);
        } else if (pos == 1) {
            // The folder id is normalized as a URL and saved together with the folder name through
            // the main view model. The toast appears only when save returns true.
            String url = UrlUtils.normalize(folder.getId());
            String title = folder.getName();

            boolean success = mainViewModel.save(new BookmarkRequest(url, title));
            if (success) {
                ToastUtils.showShort(requireContext(), R.string.b5);
            }
        } else if (pos == 2) {
            // Deleting a folder asks for confirmation first, naming the folder in the message.
            AlertDialogBuilder.create(requireContext())
                    .setTitle(R.string.kq)
                    .setMessage(getString(R.string.ei, folder.getName()))
                    .setPositiveButton(android.R.string.ok, (button, which) -> onDeleteFolder(folder, button, which))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Seven entries are offered. Their order fixes the positions that onBookmarkMenuClick reads.
     */
    public final void showBookmarkMenu(Bookmark item, View v, int pos) {
        AlertDialogBuilder menu = AlertDialogBuilder.create(requireContext())
                .setItems(new String[]{
                        getString(R.string.a_),
                        getString(R.string.aa),
                        getString(R.string.x),
                        getString(R.string.b),
                        getString(R.string.s),
                        getString(R.string.n),
                        getString(R.string.am)
                }, (parent, view, p, id) -> onBookmarkMenuClick(item, parent, view, p, id));

        menu.showAsDropDown(v);
    }

    private void onBookmarkMenuClick(Bookmark item, AdapterView<?> parent, View view, int pos, long id) {
        // Positions follow the seven strings in showBookmarkMenu. Position 0 opens with mode 2 and
        // position 1 with mode 1, while a plain tap uses mode 0.
        if (pos == 3) {
            String url = item.getUrl();
            String title = item.getTitle();

            // Saves the bookmark's URL and title as a new request. As with folders, the toast
            // appears only if save reports success.
            boolean success = mainViewModel.save(new BookmarkRequest(url, title));
            if (success) {
                ToastUtils.showShort(requireContext(), R.string.b5);
            }
        } else if (pos == 1 || pos == 0) {
            this.mainViewModel.openUrl(item.getUrl(), pos == 1 ? 1 : 2);
        } else if (pos == 5) {
            ToastUtils.copyToClipboard(requireContext(), item.getUrl(), R.string.t5);
        } else if (pos == 6) {
            ShareUtils.share(requireContext(), item.getUrl());
        } else if (pos == 4) {
            // Deleting a bookmark asks for confirmation first and names its title in the message.
            AlertDialogBuilder.create(requireContext())
                    .setTitle(R.string.s)
                    .setMessage(getString(R.string.el, item.getTitle()))
                    .setPositiveButton(android.R.string.ok, (button, which) -> onDeleteBookmark(item, button, which))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else if (pos == 2) {
            this.openBookmarkEditor(item.getId());
        }
    }

    /**
     * The chosen position is passed on unchanged as the sort mode. Mode 2, the third entry in
     * showSortMenu, is the one in which onMove refuses to reorder.
     */
    private void onSortSelected(AdapterView<?> view1, View view, int pos, long id) {
        bookmarkViewModel.setSortMode(pos);
    }

    /**
     * The dialog is hosted by the parent fragment when there is one, otherwise by this fragment.
     * The listener is registered on that host's parent manager, which onFolderEditResult clears.
     * isBookmark is true only when an item id is passed, so showAddMenu's new-item entry passes
     * false.
     */
    public final void showEditDialog(String item, String folder) {
        Fragment parentFragment = getParentFragment() == null ? this : getParentFragment();
        parentFragment
                .getParentFragmentManager()
                .setFragmentResultListener(FolderPickerFragment.FRAGMENT_TAG, this, this::onFolderEditResult);
        boolean isBookmark = item != null;
        FragmentUtils.show(
                parentFragment,
                FolderPickerFragment.class,
                FolderPickerFragment.createArguments(
                        item,
                        folder,
                        isBookmark
                )
        );
    }

    /**
     * The list is reloaded only when the result carries an id. The listener is removed with the
     * key it was delivered under, so each dialog delivers one result.
     */
    private void onFolderEditResult(String requestKey, Bundle result) {
        String path = result.getString("id");
        if (path != null) {
            bookmarkViewModel.refresh();
        }
        Fragment f = getParentFragment() == null ? this : getParentFragment();
        f.getParentFragmentManager().clearFragmentResultListener(requestKey);
    }

    /**
     * After an edit during a search, the current query is run again so the filtered results
     * reflect the change. Without a search, the folder is simply reloaded.
     */
    private void onBookmarkEditResult(String requestKey, Bundle result) {
        String targetId = result.getString("id");
        if (targetId != null) {
            if (hasSearchTextInput()) {
                bookmarkViewModel.setSearchQuery(searchEditText.getText().toString());
            } else {
                bookmarkViewModel.refresh();
            }
        }

        Fragment f = getParentFragment() == null ? this : getParentFragment();
        f.getParentFragmentManager().clearFragmentResultListener(requestKey);
    }

    /**
     * Unlike showEditDialog, this listener is bound to the view lifecycle owner, so it is dropped
     * if the view is destroyed while the editor is open.
     */
    public final void openBookmarkEditor(String id) {
        Fragment parentFragment = getParentFragment() == null ? this : getParentFragment();
        parentFragment
                .getParentFragmentManager()
                .setFragmentResultListener(BookmarkEditFragment.TAG, getViewLifecycleOwner(), this::onBookmarkEditResult);
        FragmentUtils.show(
                parentFragment,
                BookmarkEditFragment.class,
                BookmarkEditFragment.createArguments(id, false)
        );
    }

    /**
     * In select mode, add is hidden and select all, move and delete are shown, and the select
     * button's title changes. All five items are pushed to the action bar in one call.
     */
    public final void updateSelectMode(boolean selectMode) {
        this.addItem.setVisible(!selectMode);
        this.selectItem.setTitle(this.getString(selectMode ? R.string.ff : R.string.x));
        this.selectAllItem.setVisible(selectMode);
        this.moveItem.setVisible(selectMode);
        this.deleteItem.setVisible(selectMode);
        this.actionBar.updateItems(this.addItem, this.selectItem, this.selectAllItem, this.moveItem, this.deleteItem);
    }

    /**
     * Text size and colours come from the theme and app settings. The hint starts as the root hint
     * until updateHint runs. Done is the IME action, so the keyboard does not show a newline key.
     */
    private void styleSearchEditText(EditText editText) {
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.getTextSize(requireContext()));
        editText.setTextColor(ColorUtils.getThemeColor(requireContext(), R.attr.a7));
        editText.setHintTextColor(ColorUtils.getThemeColor(requireContext(), R.attr.a6));
        editText.setCompoundDrawablePadding(DimenUtils.dp(requireContext(), 12));
        editText.setHint(R.string.nx);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        DimenUtils.setBackground(editText, DrawableUtils.getDrawable(requireContext(), R.drawable.search_field, R.string.qd));
    }

    /**
     * The ids given here are the ones onActionClick dispatches on. At first only add and the
     * trailing select item are visible, and delete also starts disabled until something is
     * selected.
     */
    private void buildActionItems(ActionBar bar) {
        selectAllItem = new ActionBar.ActionItem(R.id.dt, getString(R.string.o3));
        selectAllItem.setVisible(false);
        deleteItem = new ActionBar.ActionItem(R.id.dn, getString(R.string.s));
        deleteItem.setDestructive(true);
        deleteItem.setDisabled(true);
        deleteItem.setVisible(false);
        selectItem = new ActionBar.ActionItem(R.id.ts, getString(R.string.x));
        addItem = new ActionBar.ActionItem(R.id.dr, getString(R.string.ko));
        moveItem = new ActionBar.ActionItem(R.id.ds, getString(R.string.kp));
        moveItem.setVisible(false);
        bar.addItem(addItem);
        bar.addItem(selectAllItem);
        bar.addItem(moveItem);
        bar.addItem(deleteItem);
        bar.addTrailingItem(selectItem);
    }

    /**
     * The list starts empty and is filled by onBookmarksLoaded. All rows are BookmarkListItem,
     * rendered by one delegate, which reports taps, long presses and drag starts back to this
     * fragment.
     */
    public final void initRecyclerView() {
        BookmarkFragment.this.touchHelper = new ItemTouchHelper(new ItemTouchCallback());
        BookmarkFragment.this.touchHelper.attachToRecyclerView(recyclerView);

        recyclerAdapter = new FolderListAdapter(Collections.emptyList());
        bookmarkAdapter = new BookmarkItemDelegate();
        bookmarkAdapter.setSelectionChecker(this::isItemSelected);
        bookmarkAdapter.setOnItemClickListener(this::onItemClick);
        bookmarkAdapter.setOnItemLongClickListener(this::onItemLongClick);
        bookmarkAdapter.setDragStarter(this::startDrag);
        recyclerAdapter.registerDelegate(BookmarkListItem.class, bookmarkAdapter);
        // A selection kept across view recreation by initSelection needs its select mode applied
        // to the new delegate and action items.
        if (selectionHelper.isSelectMode()) { bookmarkAdapter.setSelectMode(true); updateSelectMode(true); }

        recyclerView.setAdapter(recyclerAdapter);
        actionBar.setOnActionClickListener(this::onActionClick);

        // The same search-field drawable is tinted with a theme colour and replaces the background
        // chosen during view creation.
        Drawable searchDrawable = DrawableUtils.getDrawable(requireContext(), R.drawable.search_field, R.string.qd);
        if (searchDrawable != null) {
            TintUtils.tint(searchDrawable, ColorUtils.getThemeColor(requireContext(), R.attr.a5));
        }
        DimenUtils.setBackground(searchEditText, searchDrawable);

        // The first emission is skipped. Typing is debounced by 100 ms so each pause triggers one
        // query, and the result is delivered on the main thread. The subscription is bound to the
        // view lifecycle, and errors are only logged.
        TextChangeObservable.of(searchEditText)
                .skip(1L)
                .debounce(100L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .to(LifecycleBinder.bind(getViewLifecycleOwner()))
                .subscribe(this::onQueryChanged, Timber::e);

        // Any vertical scroll takes focus away from the search field and hides the keyboard.
        // Horizontal scrolls are ignored.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy != 0 && searchEditText != null) {
                    if (searchEditText.hasFocus()) {
                        searchEditText.clearFocus();
                        KeyboardUtils.hide(searchEditText);
                    }
                }
            }
        });
    }

    /**
     * A non-empty search field is treated as search mode: it blocks dragging and changes which
     * rows select all covers.
     */
    public final boolean hasSearchTextInput() {
        return searchEditText.getText().length() > 0;
    }

    /**
     * Handles drag reordering: items move only up or down, with no swiping. Long press does not
     * start a drag, because startDrag begins it from the delegate. fromPosition and toPosition
     * track one drag, and isDragging marks whether one is in progress.
     */
    public class ItemTouchCallback extends ItemTouchHelper.SimpleCallback {

        public int fromPosition;
        public int toPosition;
        public boolean isDragging = false;

        public ItemTouchCallback() {
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // At the start of a drag, both positions are set to the row's current adapter
            // position. In sort mode 2 the hint is shown. The row is highlighted until clearView
            // restores its background.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder != null) {
                isDragging = actionState == ItemTouchHelper.ACTION_STATE_DRAG;
                toPosition = fromPosition = viewHolder.getAdapterPosition();
                if (isDragging) {
                    // Reordering is blocked in this sort mode, so point the user to the sort menu.
                    if (bookmarkViewModel.getViewMode() == 2) {
                        BookmarkFragment.this.showSortHint();
                    }
                    viewHolder.itemView.setBackgroundColor(ResourceUtils.getColor(requireContext(), R.color.l));
                }
            }
            // The move is committed once, when the drag is released, rather than on each step. For
            // example, a drag from 2 through 3 and 4 to 5 ends with toPosition 5. The selection is
            // then shifted and commitMove(2, 5) is called. A drag that ends where it started
            // commits nothing.
            if (isDragging && actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                isDragging = false;
                if (fromPosition != toPosition) {
                    ToggleFlags.getInstance().setToggleC(true);
                    selectionHelper.moveSelection(fromPosition, toPosition);
                    bookmarkViewModel.commitMove(fromPosition, toPosition);
                }
            }
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            View itemView = viewHolder.itemView;
            DimenUtils.setItemBackground(itemView, ResourceUtils.getDrawable(itemView.getContext(), R.drawable.s));
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        /**
         * Rows below getFolderCount are treated as folders and the rest as bookmarks. With 3
         * folders, a bookmark at 4 cannot move to 2, and a folder at 1 cannot move to 3. In a
         * non-root folder, nothing moves into or out of position 0.
         */
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewHolder1) {
            if (bookmarkViewModel.getViewMode() == 2 || hasSearchTextInput()) {
                return false;
            }

            int fromPos = viewHolder.getAdapterPosition();
            int toPos = viewHolder1.getAdapterPosition();

            // Folders and bookmarks may only be reordered within their own group.
            if (fromPos >= bookmarkViewModel.getFolderCount()) {
                if (toPos < bookmarkViewModel.getFolderCount()) {
                    return false;
                }
            } else {
                if (!BookmarkFolder.isRoot(bookmarkViewModel.getCurrentFolder()) && (fromPos == 0 || toPos == 0)) {
                    return false;
                }
                if (toPos >= bookmarkViewModel.getFolderCount()) {
                    return false;
                }
            }

            // The adapter is moved at once so the row follows the finger. The view model is told
            // in onMoved.
            recyclerAdapter.moveItem(fromPos, toPos);

            return true;
        }

        @Override
        public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
            super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
            // Each step is previewed in the view model. The last target is remembered so the final
            // position can be committed when the drag ends.
            bookmarkViewModel.previewMove(fromPos, toPos);
            toPosition = toPos;
        }
    }

    /**
     * The main view model is scoped to the parent fragment, so it is shared with it. The bookmark
     * view model belongs to this fragment alone.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainViewModel = new ViewModelProvider(requireParentFragment(), AppEnvironment.getFactory()).get(HistoryViewModel.class);
        bookmarkViewModel = new ViewModelProvider(this, AppEnvironment.getFactory()).get(BookmarkListViewModel.class);
    }

    /**
     * Without a cache entry, navigateTo receives null. A saved non-empty query is put back into
     * the field and searched in the saved folder directly. Otherwise the saved folder is opened,
     * which is the empty string if the entry has none.
     */
    public final void restoreState() {
        Bundle bundle = CacheStore.getInstance().get("BOOKMARK_CACHE");
        if (bundle == null) {
            bookmarkViewModel.navigateTo(null);
            return;
        }
        stickyHeaderList.setScrollY(bundle.getInt("scrollY", 0));

        String restoreFolder = bundle.getString("folder", "");
        String restoreQuery = bundle.getString("query", "");

        if (!restoreQuery.isEmpty()) {
            searchEditText.setText(restoreQuery);
            bookmarkViewModel.searchIn(restoreQuery, restoreFolder);

        } else {
            bookmarkViewModel.navigateTo(restoreFolder);
        }
    }

    /**
     * Folder and query are always written. scrollY, the first visible position and that child's
     * top offset are added only when a row is laid out. For example, with row 12 at top -40,
     * restoring later calls scrollToPositionWithOffset(12, -40).
     */
    public final void saveScrollState() {
        if (recyclerView == null || recyclerView.getLayoutManager() == null) {
            return;
        }
        CacheStore.Editor editor = CacheStore.edit().key("BOOKMARK_CACHE")
                .ttl(3 * 60)
                .putString("folder", bookmarkViewModel.getCurrentFolder())
                .putString("query", searchEditText.getText().toString());
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        View firstChild = layoutManager.getChildAt(0);
        if (firstChild != null) {
            editor.putInt("scrollY", ((ViewGroup) recyclerView.getParent()).getScrollY())
                    .putInt("position", layoutManager.getPosition(firstChild))
                    .putInt("offset", firstChild.getTop());
        }
        editor.commit();
    }

    /**
     * Returns without scrolling when the list or its layout manager is missing. Otherwise it puts
     * the given adapter position at the given pixel offset from the top.
     */
    public final void restoreScrollState(int position, int offset) {
        if (recyclerView == null || recyclerView.getLayoutManager() == null) {
            return;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        layoutManager.scrollToPositionWithOffset(position, offset);
    }

    /**
     * Builds the layout in code. A full-size FrameLayout holds the sticky list, the empty view on
     * top of it, and a 48 dp action bar at the bottom. The list keeps a 48 dp bottom margin so the
     * bar never covers it. -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new ViewWrapper<>(new FrameLayout(requireContext()))
                .size(-1, -1)
                .get();

        stickyHeaderList = new ViewBuilder<>(
                new StickyHeaderLayout(requireContext()),
                new ViewGroup.MarginLayoutParams(-1, -1)
        )
                .marginBottom(DimenUtils.dp(requireContext(), 48))
                .apply(it -> it.setStickyHeaderEnabled(false))
                .build();

        recyclerView = new ViewWrapper<>(new RecyclerView(requireContext()))
                .size(-1, -1)
                .configure(recyclerView -> {
                    recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                    ViewUtils.applyDefaults(recyclerView);
                })
                .get();

        searchEditText = new ViewBuilder<>(
                new EditText(requireContext()),
                new FrameLayout.LayoutParams(-1, -2)
        )
                .padLeft(DimenUtils.dp(requireContext(), 14))
                .padTop(DimenUtils.dp(requireContext(), 10))
                .padRight(DimenUtils.dp(requireContext(), 16))
                .padBottom(DimenUtils.dp(requireContext(), 10))
                .setBackgroundResource(R.drawable.a)
                .apply(this::styleSearchEditText)
                .build();

        stickyHeaderList.addView(recyclerView);
        // The search field is set as the sticky layout's header. Sticky behaviour was switched off
        // above.
        stickyHeaderList.setHeaderView(searchEditText);

        emptyView = ViewUtils.createEmptyView(requireContext());
        emptyView.setVisibility(View.GONE);

        actionBar = new ViewBuilder<>(
                new ActionBar(requireContext()),
                new FrameLayout.LayoutParams(-1, DimenUtils.dp(requireContext(), 48))
        )
                .setGravity(Gravity.BOTTOM)
                .apply(this::buildActionItems)
                .build();

        root.addView(stickyHeaderList);
        root.addView(emptyView);
        root.addView(actionBar);
        return root;
    }

    /**
     * The action button opens the sort menu, where another mode can be chosen that allows
     * reordering.
     */
    public final void showSortHint() {
        int count = this.retryCount;
        if (count > 3) {
            return;
        }
        count++;
        this.retryCount = count;
        RetrySnackbar snack = new RetrySnackbar(requireActivity(), R.string.cp, R.string.p4, () -> {
            this.showSortMenu();
        });
        snack.show();
    }

    /**
     * Adds the .html extension and creates the file in Downloads. If that fails, it stops silently
     * before any dialog is shown. The path passed on is built from the display name the file
     * actually received, so the success alert can show it.
     */
    private void saveHtmlToDownloads(String baseName) {
        final String fileName = baseName + ".html";
        Uri uri = FileUtils.createFile(requireContext(), Environment.DIRECTORY_DOWNLOADS, fileName, "text/html");
        if (uri == null) return;
        String displayName = FileUtils.getDisplayName(requireContext(), uri);
        String saveFileName = PathUtils.join(Environment.DIRECTORY_DOWNLOADS, displayName);
        exportToFile(uri, saveFileName);
    }

    /**
     * Runs when exportHtml could not open the create-document picker. It goes through
     * requestPermissionAndSave so that permission is requested on API levels that need it.
     */
    private void retrySave(String baseName) {
        requestPermissionAndSave(baseName);
    }

}
