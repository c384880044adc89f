/*
 * Manages the list of filter subscriptions: an interval row, a footer row and one row per
 * subscription, all rendered by one delegate-based adapter. The subscriptions list is the model.
 * Each change rebuilds the rows with buildListItems and hands them to refreshList, which diffs
 * them against the rows shown. Edits set the changed flag, and saveIfChanged writes a snapshot to
 * subscriptionStore on a background task when the fragment pauses or an update run completes.
 * Updates download subscriptions on io threads through FilterParser and report back on the main
 * thread, guarded by the refreshing flag.
 */
package app.filters;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.LinearLayoutManager;

import browser.centent.com.R;

import com.tuyafeng.support.widget.TYFActionBar;

import lib.common.model.text.Crypto;
import core.data.Store;
import core.data.filter.FilterParser;
import core.data.filter.ListUtils;
import core.data.model.Subscription;
import lib.support.ui.dialog.AlertDialogBuilder;
import lib.common.ui.adapter.FolderListAdapter;
import core.ui.settings.FooterRow;
import core.ui.settings.FooterRowDelegate;
import core.ui.settings.IntervalRow;
import core.ui.settings.IntervalRowDelegate;
import lib.common.ui.item.ItemDelegate;
import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.ArrayUtils;
import lib.support.ui.util.FragmentUtils;
import lib.support.ui.util.ToastUtils;

