/*
 * Shows saved offline pages in a list under a search field, with a bottom action bar for
 * selecting, deleting and exporting them. onCreateView builds the views in code, then
 * onViewCreated wires selection, adapter, search and LiveData observers in that order. repository
 * pushes items and an empty flag back into the adapter and the bar. One SelectionManager drives
 * row highlighting, the bar items' state and the back handler. A single page is exported by
 * copying from pendingUri; several are zipped into a temp file and copied out, both on an io
 * scheduler. The query and scroll position are saved to CacheStore on pause and restored on the
 * next load.
 */
package app.offline;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;

import browser.centent.com.R;

import lib.support.ui.dialog.AlertDialogBuilder;
import lib.support.ui.common.BundleBuilder;
import base.kit.ui.cache.CacheStore;
import lib.base.ui.contract.CreateDocumentContract;
import lib.base.ui.selection.SelectionManager;
import lib.ui.kit.list.ItemDecor;
import lib.common.ui.holder.ItemHolder;
import lib.ui.kit.list.ItemViews;
import lib.common.ui.recycler.RecyclerAdapter;
import lib.ui.kit.list.decoration.GroupDecoration;
import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.DimenUtils;
import lib.support.ui.util.FragmentUtils;
import lib.common.ui.util.ThemeUtils;
import lib.support.ui.util.ToastUtils;
import lib.common.ui.builder.ViewBuilder;
import lib.base.ui.builder.ViewWrapper;
import base.kit.ui.view.ActionBar;
import base.kit.ui.view.StickyHeaderLayout;

import app.browser.main.HistoryViewModel;
import app.browser.common.decor.DecorAdapter;
import app.browser.common.decor.DecorStyle;
import app.browser.ui.util.TextSizeUtils;
import app.script.rules.IntentUtils;
import app.script.rules.ViewUtils;
import app.script.rules.FileUtils;
import app.script.rules.PathUtils;
import app.script.rules.ShareUtils;
import app.script.rules.TimestampUtils;
import app.browser.common.util.ZipUtils;
import app.browser.env.AppEnvironment;

import app.browser.icon.DrawableUtils;
import app.ui.lifecycle.LifecycleBinder;
import app.browser.common.rx.TextChangeObservable;
import app.browser.data.model.OfflineItem;
import app.browser.pdf.PdfViewerFragment;
import io.reactivex.rxjava3.core.Observable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Фрагмент для управления кэшем офлайн-страниц.
 *
 * <p>Отображает список сохраненных страниц (MHT, PDF), позволяет выполнять поиск, удаление,
 * экспорт (сохранение в другое место, отправка) и открытие файлов.
 */
public class OfflineCacheFragment extends Fragment {
    /**
     * Key under which saveScrollState writes the query and scroll position, and under which
     * setupSearch and restoreScrollState read them back.
     */
    private static final String CACHE_NAME = "OFFLINE_CACHE";

