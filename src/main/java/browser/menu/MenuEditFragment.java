/*
 * Lets the user choose and order browser menu entries in a five-column grid split by two headers.
 * Entries between the first and second header are marked added, and those after the second are
 * not. A click moves an entry across the second header, and a drag reorders it and derives its
 * added flag from where it lands. The shared items list backs the adapter, so every change to it
 * is paired with an adapter notification. rebuildItems fills the list from settings when the view
 * is created or reset, and saveMenus writes it back whenever the fragment pauses or is hidden.
 */
package browser.menu;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tuyafeng.support.widget.TYFActionBar;

import androidx.recyclerview.widget.ItemTouchHelper;

import browser.centent.com.R;

import lib.common.ui.adapter.FolderListAdapter;
import lib.support.ui.dialog.AlertDialogBuilder;
import support.common.view.separator.SeparatorBinder;
import support.common.view.separator.SeparatorItem;
import lib.support.ui.util.ActionBarIcons;
import core.data.filter.ListUtils;

import app.browser.env.AppEnvironment;
import app.main.browser.menuitems.MenuItem;
import app.settings2.BrowserSettings;
import app.ui.fragment.PlaceholderFragment;
import app.script.rules.ActionBarUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class MenuEditFragment extends PlaceholderFragment {

  /**
   * Assigned in onViewCreated, so rebuildItems and saveMenus depend on the view having been
   * created first.
   */
  public BrowserSettings settings;

  public FolderListAdapter adapter;
  /**
   * Holds MenuHeaderItem and MenuEntry objects in display order and is the same list the adapter
   * shows. Once built, index 0 holds the first header, and drags never target that slot.
   */
  public List<Object> items;

  /**
   * Whether an item is currently being dragged or swiped.
   * Pin toggles are ignored meanwhile.
   */
  public boolean dragging;


  /**
   * Called when the reset is confirmed; clears the saved menu lists.
   */
  private void onResetConfirmed(View v, AlertDialogBuilder.Dialog dialog) {
    // Clearing both lists makes rebuildItems fall back to the default ids, all placed in the
    // added section in their default order.
    settings.setFilterList(null);
    settings.setMenuOrder(null);
    rebuildItems();
  }

  /**
   * Called when an item is clicked; toggles whether it is added
   * and moves it to the other side of the second header.
   * @param item menu item.
   * @param position adapter position of the toggled item.
   */
  private void onItemPinToggled(View v, int position, MenuEntry item) {
    // Skipped while dragging so the list is not rearranged under a drag that ItemTouchHelper is
    // still tracking.
    if(dragging) {
      return;
    }

    // The entry is removed before the search, so the boundary is found in the shortened list.
    // Trace for [H, A, B, H2, C]: toggling A gives boundary 2 and target 3, yielding [H, B, H2, A,
    // C]. Toggling C gives boundary 3 and target 3, yielding [H, A, B, C, H2]. An added entry
    // becomes the first unadded one, and an unadded entry becomes the last added one.
    MenuEntry toggled = (MenuEntry) items.remove(position);

    int headerIndex = findFavoriteBoundary();

    int targetPosition = headerIndex;
    if (toggled.isAdded()) {
      targetPosition++;
    }

    // Update view state.
    toggled.setAdded(!toggled.isAdded());
    items.add(targetPosition, toggled);
    // A remove plus an insert notification lets the adapter show the entry leaving one section and
    // appearing in the other.
    adapter.notifyItemRemoved(position);
    adapter.notifyItemInserted(targetPosition);
    recyclerView.smoothScrollToPosition(targetPosition);
  }


  private void showResetDialog(View view) {
    AlertDialogBuilder.create(requireContext())
        .setTitle(R.string.menu_reset_title)
        .setMessage(R.string.f5)
        .setPositiveButton(R.string.ah, this::onResetConfirmed)
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);

    // Hiding through a fragment transaction does not pause the fragment, so the menus are saved
    // here as well as in onPause.
    if (hidden) {
      saveMenus();
    }
  }

  @Override
  public void onPause() {
    // Save added/removed menus to settings.
    saveMenus();
    super.onPause();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    settings = AppEnvironment.getSettings();

    // Span width of 5 for favorite menus.
    int spanCount = 5;

    GridLayoutManager glm = new GridLayoutManager(requireContext(), spanCount);
    // Entries fill one of the five columns, while headers and separators take a whole row.
    glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        if(getItems(MenuEditFragment.this).get(position) instanceof MenuEntry ) {
          return 1;
        }
        return spanCount;
      }
    });
    recyclerView.setLayoutManager(glm);

    items = new ArrayList<>();
    adapter = new FolderListAdapter(items);

    // Add the adapters to the list.
    MenuEntryAdapter delegate = new MenuEntryAdapter();
    delegate.setOnItemClickListener((v, position, item) -> onItemPinToggled(v, position, item));

    adapter.register(MenuEntry.class, delegate);
    adapter.register(SeparatorItem.class, new SeparatorBinder());
    adapter.register(MenuHeaderItem.class, new MenuHeaderBinder());

    recyclerView.setAdapter(adapter);

    // handle reorder
    ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
      @Override
      public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        // Action state 0 is the idle state, so dragging stays true from pick-up until the item is
        // released.
        dragging = actionState != 0;
      }

      @Override
      public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // unused method.
      }

      @Override
      public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder vh) {
        // Drag in all four directions (up, down, left, right), no swipe.
        int dragMask = 15;
        int swipeMask = 0;
        return ItemTouchHelper.Callback.makeMovementFlags(dragMask, swipeMask);
      }

      @Override
      public boolean onMove(RecyclerView rv,
                       RecyclerView.ViewHolder current,
                       RecyclerView.ViewHolder target) {
        // Only the adapter is told about the move here. The backing list is changed later in
        // onMoved, which ItemTouchHelper calls after this returns true.
        int fromIndex = current.getAdapterPosition();
        int toIndex = target.getAdapterPosition();

        // Only menu items can be moved, and never above the first header.
        boolean isHeaderOrEmpty = toIndex == 0;
        boolean currentIsNotFavoriteItem =
            !(getItems(MenuEditFragment.this).get(fromIndex) instanceof MenuEntry);
        if (fromIndex == toIndex || isHeaderOrEmpty || currentIsNotFavoriteItem) {
          return false;
        }

        getAdapter(MenuEditFragment.this).notifyItemMoved(fromIndex, toIndex);
        return true;
      }

      @Override
      public void onMoved(RecyclerView recyclerView,
                         RecyclerView.ViewHolder viewHolder,
                         int fromPos,
                         RecyclerView.ViewHolder target,
                         int toPos,
                         int x, int y) {
        super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);

        if (fromPos == toPos) {
          return;
        }

        // Brings items in step with the move the adapter was already told about. The added flag
        // then comes from the new position: moving C from 4 to 3 in [H, A, B, H2, C] gives [H, A,
        // B, C, H2]. The boundary is then 4, so C becomes added.
        MenuEntry moved = (MenuEntry) getItems(MenuEditFragment.this).remove(fromPos);
        getItems(MenuEditFragment.this).add(toPos, moved);

        // Fix favorite state.
        moved.setAdded(toPos < getFavoriteBoundary(MenuEditFragment.this));
      }
    });
    helper.attachToRecyclerView(recyclerView);

    // Fills the list only after the layout manager, adapter and touch helper are in place.
    rebuildItems();
  }

  @Override
  public void onActionBarCreated(TYFActionBar actionBar) {
    super.onActionBarCreated(actionBar);

    ActionBarUtils.setTitle(actionBar, getString(R.string.e1));
    actionBar.addAction(new TYFActionBar.Action(
        ActionBarIcons.resetActionId(),0, null, getString(R.string.ah)),
        this::showResetDialog);
  }


  /**
   * Icon and title come from a MenuItem built for the id; the added flag is passed through
   * unchanged.
   */
  public final MenuEntry createItem(int id, boolean added) {
    MenuItem menuItem = MenuItemFactory.createMenuItem(requireContext(), id);
    return new MenuEntry(id, menuItem.getIcon(), menuItem.getTitle(), added);
  }

  /**
   * Returns the index of the second header, or -1 if no header follows index 0. The loop starts at
   * 1 to skip the first header.
   */
  public final int findFavoriteBoundary() {
    int size = items.size();
    for(int i = 1; i < size; i++) {
      if (items.get(i) instanceof MenuHeaderItem) {
        return i;
      }
    }
    return -1;
  }


  /**
   * Builds the list in three passes. Ids from getHiddenMenus that are in the default set become
   * added entries, and ids from getGestureCodes become unadded ones. Default ids left over follow
   * in ascending order, unadded. Each placed id is taken out of the set, so an id appears at most
   * once and ids outside the default set are dropped. Example: defaults {1,2,3,4}, hidden [3,9]
   * and gesture [1] give header, 3, header, 1, 2, 4.
   */
  public final void rebuildItems() {
    items.clear();

    // Build added menu items.
    items.add(new MenuHeaderItem(getString(R.string.i_)));
    Set<Integer> menus = MenuItemFactory.defaultMenuIds();
    for(int id: settings.getHiddenMenus()) {
      if (menus.contains(id)) {
        menus.remove(id);
        items.add(createItem(id, true));
      }
    }

    // Build removed menu items.
    items.add(new MenuHeaderItem(getString(R.string.i9)));
    for(int id: settings.getGestureCodes()) {
      if (menus.contains(id)) {
        menus.remove(id);
        items.add(createItem(id, false));
      }
    }

    // The leftover ids are sorted so their order does not depend on the set's iteration order.
    if (menus.size() > 0) {
      int[] remaining = new int[menus.size()];
      int index = 0;
      for (int k: menus) {
        remaining[index++] = k;
      }
      Arrays.sort(remaining);
      for(int k = 0, size = remaining.length; k < size; k++) {
        items.add(createItem(remaining[k], false));
      }
    }

    adapter.notifyDataSetChanged();
  }

  /**
   * Update menus to persist settings.
   */
  public final void saveMenus() {
    Timber.d("save menus");

    // Mark filter and order by item status.
    List<Integer> filterList = new ArrayList<>();
    List<Integer> order = new ArrayList<>();
    for(Object o: items) {
      if (o instanceof MenuEntry) {
        MenuEntry entry = (MenuEntry) o;
        // Menu 10 is always stored with the added menus.
        if (entry.getId() == 10 ||
            entry.isAdded()) {
          filterList.add(entry.getId());
        } else {
          order.add(entry.getId());
        }
      }
    }

    // Write filters and orders.
    settings.setFilterList(ListUtils.toIntArray(filterList));
    settings.setMenuOrder(ListUtils.toIntArray(order));
  }


  /**
   * Static accessors let the anonymous span lookup and touch callbacks reach the fragment's state.
   */
  public static int getFavoriteBoundary(MenuEditFragment self) {
    return self.findFavoriteBoundary();
  }

  public static List getItems(MenuEditFragment self) {
    return self.items;
  }

  public static FolderListAdapter getAdapter(MenuEditFragment self) {
    return self.adapter;
  }

  public static boolean setDragging(MenuEditFragment self, boolean dragging) {
    return self.dragging = dragging;
  }

}
