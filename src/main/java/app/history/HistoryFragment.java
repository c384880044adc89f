/*
 * Shows the browsing history as a list under a search header, with a bottom action bar holding a
 * filter action and a delete action, all driven by an activity-scoped HistoryViewModel.
 * onViewCreated builds the adapters and subscribes to the view model's history, empty,
 * selectionMode and editMode streams and to a debounced stream of search-field text, then calls
 * restoreState. restoreState either asks for the first page or reloads the saved query or range
 * from CacheStore. onHistoryLoaded feeds each list to both decorAdapter and historyAdapter and, on
 * the first list after view creation, scrolls back to the saved row. saveState writes the query
 * and scroll position on every pause, and historyLoaded keeps search requests from running until
 * the first list has arrived.
 */
package app.history;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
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

import androidx.activity.OnBackPressedCallback;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.DefaultItemAnimator;

import lib.common.model.text.Crypto;
import base.kit.ui.cache.CacheStore;
import lib.support.ui.dialog.AlertDialogBuilder;
import base.kit.ui.recycler.ItemInfo;
import lib.common.ui.recycler.RecyclerAdapter;
import base.kit.ui.recycler.RecyclerHolder;
import base.kit.ui.recycler.RecyclerIds;
import base.kit.ui.recycler.decoration.DividerDecoration;
import base.kit.ui.recycler.paging.ScrollListener;
import base.kit.ui.recycler.paging.WrapperAdapter;
import lib.support.ui.util.ActionBarIcons;
import lib.support.util.TextUtils2;
import lib.common.ui.util.ThemeUtils;
import base.kit.ui.util.TintUtils;
import lib.support.ui.util.ToastUtils;
import lib.common.ui.builder.ViewBuilder;
import base.kit.ui.builder.WidgetBuilder;
import base.kit.ui.view.ActionBar;
import base.kit.ui.view.StickyHeaderLayout;

import app.main.history.HistoryViewModel;
import app.browser.icon.DrawableUtils;
import app.ui.lifecycle.LifecycleBinder;
import app.browser.common.rx.TextChangeObservable;
import app.browser.common.decor.DecorAdapter;
import app.main.common.selection.SelectionDecor;
import app.browser.ui.util.TextSizeUtils;
import app.script.rules.ViewUtils;
import app.script.rules.ShareUtils;
import app.script.rules.KeyboardUtils;
import app.main.common.util.UriResolver;
import app.browser.data.request.BookmarkRequest;
import app.browser.env.AppEnvironment;