    public final SelectionManager selection = new SelectionManager();
    public final DecorAdapter itemHelper = new DecorAdapter();
    /**
     * The launchers are registered during field initialization, which meets the rule that
     * registerForActivityResult must run before the fragment is created. The PDF and MHT launchers
     * both deliver to onPdfPicked, which copies whatever pendingUri holds.
     */
    public final androidx.activity.result.ActivityResultLauncher<String> pdfLauncher = registerForActivityResult(
            new CreateDocumentContract("application/pdf"),
            this::onPdfPicked
    );
    public final androidx.activity.result.ActivityResultLauncher<String> mhtLauncher = registerForActivityResult(
            new CreateDocumentContract("multipart/related"),
            this::onPdfPicked
    );
    /**
     * Used only for multi-page export. onZipPicked reads the current selection when the result
     * arrives, so the selection must still hold the chosen rows at that point.
     */
    public final androidx.activity.result.ActivityResultLauncher<String> zipLauncher = registerForActivityResult(
            new CreateDocumentContract("application/zip"),
            this::onZipPicked
    );
    /**
     * A back press unwinds in steps: first it leaves selection mode, then it clears a non-empty
     * search query, and only then does it pass the press on.
     */
    public final androidx.activity.OnBackPressedCallback backCallback
            = new androidx.activity.OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (selection.isEnabled()) {
                selection.setEnabled(false);
            } else if (searchInput.getText().length() > 0) {
                searchInput.setText("");
                searchInput.clearFocus();
            } else {
                // The callback disables itself first so the activity's dispatcher skips it;
                // otherwise onBackPressed would route straight back here.
                setEnabled(false);
                OfflineCacheFragment.this.requireActivity().onBackPressed();
            }
        }
    };
    /**
     * Set on the first item delivery so the saved scroll position is applied once, not on every
     * later search result.
     */
    public boolean restored = false;
    public HistoryViewModel viewModel;
    public OfflinePageViewModel repository;
    public RecyclerAdapter<OfflineItem> adapter;
    /**
     * Source of a single-file export. It is set just before the PDF or MHT launcher starts and is
     * read by copyCachedFile once a target is chosen.
     */
    public Uri pendingUri = null;

    public EditText searchInput;
    public RecyclerView recyclerView;
    public ActionBar bottomBar;
    public TextView emptyView;

    public ActionBar.ActionItem selectAllItem;
    public ActionBar.ActionItem deleteItem;
    public ActionBar.ActionItem selectModeItem;
    public ActionBar.ActionItem exportItem;

    /**
     * The back callback is active only while the shared toolbar mode is 3; in any other mode back
     * presses bypass it.
     */
    private void updateBackCallback(Integer toolbarMode) {
        backCallback.setEnabled(toolbarMode.intValue() == 3);
    }

    /**
     * Decorations are updated before the adapter so that group boundaries match the rows being
     * bound. Restoring the scroll here means it happens once real rows exist.
     */
    private void onItemsLoaded(List<OfflineItem> items) {
        itemHelper.setItems(items, OfflineItem::getGroupKey);
        adapter.setItems(items);

        restoreScrollState();
    }

    /**
     * An empty list also disables the selection-mode toggle, so selection cannot start when there
     * is nothing to pick.
     */
    private void updateEmptyState(Boolean isEmpty) {
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        selectModeItem.setDisabled(isEmpty);
        bottomBar.updateAction(selectModeItem);
    }

    private void onQueryChanged(CharSequence query) {
        repository.search(query.toString());
    }

    /**
     * In selection mode a tap toggles the row and rebinds it to update its highlight; otherwise
     * the tap opens the page with action 0.
     */
    private void onItemClick(View view, int position) {
        if (selection.isEnabled()) {
            selection.toggle(position);
            adapter.notifyItemChanged(position);
        } else {
            OfflineItem item = adapter.getItem(position);

            openItem(item, 0);
        }
    }

    /**
     * In selection mode this returns false, so the long press stays unhandled and no menu appears.
     * Otherwise the row's popup is shown and the event is consumed.
     */
    private boolean onItemLongClick(View view, int position) {
        if (selection.isEnabled()) return false;

        OfflineItem item = adapter.getItem(position);

        showItemMenu(view, item, position);

        return true;
    }

    private void onActionClicked(View view, ActionBar.ActionItem action) {
        int id = action.getId();

        // Works as a select-all toggle: if every row is already selected, all are cleared;
        // otherwise all are selected. For example, 4 rows with 2 selected calls selectRange(0, 4),
        // and 4 of 4 selected calls unselectRange(0, 4).
        if (id == R.id.dt) {
            int count = adapter.getItemCount();

            if (count == 0) return;

            int end = 0 + count;

            if (end == selection.getCount()) {
                selection.unselectRange(0, count);
            } else {
                selection.selectRange(0, count);
            }

            // Rebinds every row so the highlights follow the new selection.
            adapter.notifyItemRangeChanged(0, end);
        } else if (id == R.id.dn) {
            confirmDeleteSelected();
        } else if (id == R.id.dp) {
            exportSelected();
        } else if (id == R.id.at) {
            selection.setEnabled(!selection.isEnabled());
        }
    }

    /**
     * The popup id, not the row index, picks the action. The ids match those built in
     * showItemMenu: PDFs offer 1 and 2, other pages offer 5 and 6, and every item offers 3 and 4.
     */
    private void onPopupItemClicked(OfflineItem item, int position, AdapterView<?> adapter, View view, int index, long id) {
        boolean isPdf = item.isPdf();
        switch ((int) id) {
            case 1:
                // openItem ignores the action for PDFs, so id 1 only opens the viewer.
                openItem(item, 2);
                break;
            case 2:
                try {
                    Intent shareIntent = ShareUtils.createShareIntent(requireContext(), item.getUri(), item.getMimeType());

                    startActivity(shareIntent);
                } catch (Exception e) {
                    timber.log.Timber.e(e);
                }
                break;
            case 3:
                // Recorded before launching so that onPdfPicked knows which cached file to copy
                // when the target arrives.
                pendingUri = item.getUri();

                try {
                    if (isPdf) {
                        pdfLauncher.launch(item.getTitle() + ".pdf");
                    } else {
                        mhtLauncher.launch(item.getTitle() + ".mht");
                    }
                } catch (Exception e) {
                    timber.log.Timber.e(e);
                }
                break;
            case 4:
                showDeleteConfirm(item, position);
                break;
            case 5:
            case 6:
                // Id 5 maps to load action 2, and id 6 maps to action 1.
                openItem(item, id == 5L ? 2 : 1);
                break;
        }
    }

    public final void setupAdapter() {
        // Each row's icon is resized and tinted once, when its view is created, and the subtitle
        // is limited to one line ellipsized in the middle. onBindItem then fills in only per-item
        // data.
        adapter = new RecyclerAdapter<OfflineItem>(ItemViews.getLayout(), new ArrayList<>()) {

            @Override
            public void onItemViewCreated(View view) {
                ImageView iconView = view.findViewById(ItemViews.ICON);
                ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();

                if (layoutParams != null) {
                    layoutParams.height = DimenUtils.getDimensionPixelSize(iconView.getContext(), R.dimen.az);
                    layoutParams.width = DimenUtils.getDimensionPixelSize(iconView.getContext(), R.dimen.az);

                    iconView.setLayoutParams(layoutParams);
                }

                iconView.setColorFilter(ThemeUtils.resolveColor(view.getContext(), R.attr.a5));

                TextView labelView = view.findViewById(ItemViews.SUBTITLE);

                labelView.setMaxLines(1);
                labelView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            }

            @Override
            public void onBindItem(final ItemHolder holder, OfflineItem item, final int position) {
                // In selection mode the background shows the selection colour or none. Outside it
                // a drawable is set again, because recycled views may still carry a selection
                // colour.
                if (selection.isEnabled()) {
                    holder.itemView.setBackgroundColor(selection.isSelected(position)
                            ? DimenUtils.getColor(OfflineCacheFragment.this.requireContext(), R.color.l) : 0);
                } else {
                    ActionBarIcons.setBackground(holder.itemView,
                            DimenUtils.getDrawable(OfflineCacheFragment.this.requireContext(), R.drawable.s));
                }

                holder.setText(ItemViews.TITLE, item.getTitle());
                holder.setText(ItemViews.SUBTITLE, IntentUtils.formatTime(item.getTime()));
                // The icon depends only on whether the page is a PDF.
                holder.setImageResource(ItemViews.ICON, item.isPdf() ? R.drawable.bx : R.drawable.bz);
            }
        };

        adapter.setOnItemClickListener(OfflineCacheFragment.this::onItemClick);
        adapter.setOnItemLongClickListener(OfflineCacheFragment.this::onItemLongClick);

        recyclerView.setAdapter(adapter);
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        // The item decoration reads group info from itemHelper for each position, so itemHelper
        // has to be updated together with the adapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        ViewUtils.applyListStyle(recyclerView);
        itemHelper.setStyle(new DecorStyle(requireContext()));

        GroupDecoration itemDecorator = new GroupDecoration(requireContext(), itemHelper::getDecor);

        itemDecorator.setColor(ThemeUtils.resolveColor(requireContext(), R.attr.i));

        recyclerView.addItemDecoration(itemDecorator);
    }

    public final void setupSelection() {
        // Keeps the bottom bar in step with the selection. Count changes update titles and enabled
        // state; mode changes rebind all rows and show or hide the selection actions.
        selection.setListener(new SelectionManager.Listener() {
            @Override
            public void onCountChanged(int count) {
                // All rows count as selected only when at least one is selected and the count
                // equals the row count. With 5 rows and 5 selected the select-all title switches;
                // with 0 rows it never does.
                boolean allSelected = count > 0 && adapter.getItemCount() == count;

                selectAllItem.setTitle(getString(allSelected ? R.string.cq : R.string.o3));
                deleteItem.setDisabled(count <= 0);
                deleteItem.setHighlighted(count > 0);
                // When rows are selected, the delete title is formatted with their number; for
                // example, a count of 3 fills R.string.ej with 3.
                deleteItem.setTitle(count == 0 ? getString(R.string.s) : getString(R.string.ej, count));
                exportItem.setDisabled(count <= 0);
                bottomBar.updateActions(selectAllItem, deleteItem, exportItem);
            }

            @Override
            public void onModeChanged(boolean enabled) {
                adapter.notifyDataSetChanged();

                OfflineCacheFragment.this.updateSelectionUi(enabled);

                // Entering the mode refreshes the count-dependent items at once, because no count
                // change may follow.
                if (enabled) {
                    onCountChanged(selection.getCount());
                }
            }
        });
    }

    private void styleSearchInput(EditText editText) {
        // Text size and colours are resolved from the context at runtime; the field takes plain
        // text and offers the done IME action.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.getTextSize(requireContext()));
        editText.setTextColor(ThemeUtils.resolveColor(requireContext(), R.attr.a7));
        editText.setHintTextColor(ThemeUtils.resolveColor(requireContext(), R.attr.a6));
        editText.setCompoundDrawablePadding(ActionBarIcons.dp(requireContext(), 12.0F));
        editText.setHint(R.string.nx);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        ActionBarIcons.setStartDrawable(editText, DrawableUtils.createIcon(requireContext(), R.drawable.bb, R.string.qd));
    }

    private void setupBottomBar(ActionBar bar) {
        // The three selection actions start hidden, and delete and export also start disabled.
        // updateSelectionUi and the count listener reveal and enable them, while the mode toggle
        // is the end action and is never hidden here.
        selectAllItem = new ActionBar.ActionItem(R.id.dt, getString(R.string.o3));
        selectAllItem.setHidden(true);

        deleteItem = new ActionBar.ActionItem(R.id.dn, getString(R.string.s));
        deleteItem.setDestructive(true);
        deleteItem.setDisabled(true);
        deleteItem.setHidden(true);

        exportItem = new ActionBar.ActionItem(R.id.dp, getString(R.string.gp));
        exportItem.setDisabled(true);
        exportItem.setHidden(true);

        selectModeItem = new ActionBar.ActionItem(R.id.at, getString(R.string.x));

        bar.addAction(selectAllItem);
        bar.addAction(deleteItem);
        bar.addAction(exportItem);
        bar.addEndAction(selectModeItem);
    }

    public final void observeViewModel() {
        // All observers are tied to getViewLifecycleOwner(). Item loads need adapter, and the empty state needs
        // selectModeItem, so this runs after both exist.
        repository.getPages().observe(getViewLifecycleOwner(), items -> onItemsLoaded((List) items));
        repository.getEmpty().observe(getViewLifecycleOwner(), this::updateEmptyState);
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);
        viewModel.toolbarMode.observe(getViewLifecycleOwner(), this::updateBackCallback);
    }

    public final void setupSearch() {
        // The previously saved query is put back before subscribing, so the field shows it again
        // when the view returns.
        Bundle args = CacheStore.getInstance().get(CACHE_NAME);

        if (args != null) {
            searchInput.setText(args.getString("query", ""));
        }

        // Text changes are debounced by 200 ms, so typing triggers one search after a pause;
        // errors are only logged.
        TextChangeObservable.of(searchInput)
                .debounce(200L, TimeUnit.MILLISECONDS)
                .to(LifecycleBinder.bind(getViewLifecycleOwner()))
                .subscribe(this::onQueryChanged, timber.log.Timber::d);

        bottomBar.setOnActionClickListener(this::onActionClicked);
    }

    /**
     * PDFs open in the in-app viewer by path. Every other page is handed to the history view model
     * together with the action code.
     */
    public final void openItem(OfflineItem item, int action) {
        if (item.isPdf()) {
            openPdf(item.getPath());
        } else {
            viewModel.load(item.getPath(), action);
        }
    }

    public final void openPdf(String path) {
        // A null or empty path does nothing.
        if (path == null || path.isEmpty()) return;
        Bundle args = BundleBuilder.create().putString("pdfPath", path).build();

        // The viewer is opened through getParentFragment(), not through this fragment.
        FragmentUtils.open(getParentFragment(), PdfViewerFragment.class, args);
    }

    public final void saveScrollState() {
        // Saving is skipped when there is no list view or no layout manager.
        if (recyclerView == null || recyclerView.getLayoutManager() == null) {
            return;
        }

        // All values go into one CacheStore entry under CACHE_NAME with lifetime 180.
        CacheStore.Editor builder
                = CacheStore.edit().key(CACHE_NAME)
                .lifetime(180);

        if (searchInput != null) {
            builder.putString("query", searchInput.getText().toString());
        }

        LinearLayoutManager layoutManager
                = (LinearLayoutManager) recyclerView.getLayoutManager();

        // Saves the adapter position of the first attached child and its top edge. For example,
        // position 12 at top -40 is later restored through scrollToPositionWithOffset(12, -40), so
        // that row sits partly scrolled off, as before.
        View firstView = layoutManager.getChildAt(0);

        if (firstView != null) {
            builder
                    .putInt("position", layoutManager.getPosition(firstView))
                    .putInt("offset", firstView.getTop());
        }

        builder.save();
    }

    private void restoreScrollState() {
        // restored is set before the cache is read, so later loads such as each search result
        // never jump back.
        if (restored) return;

        restored = true;

        Bundle args = CacheStore.getInstance().get(CACHE_NAME);

        // If there is no saved entry, the list stays at its default top position.
        if (args != null && recyclerView != null && recyclerView.getLayoutManager() != null) {
            int position = args.getInt("position", 0);
            int offset = args.getInt("offset", 0);

            LinearLayoutManager layout = (LinearLayoutManager) recyclerView.getLayoutManager();

            layout.scrollToPositionWithOffset(position, offset);
        }
    }

    /**
     * The mode toggle's title flips between two strings, and the selection actions are visible
     * only while selecting.
     */
    public final void updateSelectionUi(boolean selected) {
        selectModeItem.setTitle(getString(selected ? R.string.ff : R.string.x));
        selectAllItem.setHidden(!selected);
        deleteItem.setHidden(!selected);
        exportItem.setHidden(!selected);
        bottomBar.updateActions(selectModeItem, selectAllItem, deleteItem, exportItem);
    }

    /**
     * The menu ids are fixed numbers that onPopupItemClicked interprets. position is captured so
     * that delete removes the right row.
     */
    public final void showItemMenu(View view, OfflineItem item, int position) {
        List<AlertDialogBuilder.PopupItem> items = new ArrayList<>();

        if (item.isPdf()) {
            items.add(new AlertDialogBuilder.PopupItem(1, getString(R.string.af)));
            items.add(new AlertDialogBuilder.PopupItem(2, getString(R.string.ll)));
        } else {
            items.add(new AlertDialogBuilder.PopupItem(5, getString(R.string.a_)));
            items.add(new AlertDialogBuilder.PopupItem(6, getString(R.string.aa)));
        }

        items.add(new AlertDialogBuilder.PopupItem(3, getString(R.string.gp)));
        items.add(new AlertDialogBuilder.PopupItem(4, getString(R.string.s)));

        AlertDialogBuilder
                .with(requireContext())
                .items(items, (list, row, index, id) -> onPopupItemClicked(item, position, list, row, index, id))
                .showAsPopup(view);
    }

    private void removeItemAt(int position, View view, AlertDialogBuilder.ButtonAction action) {
        // removePage returns null when nothing was removed, and in that case the list is left
        // untouched.
        OfflineItem item = repository.removePage(position);

        if (item == null) {
            return;
        }

        // The decoration is read before removal because afterwards this position refers to the
        // following row.
        ItemDecor decor = itemHelper.getDecor(position);

        itemHelper.remove(position);
        adapter.notifyItemRemoved(position);

        // When the removed row ended its group, the row above is rebound, because it may now be
        // the group's last row and need a different decoration.
        if (decor.isLastInGroup()) {
            adapter.notifyItemChanged(position - 1, false);
        }
    }

    public final void showDeleteConfirm(OfflineItem item, int position) {
        // A null item shows no dialog.
        if (item == null) return;

        AlertDialogBuilder
                .with(requireContext())
                .title(R.string.s)
                .message(getString(R.string.el, item.getTitle()))
                .positiveButton(android.R.string.ok, (v, action) -> removeItemAt(position, v, action))
                .negativeButton(android.R.string.cancel, null)
                .show();
    }

    private void removeItems(int[] pages, View view, AlertDialogBuilder.ButtonAction action) {
        // Each index goes through the same removal steps as in removeItemAt. Selection mode ends
        // afterwards, which rebinds all rows.
        for (int index : pages) {
            OfflineItem item = repository.removePage(index);

            if (item == null) {
                continue;
            }

            ItemDecor decor = itemHelper.getDecor(index);

            itemHelper.remove(index);
            adapter.notifyItemRemoved(index);

            if (decor.isLastInGroup()) {
                adapter.notifyItemChanged(index - 1, false);
            }
        }

        selection.setEnabled(false);
    }

    public final void confirmDeleteSelected() {
        // Acts only in selection mode with at least one row selected. The confirmation text is a
        // header line followed by one line per selected title.
        if (selection.isEnabled() && selection.getCount() > 0) {
            StringBuilder builder = new StringBuilder();

            builder.append(getString(R.string.k4));

            // The OK handler captures this same array, so the deletion uses the positions as they
            // were when the dialog opened.
            int[] pages = selection.getSelectedPositions(true);

            for (int page : pages) {
                OfflineItem item = adapter.getItem(page);

                builder.append("\n");
                builder.append(getString(R.string.jk, item.getTitle()));
            }

            AlertDialogBuilder
                    .with(requireContext())
                    .title(R.string.s)
                    .message(builder.toString())
                    .positiveButton(android.R.string.ok, (view, action) -> removeItems(pages, view, action))
                    .negativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    private Boolean copyCachedFile(Uri targetUri) {
        boolean success = false;

        // Copies from pendingUri to the chosen target in 1 KB chunks. It returns true only if an
        // output stream opened and the whole input was written, and false on any exception.
        try (BufferedInputStream inputStream
                     = new BufferedInputStream(FileUtils.openInputStream(requireContext(), pendingUri))) {
            try (OutputStream outputStream = FileUtils.openOutputStream(requireContext(), targetUri)) {
                if (outputStream != null) {
                    byte[] buffer = new byte[1024];
                    int bytesRead;

                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                        outputStream.flush();
                    }

                    success = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Only success shows a toast; a failure is silent apart from the printed stack trace.
     */
    private void showCopyResult(Boolean success) {
        if (success) {
            ToastUtils.show(requireContext(), R.string.gv);
        }
    }

    public final void onPdfPicked(Uri uri) {
        // Runs only when a target was chosen and a source was recorded. The copy runs on the io
        // scheduler, and the result is handled on the main thread, bound to the view's lifecycle
        // owner.
        if (uri != null && pendingUri != null) {
            Observable.fromCallable(() -> copyCachedFile(uri))
                    .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .to(LifecycleBinder.bind(getViewLifecycleOwner()))
                    .subscribe(this::showCopyResult, timber.log.Timber::d);
        }
    }

    public final void onZipPicked(Uri uri) {
        // The selected positions are read when the result arrives, so they reflect the selection
        // at that moment.
        int[] pages = selection.getSelectedPositions(false);

        if (uri == null || pages.length == 0) {
            return;
        }

        // A fresh random name gives each export its own temp file.
        String filePath = PathUtils.createTempPath(requireContext(), "temp", UUID.randomUUID().toString());

        if (filePath == null) {
            return;
        }

        List<File> files = new ArrayList<>();

        // Only items with a non-empty URI path are zipped; if none remain, nothing is written.
        for (int page : pages) {
            OfflineItem item = adapter.getItem(page);

            if (item != null && item.getUri() != null) {
                String cachePath = item.getUri().getPath();

                if (cachePath != null && !cachePath.isEmpty()) {
                    files.add(new File(cachePath));
                }
            }
        }

        if (files.isEmpty()) {
            return;
        }

        Observable.fromCallable(() -> zipFilesToUri(filePath, files, uri))
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .to(LifecycleBinder.bind(getViewLifecycleOwner()))
                .subscribe(this::showZipResult, timber.log.Timber::d);
    }

    private Boolean zipFilesToUri(String filePath, List<File> files, Uri targetUri) {
        // Zips into the temp path first, then copies that file to the target. The temp file is
        // deleted only after a successful copy.
        boolean success = ZipUtils.zip(filePath, files);

        if (!success) {
            return false;
        }

        success = FileUtils.copy(requireContext(), Uri.fromFile(new File(filePath)), targetUri);

        if (success) {
            PathUtils.delete(filePath);
        }

        return success;
    }

    private void showZipResult(Boolean success) {
        if (success) {
            ToastUtils.show(requireContext(), R.string.gv);
        }
    }

    public final void exportSelected() {
        // Nothing is exported outside selection mode. One selected page is exported as its own
        // file; two or more are exported as a zip.
        int size = selection.isEnabled() ? selection.getCount() : 0;

        if (size <= 0) {
            return;
        }

        if (size == 1) {
            int[] pages = selection.getSelectedPositions(false);

            if (pages.length == 0) {
                return;
            }

            OfflineItem item = adapter.getItem(pages[0]);

            if (item == null) {
                return;
            }

            pendingUri = item.getUri();

            try {
                if (item.isPdf()) {
                    pdfLauncher.launch(item.getTitle() + ".pdf");
                } else {
                    mhtLauncher.launch(item.getTitle() + ".mht");
                }
            } catch (Exception e) {
                timber.log.Timber.e(e);
            }
        } else {
            // The zip name joins a string resource and the current timestamp with an underscore,
            // in the form "<text>_<time>.zip".
            zipLauncher.launch(String.format(Locale.getDefault(), "%s_%s.zip", getString(R.string.al), TimestampUtils.formatNow()));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A callback from the application environment is applied to this fragment on attach.
        // repository is used from onViewCreated onward but never assigned in this class;
        // CacheRepositoryBinder.bindRepository is the setter shown for it.
        AppEnvironment
                .get(context)
                .getCallbackFactory()
                .create()
                .accept(this);
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);

        // Scoped to the activity, so this HistoryViewModel instance is shared with everything that
        // uses the same activity-scoped provider.
        viewModel
                = new ViewModelProvider(requireActivity(), AppEnvironment.getViewModelFactory())
                .get(HistoryViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        FrameLayout rootLayout
                = new ViewWrapper<>(new FrameLayout(requireContext()))
                .size(
                        MATCH_PARENT,
                        MATCH_PARENT
                )
                .build();

        // The 48 dp bottom margin matches the bottom bar's height, so the bar does not cover the
        // last rows.
        StickyHeaderLayout contentView
                = new ViewBuilder<>(
                new StickyHeaderLayout(requireContext()),
                new ViewGroup.MarginLayoutParams(
                        MATCH_PARENT,
                        MATCH_PARENT
                )
        )
                .marginBottom(
                        ActionBarIcons.dp(
                                requireContext(),
                                48.0F
                        )
                )
                .apply(view -> view.setStickyHeaderEnabled(false))
                .build();

        recyclerView
                = new ViewWrapper<>(new RecyclerView(requireContext()))
                .size(
                        MATCH_PARENT,
                        MATCH_PARENT
                )
                .apply(this::setupRecyclerView)
                .build();

        searchInput
                = new ViewBuilder<>(
                new EditText(requireContext()),
                new FrameLayout.LayoutParams(
                        MATCH_PARENT,
                        WRAP_CONTENT
                )
        )
                .paddingStart(
                        ActionBarIcons.dp(
                                requireContext(),
                                14.0F
                        )
                )
                .paddingTop(
                        ActionBarIcons.dp(
                                requireContext(),
                                10.0F
                        )
                )
                .paddingEnd(
                        ActionBarIcons.dp(
                                requireContext(),
                                16.0F
                        )
                )
                .paddingBottom(
                        ActionBarIcons.dp(
                                requireContext(),
                                10.0F
                        )
                )
                .background(R.drawable.a)
                .apply(this::styleSearchInput)
                .build();

        contentView.addView(recyclerView);
        // The search field is the header of the sticky layout, whose sticky behaviour is turned
        // off.
        contentView.setHeaderView(searchInput);

        emptyView = ViewUtils.createEmptyView(requireContext());
        emptyView.setVisibility(View.GONE);

        bottomBar
                = new ViewBuilder<>(
                new ActionBar(requireContext()),
                new FrameLayout.LayoutParams(
                        MATCH_PARENT,
                        ActionBarIcons.dp(
                                requireContext(),
                                48.0F
                        )
                )
        )
                .gravity(Gravity.BOTTOM)
                .apply(this::setupBottomBar)
                .build();

        // Children are added in drawing order, so the empty view and the bar are drawn over the
        // list.
        rootLayout.addView(contentView);
        rootLayout.addView(emptyView);
        rootLayout.addView(bottomBar);

        return rootLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle args) {
        super.onViewCreated(view, args);

        // Order matters here: the adapter must exist before items are observed, and setupSearch
        // registers the bar's click listener after the adapter is in place.
        setupSelection();
        setupAdapter();
        setupSearch();
        observeViewModel();
    }

    @Override
    public void onPause() {
        // Saving on every pause makes the query and position available when the view is rebuilt.
        saveScrollState();

        super.onPause();
    }
}