import app.browser.env.AppEnvironment;
import app.browser.icon.DrawableUtils;
import app.settings2.BrowserSettings;
import app.ui.fragment.PlaceholderFragment;
import app.ui.lifecycle.LifecycleBinder;
import app.script.rules.ActionBarUtils;
import app.ui.util.BackgroundTasks;
import app.script.rules.PathUtils;
import app.script.rules.TimestampUtils;
import app.storage.list.CacheItemDelegate;
import app.storage.list.ClickableDelegate;
import app.storage.list.ItemClickListener;
import app.storage.list.ItemLongClickListener;
import app.storage.list.StorageDiffCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class FilterSubscriptionsFragment extends PlaceholderFragment {
  public BrowserSettings prefs;
  public Store subscriptionStore;
  /**
   * This is the model, while the adapter holds the row list built from it, so changing it shows
   * nothing until refreshList is called.
   */
  public List<Subscription> subscriptions;
  public FolderListAdapter adapter;
  /**
   * Marks unsaved edits; saveIfChanged clears it before queueing the write.
   */
  public boolean changed = false;
  public boolean refreshing = false;

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    subscriptions = new ArrayList<>();

    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

    // Starts empty, so the first refreshList diffs from zero rows to the loaded list.
    adapter = new FolderListAdapter(Collections.<Object>emptyList());

    final ItemDelegate intervalDelegate = new IntervalRowDelegate();
    intervalDelegate.setClickListener(
        (ItemClickListener<IntervalRow>)
            (view1, position, item) -> onItemClick(view1, position, item));
    adapter.registerDelegate(IntervalRow.class, intervalDelegate);

    final FooterRowDelegate footerDelegate = new FooterRowDelegate();
    adapter.registerDelegate(FooterRow.class, footerDelegate);

    final ClickableDelegate subscriptionDelegate = new CacheItemDelegate();
    subscriptionDelegate.setClickListener(
        (ItemClickListener<Subscription>)
            (view12, position, item) -> onToggleEnabled(view12, position, item));
    subscriptionDelegate.setLongClickListener(
        (ItemLongClickListener<Subscription>)
            (view1, position, item) -> onItemLongPress(view1, position, item));
    adapter.registerDelegate(Subscription.class, subscriptionDelegate);

    recyclerView.setAdapter(adapter);

    loadSubscriptions();
  }

  @Override
  public void onActionBarCreated(TYFActionBar actionBar) {
    super.onActionBarCreated(actionBar);
    ActionBarUtils.setTitle(actionBar, R.string.hb);
    actionBar.addAction(
        TYFActionBar.ActionItem.of(
            DrawableUtils.createIcon(getContext(),
                    R.drawable.b3, R.string.qa),
            getString(R.string.a7)),
        this::onRecommendedClick);
    actionBar.addAction(
        new TYFActionBar.ActionItem(ActionBarIcons.textActionId(), 0, null,
                getString(R.string.tu)),
        this::onUpdateClick);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    AppEnvironment.getComponent(context).injectFilterSubscriptions(this);
  }

  @Override
  public void onPause() {
    // Pausing is the main save point for toggles, edits and deletions.
    saveIfChanged();
    super.onPause();
  }

  private void onItemClick(View view, int position, IntervalRow item) {
    // Type 1 starts an update run; any other interval row opens the interval picker.
    if (item.getType() == 1) {
      checkForUpdates();
      return;
    }
    showIntervalDialog(item, position);
  }

  public final boolean onItemLongPress(View view, final int position, final Subscription item) {
    AlertDialogBuilder.with(getContext())
        .setItems(
            new String[] {
              getString(R.string.af),
              getString(R.string.tu),
              getString(R.string.x),
              getString(R.string.n),
              getString(R.string.s)
            },
            (dialog, v, which, id) -> onSubscriptionMenuSelected(item, position, dialog, v, which, id))
        .showAsPopup(view);

    return true;
  }

  public final void onToggleEnabled(View view, int index, Subscription item) {
    changed = true;
    // The Subscription is flipped in place and its row redrawn directly, without rebuilding the
    // row list.
    item.setEnabled(!item.isEnabled());
    adapter.notifyItemChanged(index);
  }

  private void onUpdateClick(View view) {
    checkForUpdates();
  }

  private void onRecommendedClick(View view) {
    loadRecommendedSubscriptions();
  }

  private void onCountResult(Integer result) {
    // A negative count means the download failed or the entry is no longer listed, so nothing is
    // marked changed.
    if (result < 0) {
      return;
    }
    changed = true;
    refreshList(buildListItems());
  }

  private void onSubscriptionMenuSelected(
      final Subscription item, int position, AdapterView dialog, View view, int which, long id) {
    // which follows the order of the five labels built in onItemLongPress: open PathListFragment,
    // update, edit, copy URL, delete.
    switch (which) {
      case 0:
        {
          FragmentUtils.navigateWithArgs(
              this, PathListFragment.class, PathListFragment.createArgs(item.getPath(), item.getTitle()));
          break;
        }
      case 1:
        {
          ToastUtils.showToast(getContext(), R.string.fv);
          // Updates one subscription outside the refreshing guard, and the result goes to
          // onCountResult on the main thread.
          updateSubscriptionAsync(item)
              .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
              .to(LifecycleBinder.bind(getViewLifecycleOwner()))
              .subscribe(this::onCountResult, timber.log.Timber::d);
          break;
        }
      case 2:
        {
          showEditDialog(position, item);
          break;
        }
      case 3:
        {
          ToastUtils.copyToClipboard(getContext(), item.getUrl(), R.string.t5);
          break;
        }
      case 4:
        {
          // Falls back to the URL's host name when the subscription has no title.
          final String title =
              item.getTitle() != null ? item.getTitle() : Crypto.hostName(item.getUrl());
          ToastUtils.showConfirmDialog(
              getContext(),
              R.string.s,
              getString(R.string.el, title),
              (v, value) -> onDeleteConfirmed(item, v, value));
          break;
        }
    }
  }

  private void onDeleteConfirmed(final Subscription item, View view, AlertDialogBuilder.InputResult value) {
    // The entry is found again by URL at confirmation time instead of using the position captured
    // when the menu opened. If it is gone, nothing happens.
    final int index = indexOfSubscription(item.getUrl());
    if (index < 0) {
      return;
    }
    subscriptions.remove(index);
    // The file at the subscription's path is deleted along with the entry.
    PathUtils.deleteFile(item.getPath());
    changed = true;
    refreshList(buildListItems());
  }

  public final void loadRecommendedSubscriptions() {
    // Candidates merge the subscription paths with the default list. Anything already in
    // subscriptions, compared with contains, is dropped before the dialog is shown.
    final List<Subscription> all =
        ListUtils.merge(PathUtils.getSubscriptionPaths(getContext()), TimestampUtils.loadDefaults(getContext()));

    io.reactivex.rxjava3.core.Observable.fromIterable(all)
        .filter(this::isNotSubscribed)
        .toList()
        .to(LifecycleBinder.bind(getViewLifecycleOwner()))
        .subscribe(this::showRecommendedDialog, timber.log.Timber::d);
  }

  public final void checkForUpdates() {
    // Guards against overlapping runs. The flag is cleared when there is nothing to update and
    // when the run completes or fails.
    if (refreshing) {
      return;
    }
    refreshing = true;
    final List<Subscription> enabled = new ArrayList<>();

    for (final Subscription subscription : subscriptions) {
      if (subscription.isEnabled()) {
        enabled.add(subscription);
      }
    }

    if (enabled.size() == 0) {
      refreshing = false;
      return;
    }

    prefs.putLongByKey("filter_subscriptions", System.currentTimeMillis());
    // Each enabled subscription is then updated on its own io stream, and only non-negative
    // results reach onUpdateResult, which rebuilds the rows once per success.
    ToastUtils.showToast(getContext(), R.string.fv);

    ((autodispose2.ObservableSubscribeProxy<Integer>) io.reactivex.rxjava3.core.Observable.fromIterable(enabled)
            .flatMap(this::updateSubscriptionAsync)
            .filter(updated -> updated >= 0)
            .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
            .to(LifecycleBinder.bind(this)))
        .subscribe(
            (io.reactivex.rxjava3.functions.Consumer<Integer>) updates -> onUpdateResult(updates),
            (io.reactivex.rxjava3.functions.Consumer<Throwable>) e -> { timber.log.Timber.d(e); refreshing = false; },
            () -> onUpdateComplete());
  }

  /**
   * Runs once all updates finish. changed is true if any update succeeded or earlier edits were
   * unsaved, and in that case the toast shows and the list is saved.
   */
  private void onUpdateComplete() {
    if (changed) {
      ToastUtils.showToast(getContext(), R.string.tv);
    }
    saveIfChanged();
    refreshing = false;
  }

  private void onUpdateResult(Integer updated) {
    changed = true;
    refreshList(buildListItems());
  }

  public final io.reactivex.rxjava3.core.Observable<Integer> updateSubscriptionAsync(final Subscription subscription) {
    // Each call creates its own stream subscribed on the io scheduler, so the flatMap in
    // checkForUpdates runs the downloads concurrently.
    return io.reactivex.rxjava3.core.Observable.just(subscription)
        .map(s -> updateSubscription(s))
        .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io());
  }

  /**
   * Returns -1 when the parser reports the subscription as not loaded or its download fails.
   * Otherwise it returns its current index, which may also be -1 if it is no longer listed.
   */
  private Integer updateSubscription(Subscription subscription) {
    if (!FilterParser.isLoaded(subscription.getUrl(), subscription.getPath()) || !FilterParser.loadSubscription(subscription)) {
      return -1;
    }
    return indexOfSubscription(subscription.getUrl());
  }

  private boolean isNotSubscribed(Subscription item) {
    return !subscriptions.contains(item);
  }

  private void showRecommendedDialog(final List<Subscription> list_) {
    final int listSize = list_.size();
    if (listSize == 0) {
      showEditDialog(-1, null);
      return;
    }

    // One extra slot holds the manual-entry choice: with three candidates the array has four
    // items, and index 3 opens the edit dialog.
    final String[] items = new String[listSize + 1];
    for (int i = 0; i < listSize; i++) {
      items[i] = list_.get(i).getTitle();
    }
    items[listSize] = getString(R.string.dz);
    AlertDialogBuilder.with(getContext())
        .setTitle(R.string.b0)
        .setItems(
            items,
            (dialog, v, which, id) -> onRecommendedPicked(listSize, list_, dialog, v, which, id))
        .show();
  }

  private void onRecommendedPicked(
      int listSize, List<Subscription> list_, AdapterView dialog, View view, int index, long id) {
    if (index >= listSize) {
      showEditDialog(-1, null);
      return;
    }

    subscriptions.add(list_.get(index));
    refreshList(buildListItems());
    changed = true;
  }

  public final void showEditDialog(final int index, final Subscription currentEntry) {
    // Add mode applies when there is no position or no entry, and the input is then prefilled with
    // a scheme prefix instead of a current URL.
    final boolean add = index < 0 || currentEntry == null;
    final String url = add ? "https://" : currentEntry.getUrl();
    AlertDialogBuilder.with(getContext())
        .setTitle(add ? R.string.b0 : R.string.g5)
        .setInput(1, url, R.string.i6, 3)
        .setCancelable(false)
        .setPositiveButton(
            android.R.string.ok,
            (view, value) -> onSubscriptionEdited(currentEntry, add, view, value))
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  private void onSubscriptionEdited(
      Subscription currentEntry, boolean add, View view, AlertDialogBuilder.InputResult value) {
    final String url = value.values[0];

    if (!Crypto.isValidUrl(url)) {
      ToastUtils.showToast(getContext(), R.string.u4);
      return;
    }

    final String oldUrl = currentEntry == null ? null : currentEntry.getUrl();

    // The duplicate check compares the normalized URL, case-insensitively, against every listed
    // subscription other than the one being edited.
    final String newUrl = Crypto.normalizeUrl(url);
    final int ni = indexOfSubscription(newUrl);

    if (ni >= 0 && !newUrl.equalsIgnoreCase(oldUrl)) {
      ToastUtils.showToast(getContext(), R.string.h_);
      return;
    }

    // In add mode oldUrl is null, so index is -1 and the new entry is appended. When editing, the
    // entry is replaced at its current slot.
    final int index = indexOfSubscription(oldUrl);
    final Subscription entry = add ? new Subscription() : currentEntry;

    if (add) {
      // Each new subscription gets its own file under a random UUID name.
      entry.setPath(PathUtils.createFile(getContext(), UUID.randomUUID() + ".txt"));
    }

    entry.setUrl(newUrl);
    if (index < 0) {
      subscriptions.add(entry);
    } else {
      subscriptions.set(index, entry);
    }
    refreshList(buildListItems());
    changed = true;
  }

  /**
   * A case-insensitive linear scan that returns the first match; a null or empty URL always gives
   * -1.
   */
  public final int indexOfSubscription(final String url) {
    if (null != url && !url.isEmpty()) {
      final int size = subscriptions.size();
      for (int i = 0; i < size; i++) {
        if (url.equalsIgnoreCase(subscriptions.get(i).getUrl())) {
          return i;
        }
      }
    }
    return -1;
  }

  public final void showIntervalDialog(final IntervalRow row, int index) {
    AlertDialogBuilder.with(getContext())
        .setTitle(R.string.tw)
        .setSingleChoice(
            R.array.j,
            currentIntervalIndex(),
            (dialog, v, which, id) -> onIntervalSelected(dialog, v, which, id))
        .show();
  }

  private void onIntervalSelected(AdapterView dialog, View view, int which, long id) {
    // update interval choices in days
    final int[] values = {0, 1, 3, 7, 15};
    // which indexes the resource's choices: for which = 2 the interval is 3 * 86,400,000 =
    // 259,200,000 ms. The largest choice, 15 days, is 1,296,000,000 ms and still fits the int
    // product before it is widened to long.
    final long interval = values[which] * 24 * 60 * 60 * 1000;
    prefs.putLong("filter_subscriptions", interval);
    refreshList(buildListItems());
  }

  public final List<Object> buildListItems() {
    final List<Object> result = new ArrayList<>();
    // The interval and footer rows appear only with at least one subscription. Three subscriptions
    // give five rows, and none give an empty list, which shows the placeholder.
    final boolean hasItems = subscriptions.size() > 0;
    if (hasItems) {
      result.add(
          0,
          new IntervalRow(
              2,
              getString(R.string.tw),
              ArrayUtils.getArrayItem(getContext(), R.array.j, currentIntervalIndex())));
      result.add(1, new FooterRow(getString(R.string.hb)));
    }
    result.addAll(subscriptions);
    return result;
  }

  /**
   * Picks the largest choice whose threshold the stored value reaches. A stored 259,200,000 ms
   * selects index 2, and anything below one day selects index 0.
   */
  public final int currentIntervalIndex() {
    final long interval = prefs.getStoredLong("filter_subscriptions");
    int selected = 0;
    final int[] values = {0, 1, 3, 7, 15};
    for (int i = 0; i < 5; i++) {
      if (interval >= values[i] * 24 * 60 * 60 * 1000) {
        selected = i;
      }
    }

    return selected;
  }

  public final void loadSubscriptions() {
    subscriptions.clear();
    // Until the store has saved subscriptions, the list is built from the merged paths and
    // defaults. These are written only after changed is set.
    final List<Subscription> loaded =
        !subscriptionStore.hasSavedSubscriptions()
            ? ListUtils.merge(PathUtils.getSubscriptionPaths(getContext()), TimestampUtils.loadDefaults(getContext()))
            : subscriptionStore.getSavedSubscriptions();
    subscriptions.addAll(loaded);
    refreshList(buildListItems());
  }

  public final void saveIfChanged() {
    if (changed) {
      changed = false;
      // A copy of the list is saved, so later main-thread edits do not alter what the background
      // task writes.
      final List<Subscription> saved = new ArrayList<>(subscriptions);
      BackgroundTasks.run(
          new Runnable() {
            @Override
            public void run() {
              saveSubscriptions(saved);
            }
          });
    }
  }

  private void saveSubscriptions(List<Subscription> saved) {
    subscriptionStore.save(saved);
  }

  public final void refreshList(final List<Object> newList) {
    final StorageDiffCallback callback = new StorageDiffCallback(adapter.getItems(), newList);
    // The diff must be computed against the old rows before setItems replaces them, then
    // dispatched so the adapter animates only the differences.
    final androidx.recyclerview.widget.DiffUtil.DiffResult result = androidx.recyclerview.widget.DiffUtil.calculateDiff(callback);
    adapter.setItems(newList);
    result.dispatchUpdatesTo(adapter);
    final boolean isEmpty = newList.isEmpty();
    setShowingPlaceholder(isEmpty);
  }
}
