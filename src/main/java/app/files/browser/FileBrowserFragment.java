/*
 * Shows one list that merges download records, virtual entries and scanned files, filtered by a
 * row of category chips and sorted newest first. onViewCreated relies on the views that
 * createContentView builds, and wires up the filter group, scanner, repository, recycler and
 * selection manager. onResume registers this fragment for change and task callbacks, then reloads.
 * reloadList loads on an IO thread and hands the result to the ObservableList, whose observer
 * updates the DecorAdapter, the row adapter and the empty state. Actions that need storage access
 * ask AccessChecker first. A result of 3 sends them to ensureWriteAccess, which parks the item in
 * pendingItem until a permission grant or a tree-picker result runs completePendingOp.
 */
package app.files.browser;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.SimpleItemAnimator;

import browser.centent.com.R;

import com.tuyafeng.support.widget.TYFActionBar;

import lib.support.download.FileRepository;
import lib.support.download.RepositoryFactory;
import lib.support.download.listener.FileChangeListener;
import lib.support.download.listener.TaskListener;
import lib.support.download.model.item.FileItem;
import lib.support.download.model.item.FileTypes;
import lib.support.download.util.FileNameGuesser;
import lib.support.download.util.MimeTypes;
import lib.support.ui.common.BundleBuilder;
import lib.common.ui.builder.ViewBuilder;
import lib.support.ui.contract.OpenTreeContract;
import lib.support.ui.decoration.DecorItem;
import base.kit.ui.recycler.decoration.DividerDecoration;
import lib.support.ui.dialog.AlertDialogBuilder;
import lib.base.ui.selection.SelectionManager;
import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.FragmentUtils;
import lib.common.ui.util.ThemeUtils;
import lib.support.ui.util.ToastUtils;
import base.kit.ui.view.ActionBar;
import lib.support.ui.widget.FilterGroup;
import app.script.rules.UrlUtils;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;

import app.browser.pdf.PdfViewerFragment;
import app.browser.env.AppEnvironment;
import app.browser.common.decor.DecorAdapter;
import app.files.ui.decor.HeaderDecor;
import app.ui.fragment.ActionBarFragment;
import app.ui.lifecycle.LifecycleBinder;
import app.ui.list.ListObserver;
import app.ui.list.ObservableList;
import app.browser.ui.util.TextSizeUtils;
import app.script.rules.ActionBarUtils;
import app.script.rules.FileUtils;
import app.script.rules.KeyboardUtils;
import app.files.ui.util.PermissionHelper;
import app.script.rules.ShareUtils;
import app.script.rules.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The two listener interfaces arrive as onProgressChanged and onItemsChanged. Both route to the
 * private onItemChanged(FileItem, boolean), which rebinds one row in place.
 */
public class FileBrowserFragment extends ActionBarFragment implements FileChangeListener, TaskListener {

    /**
     * A value of 0 disables filtering. Any other value is compared with classifyType's codes: 1
     * audio, 2 video, 3 apk, 5 archive, 6 document, 7 image, 8 other. The checked-change listener
     * in onViewCreated sets it.
     */
    private int filterType = 0;
    /**
     * Holds one decor entry per list position. The observer in observeList keeps it parallel to
     * itemList, and DividerDecoration reads it by position through getDecorAt.
     */
    private final DecorAdapter decorAdapter = new DecorAdapter();