import browser.centent.com.R;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HistoryFragment extends Fragment {
    /**
     * Key under which saveState writes its Bundle and under which restoreState and onHistoryLoaded
     * read it back.
     */
    public static final String CACHE_HISTORY = "HISTORY_CACHE";

    public HistoryViewModel viewModel;

    public TextView emptyView;
    public RecyclerView historyView;
    
    public StickyHeaderLayout headerLayout;

    public RecyclerAdapter<BookmarkRequest> historyAdapter;
    public WrapperAdapter wrapperAdapter;
    public ScrollListener scrollListener;

    public EditText headerSearchField;
    public ActionBar.ActionItem actionBarFilterButton;

    public ActionBar.ActionItem deleteButton;
    public ActionBar actionBar;

    public Drawable defaultIcon;

    /**
     * Starts enabled, and onSelectionModeChanged turns it on only for mode 2. With a query typed,
     * back clears the query and keeps the screen. Otherwise the callback disables itself before
     * calling the activity's back handling, so the dispatcher does not route the press back into
     * this same callback.
     */
    public final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if(headerSearchField.getText().length() > 0) {
                headerSearchField.setText("");
                headerSearchField.clearFocus();   
            } else {
                setEnabled(false);
                requireActivity().onBackPressed();
            }
        }
    };

    /**
     * Holds per-row group info for the divider decoration and for deleteItem, so its items must
     * stay index-aligned with historyAdapter; both are set together in onHistoryLoaded and shrunk
     * together in deleteItem.
     */
    public final DecorAdapter decorAdapter = new DecorAdapter();

    /**
     * Reset to false in onViewCreated and set on the first history emission; until then
     * search-text changes are ignored and the saved scroll offset is not yet applied.
     */
    public boolean historyLoaded = false;

    /**
     * Without a cached Bundle this loads the first page. Otherwise it restores the header scroll
     * and query, then searches for the query or reloads a range. The value passed to load is the
     * saved top position plus 20, never below 120: position 150 gives 170, position 10 gives 30,
     * raised to 120.
     */
    public final void restoreState(View view) {
        Bundle cache = CacheStore.instance().get(CACHE_HISTORY);

        if(cache == null) {
            viewModel.loadMore();
            return;
        }

        headerLayout.setScrollY(cache.getInt("scrollY", 0));

        String query = cache.getString("query", "");
        // Setting the text also fires the debounced text stream, but onSearchTextChanged drops it
        // while historyLoaded is false, so the search is issued directly below.
        headerSearchField.setText(query);

        if(!query.isEmpty()) {
            viewModel.search(query);
        } else {
            int pos = cache.getInt("position");
            pos += 20;
            pos = Math.max(120, pos);

            viewModel.load(pos);
        }
    }

    /**
     * Skips saving when the view was never built. The query is saved even for an empty list, but
     * scrollY, position and offset are written only when a row is attached. The entry gets a ttl
     * of 180 in CacheStore's units.
     */
    public final void saveState() {
        if(historyView == null || historyView.getLayoutManager() == null) return;

        CacheStore.Editor editor = CacheStore.edit().key(CACHE_HISTORY).ttl(180);
        editor.putString("query", headerSearchField.getText().toString());

        RecyclerView.LayoutManager lm = (LinearLayoutManager) historyView.getLayoutManager();
        // The first attached child is the topmost visible row; its adapter position and top pixel
        // are what onHistoryLoaded feeds to scrollToPositionWithOffset.
        View topItem = lm.getChildAt(0);
        if(topItem != null) {
            // The scroll is read from the recycler's parent, the StickyHeaderLayout, matching
            // headerLayout.setScrollY in restoreState.
            editor.putInt("scrollY", ((ViewGroup)(historyView.getParent())).getScrollY())
                    .putInt("position", lm.getPosition(topItem))
                    .putInt("offset", topItem.getTop());
        }

        editor.save();
    }

    /**
     * Called through configure while the view is built. The divider asks decorAdapter for each
     * row's info, so it depends on decorAdapter staying aligned with the list.
     */
    private void setupRecyclerView(RecyclerView view) {
        view.setLayoutManager(new LinearLayoutManager(view.getContext()));
        view.setHasFixedSize(true);
        view.setItemAnimator(new DefaultItemAnimator());
        ViewUtils.styleRecyclerView(view);

        decorAdapter.setDecor(new SelectionDecor(requireContext()));
        DividerDecoration divider = new DividerDecoration(requireContext(), decorAdapter::getInfo);
        divider.setColor(ThemeUtils.resolveColor(requireContext(), R.attr.i));

        view.addItemDecoration(divider);
    }

    /**
     * The filter action starts hidden until updateClearVisibility or onSearchTextChanged reveals
     * it; both ids are matched in onActionClicked.
     */
    private void setupActionBar(ActionBar actionBar) {
        actionBarFilterButton = new ActionBar.ActionItem(R.id.dn, getString(R.string.t));
        actionBarFilterButton.setPrimary(true);
        actionBarFilterButton.setHidden(true);

        actionBar.addItem(actionBarFilterButton);

        deleteButton = new ActionBar.ActionItem(R.id.du, getString(R.string.q_));
        actionBar.addAction(deleteButton);
    }

    private void styleSearchField(EditText field) {
        field.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.getTextSize(requireContext()));
        field.setTextColor(ThemeUtils.resolveColor(requireContext(), R.attr.a7));
        field.setHintTextColor(ThemeUtils.resolveColor(requireContext(), R.attr.a6));
        field.setCompoundDrawablePadding(ActionBarIcons.dp(requireContext(), 12.0F));

        field.setHint(R.string.nx);
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);

        Drawable icon = DrawableUtils.getIcon(requireContext(), R.drawable.bb, R.string.qd);
        ActionBarIcons.setStartDrawable(field, icon);
    }

    /**
     * A non-empty query hides the filter action; clearing the query shows it again and searches
     * for the empty string.
     */
    private void onSearchTextChanged(CharSequence text) {
        if(!historyLoaded) {
            return;
        }

        actionBarFilterButton.setHidden(text.length() > 0);
        actionBar.updateItem(actionBarFilterButton);
        viewModel.search(text.toString());
    }

    /**
     * The order of these five labels must match the switch indexes in onItemMenuSelected.
     * Returning true consumes the long press so no plain click follows.
     */
    private boolean onItemLongClicked(View view, int pos) {
        Context context = view.getContext();

        String[] stringArray = new String[]{
                getString(R.string.a_),
                getString(R.string.aa),
                getString(R.string.s),
                getString(R.string.n),
                getString(R.string.am)
        };

        AlertDialogBuilder.with(context).setItems(stringArray, (dialog, item, which, id) -> this.onItemMenuSelected(pos, dialog, item, which, id)).show(view);

        return true;
    }

    // onItemLongClicked subroutine
    private void onItemMenuSelected(int pos, AdapterView dialog, View view, int which, long id) {
        // -1 is RecyclerView.NO_POSITION; pos was captured when the menu opened, not when the
        // entry was picked.
        if(pos == -1) return;

        switch(which) {
            case 0:
            case 1:
                // Menu entry 0 opens with index 2 and entry 1 with index 1, while a plain tap uses
                // index 0.
                int index = which == 1 ? 1 : 2;
                viewModel.open(pos, index);
                break;
            case 2:
                this.deleteItem(pos);
                break;
            case 3:
                ToastUtils.copyText(requireContext(), viewModel.getUrl(pos), R.string.t5);
                break;
            case 4:
                ShareUtils.share(requireContext(), viewModel.getUrl(pos));
                break;
        }
    }

    private void onActionClicked(View view, ActionBar.ActionItem item) {
        int id = item.getId();

        if(id == R.id.dn) {
            this.requestFilterOptions();
        } else if(id == R.id.du) {
            viewModel.clear();
        }
    }

    // onActionClicked subroutines
    public final void requestFilterOptions() {
        // The counts load asynchronously and the subscription is bound to the view lifecycle, so
        // it is dropped if the view goes away first; errors are only logged.
        viewModel.loadRangeCounts().to(LifecycleBinder.bind(getViewLifecycleOwner())).subscribe(this::showFilterOptions, Timber::d);
    }

    /**
     * Entry i pairs with filterNames[i], so entries can hold at most five elements.
     */
    private void showFilterOptions(List<Pair<Long, Integer>> entries) {
        List<AlertDialogBuilder.ListItem> items = new ArrayList();

        String[] filterNames = new String[]{
                this.getString(R.string.jf),
                this.getString(R.string.te),
                this.getString(R.string.tf),
                this.getString(R.string.jg),
                this.getString(R.string.bn)
        };

        int last = 0;
        int size = entries.size();
        int index;

        for(index = 0; index < size; ++index) {
            // A range is skipped when its count is zero or equals the last kept count. Counts
            // [3,3,7,0,7] keep indexes 0 and 2 only.
            if(entries.get(index).second.intValue() != 0 && entries.get(index).second.intValue() != last) {
                last = entries.get(index).second;
                items.add(new AlertDialogBuilder.ListItem(index, getString(R.string.ez, filterNames[index], Integer.valueOf(last))));
            }
        }

        // Reversal changes only the display order; each ListItem keeps its original entries index
        // for onDeleteConfirmed.
        Collections.reverse(items);

        AlertDialogBuilder.with(requireContext()).setTitle(R.string.ek).setListItems(items, (dialog, view, which, id) -> showDeleteConfirm(items, entries, dialog, view, which, id)).show(actionBar.getActionView(R.id.dn));
    }

    // showFilterOptions subroutine
    private void showDeleteConfirm(List<AlertDialogBuilder.ListItem> items, List<Pair<Long, Integer>> entries, AdapterView dialog, View view, int which, long id) {
        // which is a position in the reversed list, and the message repeats that row's label.
        AlertDialogBuilder.with(requireContext()).setTitle(R.string.ek).setMessage(items.get(which).getText()).setPositiveButton(android.R.string.ok, (confirm, result) -> onDeleteConfirmed(entries, items, which, confirm, result)).setNegativeButton(android.R.string.cancel, null).show(actionBar.getActionView(R.id.dn));
    }

    // showDeleteConfirm subroutine
    private void onDeleteConfirmed(List<Pair<Long, Integer>> entries, List<AlertDialogBuilder.ListItem> items, int which, View view, AlertDialogBuilder.DialogResult result) {
        // The stored index maps back to entries. With displayed items [2,0], which 0 gives index
        // 2, and entries.get(2).first goes to deleteSince.
        long id = entries.get(items.get(which).getIndex()).first.longValue();
        viewModel.deleteSince(id);
    }

    /**
     * If the view model returns null, nothing in the list changes.
     */
    public final void deleteItem(int pos) {
        if (viewModel.delete(pos) == null) {
            return;
        }

        // The info is read before removal because removing shifts every later row down by one.
        ItemInfo snapshot = decorAdapter.getInfo(pos);
        decorAdapter.remove(pos);
        historyAdapter.removeItem(pos);

        // When the removed row ended its group, the previous row is rebound with payload FALSE so
        // its divider reflects the new group end.
        if(snapshot.isLastInGroup()) {
            historyAdapter.notifyItemChanged(pos - 1, Boolean.FALSE);
        }
    }

    private void onItemClicked(View view, int pos) {
        viewModel.open(pos, 0);
    }

    /**
     * A true flag means the list is empty. The filter action is touched only when no query is
     * typed, since onSearchTextChanged owns it while a query is present.
     */
    private void updateClearVisibility(Boolean flag) {
        if(headerSearchField.getText().length() == 0) {
            actionBarFilterButton.setHidden(flag);
            actionBar.refreshItem(actionBarFilterButton);
        }

        emptyView.setVisibility(flag.booleanValue() ? View.VISIBLE : View.GONE);
    }

    private void onEditModeChanged(Boolean flag) {
        // A true flag sets both the scroll listener state and the footer state to 1; a false flag
        // sets both to 2.
        scrollListener.setState(flag.booleanValue() ? 1 : 2);
        wrapperAdapter.setFooterState(!flag.booleanValue() ? 2 : 1);
    }

    /**
     * Row timestamps are multiplied by 1000 for grouping, so 1700000000 becomes 1700000000000.
     * Both adapters get the same list before the first-load check.
     */
    private void onHistoryLoaded(List<BookmarkRequest> history) {
        decorAdapter.setItems(history, r -> r.getTime() * 1000L);
        historyAdapter.setItems(history);

        if(historyLoaded) {
            return;
        }

        historyLoaded = true;

        Bundle cache = CacheStore.instance().get(CACHE_HISTORY);
        if(cache == null || historyView == null || historyView.getLayoutManager() == null) {
            return;
        }

        // Runs once per view: a cached position and offset, both defaulting to 0, are applied only
        // after the rows exist to scroll to.
        int pos = cache.getInt("position", 0);
        int offset = cache.getInt("offset", 0);
        ((LinearLayoutManager)historyView.getLayoutManager()).scrollToPositionWithOffset(pos, offset);
    }

    private void onSelectionModeChanged(Integer mode) {
        // Any mode other than 2 disables back interception, including after the callback disabled
        // itself.
        backCallback.setEnabled(mode  == 2);
    }

    /**
     * Called by the scroll listener when it asks for more; the footer goes to state 0 before the
     * next page is requested.
     */
    private void onRefresh() {
        wrapperAdapter.setFooterState(0);
        viewModel.loadMore();
    }


    @Override
    public void onPause() {
        // Saving runs on every pause so that restoreState, on the next view creation, finds an
        // entry still within its ttl.
        this.saveState();
        KeyboardUtils.hide(headerSearchField);
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so the view model and its loaded history outlive this fragment's
        // views.
        viewModel = new androidx.lifecycle.ViewModelProvider(requireActivity(), AppEnvironment.viewModelFactory()).get(HistoryViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();

        // Root frame: the StickyHeaderLayout stops 48dp short of the bottom, leaving room for the
        // 48dp action bar, which gravity 80 (Gravity.BOTTOM) pins there; the empty view sits on
        // top of the list.
        FrameLayout layout = (FrameLayout) new WidgetBuilder<>(new FrameLayout(context)).size(-1, -1).get();
        headerLayout = (StickyHeaderLayout) new ViewBuilder<>(new StickyHeaderLayout(context), new ViewGroup.MarginLayoutParams(-1, -1))
                .marginBottom(ActionBarIcons.dp(context, 48.0F))
                .apply(l -> l.setStickyHeaderEnabled(false)).build();

        // The search field becomes the sticky layout's header, with sticky behaviour disabled
        // above.
        this.historyView = (RecyclerView) new WidgetBuilder<>(new RecyclerView(context)).size(-1, -1).configure(this::setupRecyclerView).get();
        headerSearchField = (EditText) new ViewBuilder<>(new EditText(context), new FrameLayout.LayoutParams(-1, -2))
                .paddingLeft(ActionBarIcons.dp(context, 14.0F))
                .paddingTop(ActionBarIcons.dp(context, 10.0F))
                .paddingRight(ActionBarIcons.dp(context, 16.0F))
                .paddingBottom(ActionBarIcons.dp(context, 10.0F))
                .background(R.drawable.a)
                .apply(this::styleSearchField).build();

        headerLayout.addView(historyView);
        headerLayout.setHeaderView(headerSearchField);

        emptyView = ViewUtils.createEmptyView(context);
        emptyView.setVisibility(View.GONE);
        actionBar = (ActionBar) new ViewBuilder<>(new ActionBar(context), new FrameLayout.LayoutParams(-1, ActionBarIcons.dp(context, 48.0F))).gravity(80).apply(this::setupActionBar).build();

        layout.addView(headerLayout);
        layout.addView(emptyView);
        layout.addView(actionBar);
        return layout;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = view.getContext();
        // Fallback row icon used when UriResolver returns null for a URL.
        defaultIcon = DrawableUtils.getIcon(this.requireContext(), R.drawable.c9, R.string.qo);
        TintUtils.tint(defaultIcon, ThemeUtils.resolveColor(context, R.attr.a5));

        ViewUtils.styleEmptyView(emptyView);
        historyView.setLayoutManager(new LinearLayoutManager(context));
        historyView.setItemAnimator(new DefaultItemAnimator());

        // Starts with an empty list; rows arrive only through onHistoryLoaded. The subtitle's
        // single-line ellipsis is set once per created view, not on every bind.
        historyAdapter = new RecyclerAdapter<BookmarkRequest>(RecyclerIds.itemLayout(), new ArrayList()) {
            @Override
            public void onItemViewCreated(View itemView) {
                TextView subtitleView = (TextView) itemView.findViewById(RecyclerIds.subtitle);
                subtitleView.setMaxLines(1);
                subtitleView.setEllipsize(TextUtils.TruncateAt.END);
            }

            @Override
            public void onBindItem(RecyclerHolder holder, BookmarkRequest item, int position) {
                ImageView iconView = (ImageView) holder.findView(RecyclerIds.icon);
                Uri uri = UriResolver.resolve(HistoryFragment.this.requireContext(), item.getUrl());
                if (uri == null) {
                    iconView.setImageDrawable(defaultIcon);
                } else {
                    iconView.setImageURI(uri);
                }

                // Titles are cut to 256 characters; the subtitle shows the URL after
                // Crypto.decodeUrl.
                holder.setText(RecyclerIds.title, TextUtils2.truncate(item.getTitle(), 256));
                holder.setText(RecyclerIds.subtitle, Crypto.decodeUrl(item.getUrl()));
            }
        };

        // The wrapper carries the footer whose state onRefresh and onEditModeChanged set.
        wrapperAdapter = new WrapperAdapter(historyAdapter);
        historyView.setAdapter(wrapperAdapter);

        historyAdapter.setOnItemClickListener((itemView, pos) -> onItemClicked(itemView, pos));
        historyAdapter.setOnItemLongClickListener((itemView, pos) -> onItemLongClicked(itemView, pos));

        // Replaces the untinted search icon set in styleSearchField with one tinted by attribute
        // a5.
        Drawable icon = DrawableUtils.getIcon(requireContext(), R.drawable.bb, R.string.qd);
        if(icon != null)
            icon.setColorFilter(ThemeUtils.resolveColor(requireContext(), R.attr.a5), PorterDuff.Mode.SRC_IN);

        ActionBarIcons.setStartDrawable(headerSearchField, icon);

        // Typing bursts produce one search after 100 ms of quiet; the result is moved to the main
        // thread because debounce emits on RxJava's computation scheduler by default.
        TextChangeObservable.textChanges(headerSearchField)
                .debounce(100L, TimeUnit.MILLISECONDS)
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .to(LifecycleBinder.bind(getViewLifecycleOwner()))
                .subscribe(this::onSearchTextChanged, Timber::e);

        actionBar.setOnActionClickListener(this::onActionClicked);

        viewModel.history.observe(getViewLifecycleOwner(), history -> this.onHistoryLoaded((List<BookmarkRequest>) history));
        viewModel.empty.observe(getViewLifecycleOwner(), flag -> updateClearVisibility((Boolean) flag));

        // Registered against the view lifecycle, so the callback is removed when the view is
        // destroyed.
        this.requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);
        viewModel.selectionMode.observe(getViewLifecycleOwner(), mode -> onSelectionModeChanged((Integer) mode));

        scrollListener = new ScrollListener();
        scrollListener.setOnLoadMore(this::onRefresh);
        historyView.addOnScrollListener(scrollListener);

        viewModel.editMode.observe(getViewLifecycleOwner(), editMode -> onEditModeChanged((Boolean) editMode));
        // The observers are registered first so the results of restoreState's load or search reach
        // onHistoryLoaded, and the flag is reset so that first emission restores the scroll.
        historyLoaded = false;
        restoreState(view);
    }
}
