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
import core.ui.adapter.ItemViewHolder;
import core.ui.adapter.RecyclerAdapter;
import core.ui.adapter.RowLayout;
import core.ui.dialog.AlertDialogBuilder;
import core.ui.snackbar.UndoSnackbar;
import core.ui.util.ActionBarIcons;
import core.ui.util.ToastUtils;

import app.di.AppEnvironment;
import app.graphics.IconFactory;
import app.ui.fragment.PlaceholderFragment;
import app.ui.lifecycle.LifecycleBinder;
import app.script.rules.ActionBarUtils;
import app.ui.util.BackgroundTasks;
import app.script.rules.IntentUtils;
import app.script.rules.PathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the user's own filter lines. The adapter is built over the same filters list, so every
 * change to that list is followed by an adapter call at the same position.
 */
public class CustomFiltersFragment extends PlaceholderFragment {
  public Store filterStore;
  public RecyclerAdapter<String> adapter;
  public List<String> filters;
  public String filePath;

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // File from which the stored filters are read in the background when the view is created.
    filePath = PathUtils.getFilePath(getContext());

    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.setItemAnimator(new b.k.e.f_2());

    filters = new ArrayList<>();
    adapter =
        new RecyclerAdapter<String>(RowLayout.defaultLayout(), filters) {
          @Override
          public void bindItem(ItemViewHolder view, String item, int position) {
            view.setText(RowLayout.textViewId, item);
          }
        };

    // swipe to remove a filter
    b.k.e.k_2 swipeTouchHelper =
        new b.k.e.k_2(
            new b.k.e.k_2.i_2(0, 16) {
              @Override
              public void B(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // Swiping a row removes it through the same path as the menu's delete entry, undo
                // included.
                int index = viewHolder.k();
                CustomFiltersFragment.handleSwipe(CustomFiltersFragment.this, index);
              }

              @Override
              public boolean y(
                  RecyclerView recyclerView,
                  RecyclerView.ViewHolder viewHolder,
                  RecyclerView.ViewHolder target) {
                return false;
              }
            });

    swipeTouchHelper.m(recyclerView);

    adapter.setOnItemClickListener(this::onAddFilter);
    adapter.setOnItemLongClickListener(this::onItemLongPress);
    recyclerView.setAdapter(adapter);

    // Reads the filter file on a background scheduler and delivers the result on the main thread.
    // The subscription is bound to the view lifecycle.
    f.a.a.b.p.g(filePath)
        .h(PathUtils::readFilters)
        .k(f.a.a.i.a_2.b())
        .i(f.a.a.a.d.b_2.b())
        .l(LifecycleBinder.bind(getViewLifecycleOwner()))
        .b(this::onFiltersLoaded, l.a.a_2::i);
  }

  @Override
  public void onActionBarCreated(TYFActionBar actionBar) {
    super.onActionBarCreated(actionBar);
    ActionBarUtils.setTitle(actionBar, R.string.dx);
    actionBar.addAction(
        new TYFActionBar.ActionItem(
            ActionBarIcons.defaultIcon(), 0, null, getString(R.string.hz)),
        this::onHelpButtonClick);
    actionBar.addAction(
        TYFActionBar.ActionItem.of(
            IconFactory.create(getContext(), R.drawable.b3, R.string.qa),
            getString(R.string.a7)),
        this::onAddFilterClick);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    AppEnvironment.getComponent(context).injectCustomFilters(this);
  }

  /**
   * The menu order must match the which values in onItemMenuSelected: 0 copies, 1 removes.
   */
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
    // Reversed so the file's last line shows first. New filters are likewise inserted at the top.
    Collections.reverse(list);
    filters.clear();
    filters.addAll(list);
    adapter.m();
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

  /**
   * Static entry point used by the swipe callback.
   */
  public static void handleSwipe(CustomFiltersFragment fragment, int position) {
    fragment.removeFilter(position);
  }

  /**
   * Each line of the block is parsed on its own. Valid lines are stored one background task each
   * and inserted in input order starting at position. Invalid lines are reported together in one
   * dialog, under a heading line. Example: "a\nbad\nb" at 0 puts a at 0 and b at 1, gives offset
   * 2, and reports "bad".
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
    adapter.t(position, offset);
    recyclerView.u1(position);
    updateEmptyState();
    if (invalid.size() > 0) {
      // The heading goes first so the dialog lists it above the rejected lines.
      invalid.add(0, getContext().getString(R.string.hj));
      ToastUtils.showMessageDialog(getContext(), R.string.t1, TextUtils.join("\n", invalid));
    }
  }

  /**
   * A negative position makes the edit dialog add a new filter instead.
   */
  public final void showAddFilterDialog() {
    showEditFilterDialog(-1);
  }

  private void onAddFilter(View view, final int position) {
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
    // Out-of-range positions are ignored, so a stale swipe or menu index does nothing.
    if (filters == null || position < 0 || position >= filters.size()) {
      return;
    }
    // The removed text is kept for the undo action, which puts it back at the same position and
    // stores it again.
    final String filter = filters.remove(position);
    removeFilterAsync(filter);
    adapter.v(position);
    updateEmptyState();
    new UndoSnackbar(
            getActivity(),
            getString(R.string.j5, filter),
            getString(R.string.ts),
            new Runnable() {
              @Override
              public void run() {
                undoRemove(filter, position);
              }
            })
        .show();
  }

  private void undoRemove(String filter, int position) {
    saveFilterAsync(filter);
    filters.add(position, filter);
    adapter.p(position);
    updateEmptyState();
  }

  public final void showEditFilterDialog(final int position) {
    final boolean add = position < 0;
    // Adding starts with an empty input; editing prefills the current text.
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
    // Exactly one input value is expected. Anything else, or an empty value, closes with no
    // change.
    final String[] parts = value.values;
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
    // An unchanged edit does nothing. A changed one removes the old line from the list and the
    // store and adds the new text at the top, not at its old position.
    if (!originalFilter.equals(filter)) {
      filters.remove(position);
      adapter.v(position);
      addFilters(filter, 0);
      removeFilterAsync(originalFilter);
    }
  }
}