    /**
     * The first back press only leaves selection mode. After that the callback disables itself and
     * asks the activity to go back. Without setEnabled(false), the dispatcher would route the
     * press straight back to this enabled callback.
     */
    private final OnBackPressedCallback backCallback =
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (selectionManager.isActive()) {
                        selectionManager.setActive(false);
                    } else {
                        setEnabled(false);
                        requireActivity().onBackPressed();
                    }
                }
            };

    /**
     * Created in onViewCreated, so onPause, onResume and every action assume the view has been
     * created.
     */
    private FileRepository fileRepository;
    /**
     * A fresh scanner is made each time the view is created, started immediately, and stopped in
     * onDestroyView.
     */
    private FileScanner fileScanner;

    private String currentPath;
    /**
     * Supplies the rows of the adapter. Every change goes through this ObservableList so its
     * observer can notify the adapter and decorAdapter with the same positions.
     */
    private ObservableList<FileItem> itemList;
    private FileAdapter adapter;
    private RecyclerView recyclerView;
    private View emptyView;
    private RadioGroup filterGroup;

    private ActionBar actionBar;
    private ActionBar.ActionItem newFolderAction;
    private ActionBar.ActionItem sortAction;
    private ActionBar.ActionItem deleteAction;
    private ActionBar.ActionItem selectAllAction;

    /**
     * Tracks selected adapter positions. The same positions index itemList, so they go stale if
     * the list is reloaded while a selection exists.
     */
    private SelectionManager selectionManager;

    // permission handling
    private FileItem pendingItem = null;
    /**
     * Registered in a field initializer because activity-result launchers must exist before the
     * fragment is created. A grant resumes whatever operation pendingItem holds.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            PermissionHelper.register(
                    this,
                    () -> { // onGranted
                        completePendingOp();
                    });
    /**
     * Takes the tree URI to start browsing from and returns the chosen tree. A null result means
     * the user backed out, so pendingItem is left as it is.
     */
    private final ActivityResultLauncher<Uri> pickerLauncher =
            registerForActivityResult(
                    new OpenTreeContract(),
                    uri -> { // onResult
                        if (uri == null) return;
                        // Persistable URI grants exist from API 19 on. Taking read and write lets
                        // the stored tree URI keep working after the app restarts.
                        if (Build.VERSION.SDK_INT >= 19) {
                            requireContext().getContentResolver()
                                    .takePersistableUriPermission(
                                            uri,
                                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }

                        // Save the path
                        String uriPath = uri.toString();

                        // The tree URI is stored as a string. currentPath is then re-read, so the
                        // AccessChecker call in completePendingOp judges the item against the
                        // newly chosen location.
                        AppEnvironment.getInstance()
                                .setTreeUri(uriPath);

                        // Re-evaluate current path after update for subsequent operations
                        currentPath = AppEnvironment.getInstance().getCurrentPath();
                        completePendingOp();
                    });

    // ==================== Lifecycle ====================
    @Override
    public void onPause() {
        // Both listeners are removed before the superclass call.
        fileRepository.removeChangeListener(this);
        // Pairs with watchChanges and watchTasks in onResume, so repository callbacks reach this
        // fragment only while it is resumed.
        fileRepository.removeTaskListener(this);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Pairs with fileScanner.start in onViewCreated. Each view instance owns its own scanner.
        fileScanner.stop(requireContext());
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are attached before reloadList, so changes made while the fragment was paused
        // are picked up. On first display, onViewCreated and onResume both start a load.
        fileRepository.watchChanges(this);
        fileRepository.watchTasks(this);

        reloadList();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tied to the view lifecycle owner, so the callback is removed when the view is destroyed
        // and added again with the next view.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);

        filterGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Starts from the current type, so a checked id that matches no chip
                        // leaves filterType unchanged.
                        int newType = filterType;

                        if (checkedId == R.id.b2) {
                            // all
                            newType = 0;
                        } else if (checkedId == R.id.b3) {
                            // apk
                            newType = 3;
                        } else if (checkedId == R.id.b4) {
                            // archive
                            newType = 5;
                        } else if (checkedId == R.id.b6) {
                            // document
                            newType = 6;
                        } else if (checkedId == R.id.b7) {
                            // image
                            newType = 7;
                        } else if (checkedId == R.id.b9) {
                            // video
                            newType = 2;
                        } else if (checkedId == R.id.b8) {
                            // other
                            newType = 8;
                        } else if (checkedId == R.id.b5) {
                            // audio
                            newType = 1;
                        }

                        // Reloads only on a real change. createItemFromInput relies on this:
                        // checking R.id.b2 while another chip is selected moves filterType to 0
                        // and reloads the list that now holds the inserted record.
                        if (newType != filterType) {
                            filterType = newType;

                            reloadList();
                        }
                    }
                });

        // Both scanner events call scrollToItemId. Despite its name, that method only rebinds the
        // matching row and never scrolls.
        fileScanner = new FileScanner(requireContext(),
                new FileScanner.Listener() {
                    @Override
                    public void onItemFound(long id) {
                        scrollToItemId(id);
                    }

                    @Override
                    public void onItemAdded(long id) {
                        scrollToItemId(id);
                    }
                });
        fileScanner.start(requireContext());

        fileRepository = RepositoryFactory.create(requireContext());

        // The layout manager is set before ViewUtils.setupRecycler and the adapter, so later
        // configuration finds a manager in place.
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        ViewUtils.setupRecycler(recyclerView);

        SimpleItemAnimator itemAnimator = new DefaultItemAnimator();
        // Without change animations, the frequent notifyItemChanged calls from progress updates
        // rebind rows in place instead of cross-fading them.
        itemAnimator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(itemAnimator);

        // The header decor is added before any items reach decorAdapter.
        decorAdapter.addDecor(new HeaderDecor(requireContext()));

        // The divider asks decorAdapter per position instead of holding its own copy, so it stays
        // aligned after inserts and removals.
        DividerDecoration divider = new DividerDecoration(requireContext(), decorAdapter::getDecorAt);
        divider.setColor(ThemeUtils.getColor(requireContext(), R.attr.i));
        recyclerView.addItemDecoration(divider);

        // Must exist before the adapter below, which is built from itemList.getItems().
        itemList = new ObservableList<>();

        selectionManager = new SelectionManager();
        selectionManager.addListener(
                new SelectionManager.Listener() {
                    @Override
                    public void onSelectionChanged(int selectedCount) {
                        // The list counts as fully selected only when it is non-empty and every
                        // row is selected. For example, 5 rows with 5 selected gives R.string.cq;
                        // 5 rows with 3 selected, or 0 rows, gives R.string.o3.
                        boolean selectAll =
                                adapter.getCount() > 0 && adapter.getCount() == selectedCount;
                        sortAction.setTitle(
                                selectAll ? getString(R.string.cq) : getString(R.string.o3));
                        // With nothing selected, deleteAction is checked and disabled and shows
                        // R.string.s. With 3 selected, it is unchecked and enabled and shows
                        // R.string.ej formatted with 3.
                        deleteAction.setChecked(selectedCount <= 0);
                        deleteAction.setEnabled(selectedCount > 0);
                        deleteAction.setTitle(
                                selectedCount == 0
                                        ? getString(R.string.s)
                                        : getString(
                                                R.string.ej,
                                                selectedCount));
                        actionBar.updateItems(sortAction, deleteAction);
                    }

                    @Override
                    public void onActiveChanged(boolean active) {
                        // Every row changes its selection mode, so the whole adapter is rebound
                        // rather than a range.
                        adapter.setSelectionMode(active);
                        adapter.notifyDataSetChanged();
                        updateActionBar(active);

                        if (active) {
                            // Runs only on entry, so the sort and delete items show the current
                            // count straight away instead of keeping stale titles.
                            onSelectionChanged(selectionManager.getCount());
                        }
                    }
                });

        // Click, long-click, open and selectable callbacks all forward to private methods, which
        // index itemList with the adapter position.
        adapter = new FileAdapter(itemList.getItems());
        adapter.setOnItemClickListener((v, position) -> onItemClick(v, position));
        adapter.setOnItemLongClickListener((v, position) -> onItemLongClick(v, position));
        adapter.setOnItemOpenListener(
                (v, item) -> {
                    onItemOpen(v, item);
                });
        // The predicate ignores the item and reports whether its position is already selected.
        adapter.setSelectablePredicate((position, item) -> isSelectable(position, item));

        recyclerView.setAdapter(adapter);

        // The observer is attached before the first load, so the first onDataSet reaches
        // decorAdapter, the adapter and the empty state.
        observeList();
        reloadList();

        currentPath = AppEnvironment.getInstance().getCurrentPath();

        actionBar.setOnActionClickListener((v, item) -> onActionClick(v, item));
    }

    /**
     * Defaults to true when there are no arguments or the key is absent. createArguments writes
     * the same key.
     */
    public boolean isDraggable() {
        return getArguments() == null || getArguments().getBoolean("draggable", true);
    }

    /**
     * Builds the whole layout in code inside one FrameLayout. A 36dp chip strip sits at the top
     * and a 48dp action bar at the bottom. The recycler and the empty text take 36dp top and 48dp
     * bottom margins so they fit between the two. A size of -1 means MATCH_PARENT and -2 means
     * WRAP_CONTENT.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        HorizontalScrollView filterScroll =
                new ViewBuilder<>(
                                new HorizontalScrollView(requireContext()),
                                new FrameLayout.LayoutParams(-1, ActionBarIcons.dpToPx(requireContext(), 36)))
                        .configure(
                                scroll -> {
                                    scroll.setHorizontalScrollBarEnabled(false);
                                    scroll.setVerticalScrollBarEnabled(false);
                                })
                        .build();
        // setupFilters checks R.id.b2 during build, before onViewCreated attaches the listener. No
        // reload fires, and filterType stays 0 to match.
        filterGroup =
                new ViewBuilder<>(
                                new FilterGroup(requireContext()),
                                new FrameLayout.LayoutParams(-1, -1))
                        .marginHorizontal(ActionBarIcons.dpToPx(requireContext(), 12))
                        .paddingHorizontal(1, 2)
                        .configure(group -> setupFilters(group))
                        .build();
        recyclerView =
                new ViewBuilder<>(
                                new RecyclerView(requireContext()),
                                new FrameLayout.LayoutParams(-1, -1))
                        .setMarginTop(ActionBarIcons.dpToPx(requireContext(), 36))
                        .setMarginBottom(ActionBarIcons.dpToPx(requireContext(), 48))
                        .build();
        emptyView =
                new ViewBuilder<>(
                                new TextView(requireContext()),
                                new FrameLayout.LayoutParams(-2, -2))
                        .setMarginTop(ActionBarIcons.dpToPx(requireContext(), 36))
                        .setMarginBottom(ActionBarIcons.dpToPx(requireContext(), 48))
                        .setGravity(Gravity.CENTER)
                        .configure(textView -> styleEmptyView(textView))
                        .build();
        // setupActions runs while the bar is built, so every action item exists before the
        // selection listener or updateActionBar touches it.
        actionBar =
                new ViewBuilder<>(
                                new ActionBar(requireContext()),
                                new FrameLayout.LayoutParams(-1, ActionBarIcons.dpToPx(requireContext(), 48)))
                        .setGravity(Gravity.BOTTOM)
                        .configure(this::setupActions)
                        .build();

        FrameLayout contentFrame =
                new ViewBuilder<>(
                                new FrameLayout(requireContext()),
                                new FrameLayout.LayoutParams(-1, -1))
                        .build();

        // FrameLayout draws children in the order they are added, so the action bar, added last,
        // sits above the list.
        filterScroll.addView(filterGroup);
        contentFrame.addView(filterScroll);
        contentFrame.addView(recyclerView);
        contentFrame.addView(emptyView);
        contentFrame.addView(actionBar);

        return contentFrame;
    }

    @Override
    public void onActionBarCreated(TYFActionBar bar) {
        super.onActionBarCreated(bar);
        ActionBarUtils.setTitle(bar, getString(R.string.w));
    }

    /**
     * Progress ticks ask for a partial rebind; item changes ask for a full one.
     */
    @Override
    public void onProgressChanged(FileItem item, long current, long total) {
        onItemChanged(item, true);
    }

    @Override
    public void onItemsChanged(FileItem item, int count, int progress) {
        onItemChanged(item, false);
    }

    // ==================== Private Methods ====================

    // Action bar
    private void onActionClick(View view, ActionBar.ActionItem actionItem) {
        // Dispatches on the action id. R.id.dm opens the new-item dialog, R.id.action_select_all
        // toggles selection mode, R.id.dt toggles select-all and select-none, and R.id.dn asks to
        // delete the selection.
        if (actionItem.getId() == R.id.dm) {
            showNewItemDialog();
        } else if (actionItem.getId() == R.id.action_select_all) {
            selectionManager.setActive(!selectionManager.isActive());
        } else if (actionItem.getId() == R.id.dt) {
            // With 4 rows and 2 selected, all 4 become selected. With 4 of 4 selected, all are
            // cleared. An empty list does nothing.
            int count = adapter.getCount();
            if (count == 0) return;

            if (count == selectionManager.getCount())
                selectionManager.deselectRange(0, count);
            else selectionManager.selectRange(0, count);

            // The whole range is rebound because any row's selection state may have changed.
            adapter.notifyRangeChanged(0, count);
        } else if (actionItem.getId() == R.id.dn) {
            confirmDeleteSelected();
        }
    }

    private void confirmDeleteSelected() {
        // Does nothing outside selection mode or with nothing selected. The checkbox state later
        // arrives as choice.checked in collectSelectedIds.
        if (!selectionManager.isActive() || selectionManager.getCount() <= 0) return;

        AlertDialogBuilder.create(requireContext())
                .setTitle(R.string.s)
                .setMessage(
                        getString(
                                R.string.k5,
                                selectionManager.getCount()))
                .addCheckbox(
                        getString(R.string.k1),
                        false)
                .setPositiveButton(
                        android.R.string.ok,
                        (view, choice) -> {
                            deleteSelected(view, choice);
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showNewItemDialog() {
        AlertDialogBuilder.create(requireContext())
                .setTitle(R.string.a7)
                .addInputField(0, "https://", R.string.i6, InputType.TYPE_CLASS_TEXT)
                .addInputField(1, "", R.string.h8, InputType.TYPE_CLASS_TEXT)
                .setPositiveButton(
                        R.string.v,
                        (view, choice) -> {
                            createItemFromInput(view, choice);
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void createItemFromInput(View view, AlertDialogBuilder.Choice choice) {
        String[] values = choice.values;
        // Both fields must be present before either is read.
        if (values == null || values.length < 2) return;

        String url = values[0];
        // A URL that is malformed or has an unsupported scheme is rejected with toast R.string.cr,
        // and nothing is created.
        if (!UrlUtils.isValidUrl(url) || !UrlUtils.hasSupportedScheme(url)) {
            ToastUtils.showToast(requireContext(),
                    R.string.cr);
            return;
        }

        String name = choice.values[1];
        // An empty name is replaced by a name guessed from the URL alone.
        if (name == null || name.isEmpty()) name = FileNameGuesser.guess(url, null, null);

        // The extension is taken after the last dot, and it needs extIndex > 0. For report.pdf the
        // extension is pdf. A name with no dot, or one like .hidden, falls back to
        // application/octet-stream.
        int extIndex = name.lastIndexOf('.');
        String mime = extIndex > 0
                ? MimeTypes.mimeFor(name.substring(extIndex + 1), "application/octet-stream")
                : "application/octet-stream";

        FileItem item = new FileItem();
        item.setName(name);
        item.setParent(currentPath);
        item.setUrl(url);
        item.setResumable(true);
        item.setState(8);
        item.setMime(mime);
        item.setPriority(90);

        // Result 2 shows toast R.string.fl. Result 3 hands the item to ensureWriteAccess and skips
        // the insert; completePendingOp later saves it only if the re-check returns 1.
        int err = AccessChecker.check(requireContext(), item, currentPath);
        if (err == 2) {
            ToastUtils.showToast(requireContext(),
                    R.string.fl);
            return;
        } else if (err == 3) {
            ensureWriteAccess(item);
            return;
        }

        // The id is copied onto the item first. An id of 0 or less is treated as a failed insert,
        // and the item is not listed.
        long id = fileRepository.insert(item);
        item.setId(id);
        if (id > 0) {
            FileActions.markChanged(requireContext(), id);
            // Under the all-files chip, the item is inserted at position 0, which matches the
            // newest-first order. Otherwise, checking R.id.b2 triggers a reload that loads it from
            // the repository.
            if (filterGroup.getCheckedRadioButtonId() == R.id.b2) itemList.add(0, item);
            else filterGroup.check(R.id.b2);
            recyclerView.scrollToPosition(0);
        }
    }

    private void setupActions(ActionBar bar) {
        // Three items go in the normal row and select-all is pinned. onActionClick tells them
        // apart by their ids, not by the fields.
        newFolderAction = new ActionBar.ActionItem(R.id.dm, getString(R.string.a7));
        sortAction = new ActionBar.ActionItem(R.id.dt, getString(R.string.o3));
        sortAction.setActive(true);
        deleteAction = new ActionBar.ActionItem(R.id.dn, getString(R.string.s));
        deleteAction.setVisible(true);
        deleteAction.setChecked(true);
        deleteAction.setActive(true);
        selectAllAction = new ActionBar.ActionItem(R.id.action_select_all, getString(R.string.x));

        bar.addItem(newFolderAction);
        bar.addItem(sortAction);
        bar.addItem(deleteAction);
        bar.addPinnedItem(selectAllAction);
    }

    private void updateActionBar(boolean active) {
        // Entering selection mode makes sortAction and deleteAction inactive and newFolderAction
        // active, and leaving reverses this. All four items are pushed to the bar together.
        selectAllAction.setTitle(getString(active ? R.string.ff : R.string.x));
        sortAction.setActive(!active);
        deleteAction.setActive(!active);
        newFolderAction.setActive(active);
        actionBar.updateItems(selectAllAction, sortAction, deleteAction, newFolderAction);
    }

    // Empty view
    private void styleEmptyView(TextView textView) {
        // The empty text starts GONE. setListVisible is the only place that shows it.
        ViewUtils.applyDefaultStyle(textView);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.getDefaultSize(requireContext()));
        textView.setTextColor(ThemeUtils.getColor(requireContext(), R.attr.a8));
        textView.setVisibility(View.GONE);
    }

    // List visibility
    private void setListVisible(boolean showEmpty) {
        // Returns early when the requested state is already shown: a GONE recycler means the empty
        // view is up. For example, showEmpty true with the recycler GONE does nothing.
        if (showEmpty == (recyclerView.getVisibility() == View.GONE)) return;

        // The pinned select-all item is checked whenever the empty state is shown.
        selectAllAction.setChecked(showEmpty);
        actionBar.refreshItem(selectAllAction);

        if (showEmpty) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);

            // The chips are hidden only when the unfiltered list is empty. Under a category filter
            // they stay, so another chip can still be picked.
            if (filterType == 0) filterGroup.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            filterGroup.setVisibility(View.VISIBLE);
        }
    }

    // Filter handling
    private void setupFilters(FilterGroup group) {
        // The list order sets the chip order on screen. Each id matches a branch of the
        // checked-change listener in onViewCreated.
        List<FilterGroup.Item> filters = new ArrayList<>();

        filters.add(new FilterGroup.Item(R.id.b2, getString(R.string.fn)));
        filters.add(new FilterGroup.Item(R.id.b6, getString(R.string.fr)));
        filters.add(new FilterGroup.Item(R.id.b4, getString(R.string.fp)));
        filters.add(new FilterGroup.Item(R.id.b3, getString(R.string.fo)));
        filters.add(new FilterGroup.Item(R.id.b7, getString(R.string.fs)));
        filters.add(new FilterGroup.Item(R.id.b9, getString(R.string.fu)));
        filters.add(new FilterGroup.Item(R.id.b5, getString(R.string.fq)));
        filters.add(new FilterGroup.Item(R.id.b8, getString(R.string.ft)));

        group.setFilters(filters);

        // R.id.b2 starts checked, which matches the initial filterType of 0.
        group.check(R.id.b2);
    }

    // Item click handling
    private void onItemClick(View view, int position) {
        // In selection mode a tap toggles the row and rebinds only that row instead of opening the
        // item.
        if (selectionManager.isActive()) {
            selectionManager.toggle(position);
            adapter.notifyItemChanged(position);
            return;
        }

        FileItem item = itemList.get(position);

        openItem(item);
    }

    private boolean onItemLongClick(View view, int position) {
        // Returns false in selection mode so the long press is not consumed. Otherwise it shows
        // the context menu and consumes the press.
        if (selectionManager.isActive()) return false;

        showItemContextMenu(view, position);
        return true;
    }

    private void onItemOpen(View view, FileItem item) {
        // Folders go to FileActions.openFolder. Other items pass the access check first: 1 saves
        // the item and then marks it changed, 2 shows toast R.string.fl, 3 defers to
        // ensureWriteAccess, and any other code marks it changed directly.
        if (FileTypes.isFolder(item.getType())) {
            FileActions.openFolder(requireContext(), item.getId());
        } else {
            int err = AccessChecker.check(requireContext(), item, currentPath);
            if (err == 1) {
                fileRepository.save(item);
            } else if (err == 2) {
                ToastUtils.showToast(requireContext(),
                        R.string.fl);
                return;
            } else if (err == 3) {
                ensureWriteAccess(item);
                return;
            }

            FileActions.markChanged(requireContext(), item.getId());
        }
    }

    private boolean isSelectable(int position, FileItem item) {
        return selectionManager.isSelected(position);
    }

    // Info view
    private void showItemDetail(int position) {
        // Items with no path show nothing. Otherwise the path is shown under title R.string.t5.
        FileItem item = itemList.get(position);
        String path = item.getPath();
        if (path == null || path.isEmpty()) return;

        ToastUtils.showInfo(requireContext(), path,
                getString(R.string.t5));
    }

    private void showSetDefaultDialog(int position) {
        // The item is captured now, so the dialog's callback acts on this object even if the list
        // changes while the dialog is open.
        FileItem item = itemList.get(position);

        AlertDialogBuilder.create(requireContext())
                .setTitle(R.string.ag)
                .setMessage(
                        getString(
                                R.string.kc,
                                item.getName()))
                .setPositiveButton(
                        android.R.string.ok,
                        (view, choice) -> {
                            acceptFileType(item, view, choice);
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void acceptFileType(FileItem _item, View view, AlertDialogBuilder.Choice choice) {
        // check parent availability
        FileItem item = _item;

        // If the URI exists but is not accessible and the item's parent differs from currentPath,
        // the item is moved under currentPath and the flow continues. If it exists, is not
        // accessible and already sits under currentPath, it stops with no message. A URI that does
        // not exist skips this step.
        boolean folderMatch = true;
        boolean isExists = FileUtils.exists(requireContext(), item.getUri());
        if (isExists) {
            boolean accessible = FileUtils.isAccessible(requireContext(), item.getUri());
            if (!accessible && !currentPath.equals(item.getParent())) {
                item.setParent(currentPath);
            } else {
                folderMatch = accessible;
            }
        }
        if (folderMatch) {
            // Same codes as elsewhere: 2 shows toast R.string.fl, 3 defers to ensureWriteAccess,
            // and anything else saves the item and marks it renamed.
            int err = AccessChecker.check(requireContext(), item, currentPath);
            if (err == 2) {
                ToastUtils.showToast(requireContext(),
                        R.string.fl);
                return;
            } else if (err == 3) {
                ensureWriteAccess(item);
                return;
            } else {
                fileRepository.save(item);
                FileActions.markRenamed(requireContext(), item.getId());
            }
        }
    }

    // Rename operations
    private void showRenameDialog(int position) {
        FileItem item = itemList.get(position);
        // Only file-type items can be renamed.
        if (!FileTypes.isFile(item.getType())) return;

        AlertDialogBuilder.create(requireContext())
                .setTitleText(getString(R.string.n1))
                .addEditField(1, item.getName(), item.getName(), InputType.TYPE_CLASS_TEXT)
                .configureField(1,
                        view -> {
                            final EditText editField = (EditText) view;
                            editField.setSelectAllOnFocus(true);
                            editField.setOnFocusChangeListener(
                                    (v, hasFocus) -> {
                                        if (hasFocus) {
                                            final String fileName = editField.getText().toString();
                                            final int extIndex = fileName.lastIndexOf(".");
                                            // Selects the base name and leaves the extension
                                            // unselected when the dot and extension together are
                                            // under 7 characters. For song.mp3 the length is 8 and
                                            // extIndex is 4; 8 − 4 = 4 < 7, so song is selected.
                                            // For data.backup01, .backup01 is 9 characters, so the
                                            // whole name is selected.
                                            if (extIndex != -1 && (fileName.length() - extIndex) < 7)
                                                editField.setSelection(0, extIndex);
                                            else editField.selectAll();
                                        }
                                    });
                        })
                .setPositiveButton(
                        android.R.string.ok,
                        (view, choice) -> {
                            saveAsNamed(item, view, choice);
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void saveAsNamed(FileItem _item, View view, AlertDialogBuilder.Choice choice) {
        if (ThemeUtils.isTooShort(choice.values, 1)) return;

        String name = choice.values[0];
        // A new name that differs only in case is ignored.
        if (_item.getName().equalsIgnoreCase(name)) return;

        int extIndex = name.lastIndexOf('.');
        // The MIME type is looked up from the new extension, with the item's current MIME as
        // fallback. It is null when there is no usable extension, so finishCopy keeps the old
        // MIME.
        String mime = extIndex > 0 ? MimeTypes.mimeFor(name.substring(extIndex + 1), _item.getMime()) : null;

        // Maybe.fromCallable completes empty when the callable returns null. finishCopy therefore
        // runs only when resolveTargetUri produced a URI. Errors are only logged.
        Maybe.fromCallable(
                () -> {
                    return resolveTargetUri(_item, name, mime);
                   })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(
                        LifecycleBinder.forLifecycle(
                                getViewLifecycleOwner()))
                .subscribe(targetUri -> {
                    finishCopy(_item, mime, targetUri);
                }, timber.log.Timber::d);
    }

    private void openWithSystem(int position) {
        // Stops quietly when KeyboardUtils.hasPermission(this, 2) is false.
        if (!KeyboardUtils.hasPermission(this, 2)) {
            return;
        }

        FileItem item = itemList.get(position);

        // Falls back to ShareUtils.openPath only when canOpenWith returns false and the item has a
        // non-empty path.
        if (!ShareUtils.canOpenWith(requireContext(), item.getUri(), item.getMime())) {
            if (item.getPath() != null && !item.getPath().isEmpty())
                ShareUtils.openPath(requireContext(), item.getPath());
        }
    }

    private void showItemMenu(int position) {
        FileItem item = itemList.get(position);
        // Only real files get the delete-file checkbox and message R.string.k2. Virtual items and
        // non-files get R.string.k3 and a null checkbox label.
        boolean feasibleForRename =
                FileTypes.isFile(item.getType()) && !(item instanceof VirtualItem);

        AlertDialogBuilder.create(requireContext())
                .setTitle(R.string.s)
                .setMessageRes(
                        feasibleForRename
                                ? R.string.k2
                                : R.string.k3)
                .addCheckbox(
                        feasibleForRename
                                ? getString(R.string.k1)
                                : null,
                        false)
                .setPositiveButton(
                        android.R.string.ok,
                        (view, choice) -> {
                            deleteItem(feasibleForRename, item, position, view, choice);
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void finishCopy(FileItem _item, String mime, Uri copiedUri) {
        // The display name is read back from the resolved URI, so the shown name matches what
        // storage reports.
        _item.setName(FileUtils.getDisplayName(requireContext(), copiedUri));
        if (mime != null) _item.setMime(mime);

        _item.setUri(copiedUri);
        fileRepository.save(_item);
        // Passes false for a full rebind, because name, MIME and URI may all have changed.
        onItemChanged(_item, false);
    }

    private Uri resolveTargetUri(FileItem _item, String name, String mime) {
        // If the current URI already carries the requested name, it is reused and nothing is
        // created.
        if (FileUtils.nameMatches(requireContext(), _item.getUri(), name)) return _item.getUri();

        Uri createdFile = FileUtils.createFile(requireContext(), _item.getParent(), name, mime);
        // The new file is used only if FileUtils.isValidTarget accepts it against the old URI. A
        // null return makes the Maybe in saveAsNamed complete empty.
        if (FileUtils.isValidTarget(requireContext(), _item.getUri(), createdFile)) return createdFile;

        return null;
    }

    private int[] collectSelectedIds(AlertDialogBuilder.Choice choice) {
        // Runs on an IO thread from deleteSelected. Each selected position is acted on, and only
        // the positions that succeed are kept.
        int[] origin = selectionManager.getSelectedIds(true);
        int[] children = new int[origin.length];
        int resultCount = 0;

        for (int originIndex : origin) {
            FileItem child = adapter.getItem(originIndex);
            // Non-file rows always get true. File rows get the state of the confirmation checkbox.
            // If selected positions [1,3,4] succeed except for 3, the result is [1,4].
            if (applyToItem(child, !FileTypes.isFile(child.getType()) || choice.checked))
                children[resultCount++] = originIndex;
        }

        // Trims the buffer, which was sized for every selected position, down to the successes.
        return Arrays.copyOf(children, resultCount);
    }

    private void deleteItem(
            boolean feasibleForRename,
            FileItem child,
            int removeIndex,
            View view,
            AlertDialogBuilder.Choice choice) {

        // Items shown without the checkbox always pass true. Real files pass the checkbox state.
        boolean renameable = !feasibleForRename || choice.checked;

        // The work runs on an IO thread and the row is removed on the main thread only if it
        // succeeded. Failures are logged.
        Single.fromCallable(
                        () -> {
                            return tryApplyToItem(child, renameable);
                               })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(
                        LifecycleBinder.forLifecycle(
                                getViewLifecycleOwner()))
                .subscribe(success -> { applyIfChecked(removeIndex, success); }, timber.log.Timber::d);
    }

    private Boolean tryApplyToItem(FileItem child, boolean markRenameOnExists) {
        return applyToItem(child, markRenameOnExists);
    }

    /**
     * Removes by the position captured when the menu opened, so a list changed in the meantime
     * shifts which row goes.
     */
    private void applyIfChecked(int removeIndex, Boolean success) {
        if (success) itemList.removeAt(removeIndex);
    }

    private void deleteSelected(View view, AlertDialogBuilder.Choice choice) {
        // Like deleteItem, but for the whole selection. collectSelectedIds returns the positions
        // to drop.
        Single.fromCallable(
                        () -> {
                            return collectSelectedIds(choice);
                               })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(
                        LifecycleBinder.forLifecycle(
                                getViewLifecycleOwner()))
                .subscribe(removeIndices -> { removeItems(removeIndices); }, timber.log.Timber::d);
    }

    private void removeItems(int[] removeIndices) {
        for (int removeIndex : removeIndices) itemList.removeAt(removeIndex);

        // Selection mode ends after the removals, so the selection is cleared only once the rows
        // are gone.
        selectionManager.setActive(false);
    }

    // Permission handling
    private void ensureWriteAccess(FileItem item) {
        // Clears any earlier parked item first. Each route below parks the new item only if it
        // actually asks for access.
        pendingItem = null;

        if (currentPath.startsWith("content://")) {
            Uri baseUri = Uri.parse(currentPath);

            AlertDialogBuilder.create(requireContext())
                    .setTitleText(
                            getString(R.string.sr))
                    .setMessage(
                            getString(R.string.ke))
                    .setPositiveButton(
                            android.R.string.ok,
                            (view, choice) -> {
                                launchPicker(item, baseUri, view, choice);
                            })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else if (Build.VERSION.SDK_INT >= 23) {
            // Runtime storage permission is requested only on API 23 to 28. On other levels
            // nothing is launched and the item is not retried.
            if (Build.VERSION.SDK_INT < 29) {
                pendingItem = item;
                // A failed launch is logged instead of crashing. pendingItem stays set until a
                // later request replaces it.
                try {
                    permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } catch (Exception e) {
                    timber.log.Timber.e(e);
                }
            }
        }
    }

    private void launchPicker(FileItem item, Uri baseUri, View view, AlertDialogBuilder.Choice choice) {
        // The item is parked only after the user confirms the dialog. The picker callback then
        // completes it.
        pendingItem = item;
        try {
            pickerLauncher.launch(baseUri);
        } catch (Exception e) {
            timber.log.Timber.e(e);
        }
    }

    private void completePendingOp() {
        // Re-checks against the current currentPath, which the picker may have changed. Code 2
        // shows toast R.string.fl and code 3 returns, both keeping pendingItem. Code 1 saves the
        // item before marking it changed, and other codes mark it changed without saving.
        if (pendingItem == null) return;

        int errMode = AccessChecker.check(requireContext(), pendingItem, currentPath);
        if (errMode == 2) {
            ToastUtils.showToast(requireContext(),
                    R.string.fl);
            return;
        } else if (errMode == 3) return;
        else if (errMode == 1) fileRepository.save(pendingItem);

        FileActions.markChanged(requireContext(), pendingItem.getId());

        pendingItem = null;
    }

    private void scrollToItemId(long id) {
        if (adapter == null || recyclerView == null) return;

        // Looks only among scanned items and skips ids the scanner no longer holds. The rebind is
        // posted so it runs on the main thread after the current frame.
        int listIndex = indexOfItem(id, true);
        if (listIndex == -1) return;
        if (fileScanner.findItem(id) == null) return;

        recyclerView.post(
                () -> {
                    adapter.notifyItemChanged(listIndex);
                });
    }

    // File Item operations
    private void onItemChanged(FileItem Item, boolean payload) {
        // Ignores callbacks that arrive before the view exists. The id is matched together with
        // the scanned flag, so a scanned item and a repository record with the same numeric id
        // stay apart.
        if (Item == null || recyclerView == null || adapter == null) return;
        int listIndex = indexOfItem(Item.getId(), Item instanceof ScannedItem);
        if (listIndex == -1) return;
        // Progress updates pass payload 1 so the adapter can rebind part of the row. Other changes
        // pass null for a full rebind.
        itemList.set(listIndex, Item, payload ? 1 : null);
    }

    private boolean applyToItem(FileItem item, boolean renameFile) {
        boolean status = false;
        boolean scanned = item instanceof ScannedItem;

        // VirtualItem is tested first, then ScannedItem, and everything else is treated as a
        // repository record. Scanned items are only marked with the flag and always report
        // success.
        if (item instanceof VirtualItem) {
            status = VirtualFiles.applyVirtual(requireContext(), item);
        } else if (scanned) {
            fileScanner.markItem(item.getId(), renameFile);

            status = true;
        } else {
            // The file at the URI is deleted only when the record deletion succeeded and the flag
            // is true.
            status = fileRepository.delete(item.getId());
            if (status) {
                if (renameFile) {
                    FileUtils.delete(requireContext(),
                            item.getUri());
                }

                // The highlight runs 500 ms later on the main thread, and only if
                // Highlighter.obtain returned an instance.
                Highlighter highlighter = Highlighter.obtain(requireContext());
                recyclerView.postDelayed(
                        () -> {
                            if (highlighter != null) highlighter.highlight(item.getId());
                        },
                        500);
            }
        }

        return status;
    }

    private void showItemContextMenu(View view, int position) {
        List<AlertDialogBuilder.MenuItem> items = new ArrayList<>();

        FileItem item = itemList.get(position);
        int type = item.getType();

        // Menu ids are 1 rename for files, 2 set-default for non-folder repository items with a
        // path, and 4 details when there is a path. Open-with (5) and delete (3) are always added.
        // onOptionSelected dispatches on these ids, not on row order.
        if (FileTypes.isFile(type))
            items.add(new AlertDialogBuilder.MenuItem(1, getString(R.string.n1)));
        if (!FileTypes.isFolder(type) && !(item instanceof ScannedItem)
                && !(item instanceof VirtualItem) && item.getPath() != null
                && !item.getPath().isEmpty())
            items.add(new AlertDialogBuilder.MenuItem(2, getString(R.string.ag)));

        if (item.getPath() != null && !item.getPath().isEmpty())
            items.add(new AlertDialogBuilder.MenuItem(4, getString(R.string.o)));

        items.add(new AlertDialogBuilder.MenuItem(5, getString(R.string.file_open_with)));
        items.add(new AlertDialogBuilder.MenuItem(3, getString(R.string.s)));

        AlertDialogBuilder.create(requireContext())
                .setItems(
                        items,
                        (dialog, row, index, id) -> {
                            onOptionSelected(position, dialog, row, index, id);
                        })
                .showAnchoredTo(view);
    }

    private void onOptionSelected(int position, AdapterView<?> parent, View view, int index, long id) {
        // The menu ids are small ints, so narrowing the long id is lossless.
        int option = (int) id;
        if (option == 1) {
            showRenameDialog(position);
        } else if (option == 2) {
            showSetDefaultDialog(position);
        } else if (option == 3) {
            showItemMenu(position);
        } else if (option == 4) {
            showItemDetail(position);
        } else if (option == 5) {
            openWithSystem(position);
        }
    }

    private int indexOfItem(long id, boolean scanned) {
        List<FileItem> items = itemList.getItems();
        int count = items.size();

        // A linear scan that needs both the id and the scanned flag to match. It returns -1 when
        // nothing matches.
        for (int i = 0; i < count; ++i) if (scanned == items.get(i) instanceof ScannedItem && items.get(i).getId() == id) return i;

        return -1;
    }

    private boolean matchesFilter(FileItem item) {
        // Filter 0 accepts everything without computing a type.
        if (filterType == 0) return true;

        int fileType;
        String ext;
        String mime = "";

        int extIndex = item.getName().lastIndexOf('.');
        if (extIndex > 0) {
            // Lowercasing with Locale.ROOT makes PHOTO.JPG give jpg on every device locale.
            ext = item.getName().substring(extIndex + 1).toLowerCase(Locale.ROOT);
            mime = MimeTypes.mimeFor(ext, "");
        } else ext = "";

        fileType = classifyType(ext, mime);

        return filterType == fileType;
    }

    private int classifyType(String ext, String mime) {
        // With no extension and no MIME type the item counts as other (8).
        if (TextUtils.isEmpty(ext) && TextUtils.isEmpty(mime)) return 8;

        // MIME prefixes are checked before any extension list, so a MIME type starting with audio/
        // wins over the extension.
        if (mime.startsWith("audio/")) return 1;
        if (mime.startsWith("video/")) return 2;
        if (mime.startsWith("image/")) return 7;

        if (ext.equals("apk") || ext.equals("xapk")) return 3;

        // Each list is wrapped in commas and searched for ,ext,, so only whole extensions match.
        // tar finds ,tar, but ar is not found. A text/ MIME type also counts as a document.
        if (mime.startsWith("text/")
                || (!ext.isEmpty() && ",mht,docx,doc,xml,xul,xls,xlsx,json,jsonld,epub,js,pdf,ppt,pptx,ts,azw,rtf,odp,ods,odt,sh,php,py,"
                        .contains("," + ext + ","))) return 6;

        // For example, backup.7z whose MIME type is not audio/, video/, image/ or text/ reaches
        // this list and returns 5.
        if (!ext.isEmpty() && ",zip,gzip,tar,rar,7z,z,tgz,gtar,bz,bz2,".contains("," + ext + ",")) return 5;

        return 8;
    }

    // Data management
    private void observeList() {
        // Every list event keeps decorAdapter in the same positions as the adapter, and
        // getModified() is scaled by 1000 on the way in.
        itemList.addObserver(
                new ListObserver<FileItem>() {
                    @Override
                    public void onDataSet(List<FileItem> items) {
                        decorAdapter.setItems(items, item -> item.getModified() * 1000L);
                        adapter.notifyDataSetChanged();

                        updateEmptyState(FileBrowserFragment.this, items.isEmpty());
                    }

                    @Override
                    public void onItemInserted(int position, FileItem item) {
                        decorAdapter.addItem(item.getModified() * 1000L);
                        adapter.notifyItemInserted(position);

                        updateEmptyState(FileBrowserFragment.this, false);
                    }

                    @Override
                    public void onItemRemoved(int position, FileItem item) {
                        // The decor is read before removal so it can tell whether the removed row
                        // carried a header. If it did, the row above is rebound with payload
                        // false.
                        DecorItem decor = decorAdapter.getDecorAt(position);
                        decorAdapter.removeItemAt(position);
                        adapter.notifyItemRemoved(position);

                        if (decor.isHeader()) adapter.notifyItemChanged(position - 1, false);

                        // Read through the static accessor, because the observer is an anonymous
                        // inner class.
                        updateEmptyState(FileBrowserFragment.this, getItemList(FileBrowserFragment.this).isEmpty());
                    }

                    @Override
                    public void onItemChanged(int position, FileItem item, Object payload) {
                        adapter.notifyItemChanged(position, payload);
                    }
                });
    }

    private void reloadList() {
        // Loading and sorting run on an IO thread. The result is applied on the main thread
        // through the view lifecycle binding, and errors are only logged.
        Single.fromCallable(
                        () -> {
                            return loadFiles();
                               })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(
                        LifecycleBinder.forLifecycle(
                                getViewLifecycleOwner()))
                .subscribe(sortedFiles -> { applyList(sortedFiles); }, timber.log.Timber::d);
    }

    private void applyList(List<FileItem> sortedFiles) {
        // Selection mode survives a reload only if the new list is non-empty. When it does, the
        // old selection is cleared before the list is replaced.
        selectionManager.setActive(selectionManager.isActive() && !sortedFiles.isEmpty());
        if (selectionManager.isActive()) {
            selectionManager.clear();
        }
        // replaceAll fires onDataSet, which resets decorAdapter, rebinds the adapter and updates
        // the empty state.
        itemList.replaceAll(sortedFiles);
    }

    private List<FileItem> loadFiles() {
        List<FileItem> allFiles = new ArrayList<>();

        // Repository records, virtual root entries and scanner items are merged before filtering,
        // so one filter applies to all three sources.
        allFiles.addAll(fileRepository.getAll());
        allFiles.addAll(VirtualFiles.listVirtual(requireContext(),
                VirtualFiles.ROOT));
        allFiles.addAll(fileScanner.getItems());

        List<FileItem> filteredFiles = new ArrayList<>();

        for (FileItem it : allFiles) if (matchesFilter(it)) filteredFiles.add(it);

        // sort by date
        Collections.sort(
                filteredFiles,
                (a, b) -> {
                    // Newest modified first, with ties broken by higher id first. For a(mod 100,
                    // id 3), b(mod 100, id 5) and c(mod 200) the order is c, b, a. Only the sign
                    // of the long difference is returned, because narrowing it to int could flip
                    // the sign.
                    long modifiedDiff = b.getModified() - a.getModified();

                    if (modifiedDiff == 0) modifiedDiff = b.getId() - a.getId();

                    return modifiedDiff > 0 ? 1 : modifiedDiff < 0 ? -1 : 0;
                });

        return filteredFiles;
    }

    // UI updates
    private void updateEmptyState(FileBrowserFragment fragment, boolean isEmpty) {
        // Passes the flag straight on: true shows the empty view, false shows the list.
        fragment.setListVisible(isEmpty);
    }

    // Static accessor for listener usage
    private static ObservableList<FileItem> getItemList(FileBrowserFragment fragment) {
        return fragment.itemList;
    }

    /**
     * Writes the key that isDraggable reads.
     */
    public static Bundle createArguments(boolean draggable) {
        Bundle args = new Bundle();
        args.putBoolean("draggable", draggable);
        return args;
    }

    private void openItem(FileItem item) {
        // Proceeds on API 24 and up, or when KeyboardUtils.hasPermission(this, 0) is true; a null
        // item is ignored. Non-file items then return, and a missing URI shows toast R.string.h7.
        if ((Build.VERSION.SDK_INT >= 24 || KeyboardUtils.hasPermission(this, 0))
                && item != null) {

            if (!FileTypes.isFile(item.getType())) return;

            if (!FileUtils.exists(requireContext(), item.getUri())) {
                ToastUtils.showToast(requireContext(),
                        R.string.h7);
                return;
            }

            boolean started = false;
            // Any exception while building or starting the intent just leaves started false, and
            // the fallback below handles it.
            try {

                Intent intent = ShareUtils.buildOpenIntent(item);

                requireContext().startActivity(intent);
                started = true;

            } catch (Exception ignored) {
            }

            // Fallback to internal PDF viewer if the system has no app that can open it
            if (!started) {
                // Only API 21 and up with the exact MIME type application/pdf opens the viewer, in
                // the parent fragment, under the keys pdfPath and pdfName. Every other case shows
                // toast R.string.lj.
                if (Build.VERSION.SDK_INT >= 21 && "application/pdf".equals(item.getMime())) {

                    FragmentUtils.open(getParentFragment(), PdfViewerFragment.class, BundleBuilder
                            .create()
                            .put("pdfPath", item.getUri().toString())
                            .put("pdfName", item.getName())
                            .build());

                } else
                    ToastUtils.showToast(requireContext(),
                            R.string.lj);
            }
        }
    }
}
