/*
 * Lets the user view, add, edit, copy and remove custom filter lines. An in-memory list feeds the
 * adapter, and each change is mirrored into filterStore on a background task. The list is filled
 * once per view from a file read on an io thread and delivered on the main thread, bound to the
 * view lifecycle. Additions go through addFilters, which drops lines FilterParser cannot parse and
 * reports them. Removals go through removeFilter, which offers an undo that re-inserts and
 * re-saves the line. Each list change made here is followed by its matching adapter notification.
 */
package app.filters;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import browser.centent.com.R;

import com.tuyafeng.support.widget.TYFActionBar;

import core.data.Store;
import core.data.filter.FilterParser;
import lib.common.ui.recycler.ItemViewHolder;
import lib.common.ui.recycler.RecyclerAdapter;
import lib.common.ui.recycler.ItemLayouts;
import lib.support.ui.dialog.AlertDialogBuilder;
import core.ui.snackbar.UndoSnackbar;
import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.ToastUtils;

import app.browser.env.AppEnvironment;
import app.browser.icon.DrawableUtils;
import app.ui.fragment.PlaceholderFragment;
import app.ui.lifecycle.LifecycleBinder;
import app.script.rules.ActionBarUtils;
import app.ui.util.BackgroundTasks;
import app.script.rules.IntentUtils;
import app.script.rules.PathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomFiltersFragment extends PlaceholderFragment {
  public Store filterStore;
  public RecyclerAdapter<String> adapter;
  /**
   * Passed to the adapter at construction, and each change to it here is followed by an adapter
   * notification.
   */
  public List<String> filters;
  public String filePath;

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    filePath = PathUtils.getFilePath(getContext());

    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

    filters = new ArrayList<>();
    adapter =
        new RecyclerAdapter<String>(ItemLayouts.textItem(), filters) {
          @Override
          public void bindItem(ItemViewHolder view, String item, int position) {
            view.setText(ItemLayouts.text, item);
          }
        };

    // swipe to remove a filter
    androidx.recyclerview.widget.ItemTouchHelper swipeTouchHelper =
        new androidx.recyclerview.widget.ItemTouchHelper(
            new androidx.recyclerview.widget.ItemTouchHelper.SimpleCallback(0, androidx.recyclerview.widget.ItemTouchHelper.START) {
              @Override
              public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while a layout is
                // pending, and the bounds check in removeFilter ignores such values.
                int index = viewHolder.getAdapterPosition();
                CustomFiltersFragment.handleSwipe(CustomFiltersFragment.this, index);
              }

              @Override
              public boolean onMove(
                  RecyclerView recyclerView,
                  RecyclerView.ViewHolder viewHolder,
                  RecyclerView.ViewHolder target) {
                // Dragging is not supported; only a swipe toward the start edge removes a row.
                return false;
              }
            });

    swipeTouchHelper.attachToRecyclerView(recyclerView);

    adapter.setOnItemClickListener(this::onFilterClick);
    adapter.setOnItemLongClickListener(this::onItemLongPress);
    recyclerView.setAdapter(adapter);

    // Reads the file off the main thread and hands the list to onFiltersLoaded on the main thread,
    // and binding to the view lifecycle stops delivery once the view is destroyed. Errors are only
    // logged, leaving the list empty.
    io.reactivex.rxjava3.core.Single.just(filePath)
        .map(PathUtils::readFilters)
        .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
        .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
        .to(LifecycleBinder.bind(getViewLifecycleOwner()))
        .subscribe(this::onFiltersLoaded, timber.log.Timber::e);
  }

  @Override
  public void onActionBarCreated(TYFActionBar actionBar) {
    super.onActionBarCreated(actionBar);
    ActionBarUtils.setTitle(actionBar, R.string.dx);
    actionBar.addAction(
        new TYFActionBar.ActionItem(
            ActionBarIcons.textActionId(), 0, null, getString(R.string.hz)),
        this::onHelpButtonClick);
    actionBar.addAction(
        TYFActionBar.ActionItem.of(
            DrawableUtils.createIcon(getContext(), R.drawable.b3, R.string.qa),
            getString(R.string.a7)),
        this::onAddFilterClick);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Injection happens in onAttach, before onViewCreated or any click handler uses filterStore.
    AppEnvironment.getComponent(context).injectCustomFilters(this);
  }

  private boolean onItemLongPress(View view, final int position) {
    AlertDialogBuilder.with(getContext())
        .setItems(
            new String[] {
              getContext().getString(R.string.q), getContext().getString(R.string.s)
            },
            (dialog, v, which, id) -> onItemMenuSelected(position, dialog, v, which, id))
        .showAsPopup(view);
    return true;
  }

  private void onItemMenuSelected(int position, AdapterView dialog, View view, int which, long id) {
    final String filter = filters.get(position);
    // which 0 copies and which 1 removes, matching the order of the two labels built in
    // onItemLongPress.
    switch (which) {
      case 0:
        ToastUtils.copyToClipboard(getContext(), filter, R.string.t4);
        break;
      case 1:
        removeFilter(position);
        break;
    }
  }

  private void onAddFilterClick(View view) {
    showAddFilterDialog();
  }

  private void onHelpButtonClick(View view) {
    showHelpDialog();
  }

  private void onFiltersLoaded(List<String> list) {
    // Reversing puts the file's last line first: for a file holding a, b, c the rows show c, b, a.
    // New filters are also inserted at position 0, keeping the newest on top.
    Collections.reverse(list);
    filters.clear();
    filters.addAll(list);
    adapter.notifyDataSetChanged();
    setShowingPlaceholder(list.isEmpty());
  }

  public final void updateEmptyState() {
    setShowingPlaceholder(filters.isEmpty());
  }

  public final void showHelpDialog() {
    AlertDialogBuilder.with(getContext())
        .setTitle(R.string.hz)
        .setMessage(R.string.op)
        .setPositiveButton(android.R.string.ok, null)
        .setNeutralButton(R.string.ji, this::openFilterHelp)
        .show();
  }

  private void openFilterHelp(View view) {
    IntentUtils.openUrl(getContext(), "https://help.eyeo.com/en/adblockplus/how-to-write-filters");
  }

  public static void handleSwipe(CustomFiltersFragment fragment, int position) {
    fragment.removeFilter(position);
  }

  /**
   * Splits the block on newlines and inserts each line that FilterParser accepts at position,
   * position + 1 and so on, keeping their order and saving each one asynchronously. For the block
   * x, bad, y at position 0, x goes to 0 and y to 1, offset ends at 2, and bad is shown in a
   * dialog under a heading line. With no valid lines offset stays 0 and only the error dialog
   * appears.
   */
  public final void addFilters(String block, int position) {
    final String[] array = block.split("\n");
    final List<String> invalid = new ArrayList<>();
    int offset = 0;
    for (final String filter : array) {
      if (FilterParser.parse(filter) == null) {
        invalid.add(filter);
        continue;
      }

      saveFilterAsync(filter);
      filters.add(position + offset, filter);
      offset++;
    }
    // offset counts only the inserted lines, so the range notification covers exactly them.
    adapter.notifyItemRangeInserted(position, offset);
    recyclerView.smoothScrollToPosition(position);
    updateEmptyState();
    if (invalid.size() > 0) {
      invalid.add(0, getContext().getString(R.string.hj));
      ToastUtils.showMessageDialog(getContext(), R.string.t1, TextUtils.join("\n", invalid));
    }
  }

  public final void showAddFilterDialog() {
    showEditFilterDialog(-1);
  }

  private void onFilterClick(View view, final int position) {
    showEditFilterDialog(position);
  }

  private void storeAddFilter(String filter) {
    filterStore.addFilter(filter);
  }

  public final void saveFilterAsync(final String filter) {
    BackgroundTasks.run(
        new Runnable() {
          @Override
          public void run() {
            storeAddFilter(filter);
          }
        });
  }

  private void storeRemoveFilter(String filter) {
    filterStore.removeFilter(filter);
  }

  public final void removeFilterAsync(final String filter) {
    BackgroundTasks.run(
        new Runnable() {
          @Override
          public void run() {
            storeRemoveFilter(filter);
          }
        });
  }

  public final void removeFilter(final int position) {
    // Guards against stale positions, such as NO_POSITION from a swipe or an index past the end.
    if (filters == null || position < 0 || position >= filters.size()) {
      return;
    }
    final String filter = filters.remove(position);
    // The removal is persisted at once. Undo does not cancel it but saves the line again.
    removeFilterAsync(filter);
    adapter.notifyItemRemoved(position);
    updateEmptyState();
    new UndoSnackbar(
            getActivity(),
            getString(R.string.j5, filter),
            getString(R.string.ts),
            new Runnable() {
              @Override
              public void run() {
                // Captures the original position, so undo puts the line back where it was.
                undoRemove(filter, position);
              }
            })
        .show();
  }

  private void undoRemove(String filter, int position) {
    saveFilterAsync(filter);
    filters.add(position, filter);
    adapter.notifyItemInserted(position);
    updateEmptyState();
  }

  public final void showEditFilterDialog(final int position) {
    final boolean add = position < 0;
    // A negative position means add mode, with an empty prefilled input.
    final String filter = add ? "" : filters.get(position);
    AlertDialogBuilder.with(getContext())
        .setTitle(R.string.dw)
        .setInput(1, filter, R.string.dw, 5)
        .setPositiveButton(
            android.R.string.ok,
            (view, value) -> onEditFilterConfirmed(add, filter, position, view, value))
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  private void onEditFilterConfirmed(
      final boolean add,
      final String originalFilter,
      final int position,
      View view,
      AlertDialogBuilder.InputResult value) {
    final String[] parts = value.values;
    // Only a single input value is handled; anything else closes the dialog without change.
    if (parts.length != 1) {
      return;
    }
    final String filter = parts[0];
    if (filter == null || filter.isEmpty()) {
      return;
    }
    if (add) {
      addFilters(filter, 0);
      return;
    }
    // Submitting the text unchanged does nothing, so the store is not rewritten.
    if (!originalFilter.equals(filter)) {
      if (!hasValidLine(filter)) {
        // Nothing valid to replace the rule with: the old rule stays and the lines are reported.
        addFilters(filter, 0);
        return;
      }
      // The old row is dropped before addFilters inserts at 0, so the edited rule moves to the top
      // instead of staying at its old position. The old text is removed from the store after the
      // new lines are queued for saving.
      filters.remove(position);
      adapter.notifyItemRemoved(position);
      addFilters(filter, 0);
      removeFilterAsync(originalFilter);
    }
  }

  /**
   * Returns true as soon as any newline-separated line parses, so one valid line among bad ones is
   * enough to replace the old rule.
   */
  private static boolean hasValidLine(String block) {
    for (String line : block.split("\n")) {
      if (FilterParser.parse(line) != null) {
        return true;
      }
    }
    return false;
  }
}
