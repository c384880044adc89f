/*
 * Shows the tabs in a RecyclerView above an add button. The list height is capped by maxHeight and
 * animated as tabs are added or removed. The fragment registers itself as a TabEventListener
 * through its Listener, then receives insertions, removals, changes and selection through those
 * callbacks. User actions go out through the same Listener: select, close by swipe or button, drag
 * to reorder, add, and the long-press menu. Until onViewCreated builds the adapter, only items and
 * selectedPosition are kept and tab events are ignored.
 */
package browser.ui.sheets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;

import browser.centent.com.R;

import lib.common.model.tab.TabEventListener;
import lib.common.model.tab.TabItem;
import lib.common.model.text.Crypto;
import lib.support.ui.dialog.AlertDialogBuilder;
import lib.common.ui.list.ItemAdapter;
import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.DimenUtils;
import lib.common.ui.util.ThemeUtils;
import lib.support.ui.util.ToastUtils;
import lib.common.ui.builder.ViewBuilder;

import app.browser.icon.DrawableUtils;
import app.script.rules.ViewUtils;
import app.browser.ui.util.TextSizeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Sheet that lists tabs and exposes tab actions.
 */
public class TabsFragment extends BaseSheetFragment implements TabEventListener {

    public interface Listener {

        /**
         * Invoked when the add button is clicked.
         */
        void onAddClick();

        /**
         * Invoked when this fragment starts listening for tab events.
         */
        void addTabEventListener(TabEventListener tabs);

        /**
         * Invoked when the tab under specific position is swiped away or its close view is clicked.
         */
        void onCloseTab(int pos);

        /**
         * Invoked when the add button is long-clicked.
         */
        void onAddLongClick();

        /**
         * Invoked when user swap two tabs.
         *
         * @param fromPos source position
         * @param toPos target position
         * @return true if tab swapped
         */
        boolean onMoveTab(int fromPos, int toPos);

        /**
         * Perform action on tab.
         *
         * @param pos tab position
         * @param action action to perform
         */
        void onTabAction(int pos, int action);

        /**
         * Select tab at specific position.
         *
         * @param pos tab position
         */
        void onSelectTab(int pos);

        /**
         * Invoked when event listener no longer needed.
         */
        void removeTabEventListener(TabEventListener tabs);
    }

    /**
     * The running height animation, kept so animateHeight can cancel it before starting another
     * one.
     */
    public ValueAnimator heightAnimator;

    /**
     * Upper bound in pixels for the whole sheet; onAttach may replace it with the "max_height" argument.
     */
    public int maxHeight = 500;

    public List<TabItem> items = new ArrayList<>();

    public RecyclerView recyclerView;

    public ItemTouchHelper itemTouchHelper;

    public TabAdapter adapter;

    public Listener listener;

    /**
     * -1 means no selection; setItems and onViewCreated only scroll to indices inside items.
     */
    public int selectedPosition = -1;

    @Override
    public void onDestroyView() {
        // Unregisters from tab events before dropping the listener, so no events are delivered for
        // a destroyed view.
        if (listener != null) {
            listener.removeTabEventListener(this);
            listener = null;
        }
        super.onDestroyView();
    }

    public final void showItemMenu(View v, TabItem item, int pos) {
        int itemsCount = adapter.getItemCount();
        final String tabUrl = item.getUrl();
        // With a single tab no menu is shown; a non-empty URL is simply copied.
        if (itemsCount == 1) {
            if (!Crypto.isEmpty(tabUrl)) {
                ToastUtils.copy(requireContext(), tabUrl, R.string.t5);
            }
            return;
        }

        List<AlertDialogBuilder.Item> menuItems = new ArrayList<>();
        menuItems.add(new AlertDialogBuilder.Item(4, getString(R.string.j)));
        menuItems.add(new AlertDialogBuilder.Item(1, getString(R.string.k)));
        // Entries 4 and 1 are always listed, 3 and 2 only for a tab that is neither first nor
        // last, and 5 only when the URL is non-empty. With five tabs, pos 2 gets 4, 1, 3, 2, 5 and
        // pos 0 gets 4, 1, 5.
        if (pos != 0 && pos != itemsCount - 1) {
            menuItems.add(new AlertDialogBuilder.Item(3, getString(R.string.m)));
            menuItems.add(new AlertDialogBuilder.Item(2, getString(R.string.l)));
        }

        if (!Crypto.isEmpty(tabUrl)) {
            menuItems.add(new AlertDialogBuilder.Item(5, getString(R.string.n)));
        }

        // The URL and position are captured when the menu opens and passed unchanged to
        // onMenuItem.
        AlertDialogBuilder.with(requireContext())
                .items(menuItems, (parent, view, position, id) -> onMenuItem(tabUrl, pos, parent, view, position, id))
                .showAt(v);
    }

    private void onMenuItem(String url, int pos, AdapterView parent, View view, int position, long id) {
        // Switches on the id given to each AlertDialogBuilder.Item, not on the list position. Ids
        // 1 to 4 are forwarded as the action code, and 5 copies the URL here.
        switch ((int) id) {
            case 1:
            case 2:
            case 3:
            case 4:
                if (listener != null) {
                    listener.onTabAction(pos, (int) id);
                }
                break;
            case 5:
                ToastUtils.copy(requireContext(), url, R.string.t5);
                break;
        }
    }

    @Override
    public void onTabMoved(int position, int offset){
        // no-op
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter gets the current items list; setItems later hands a new list to setData.
        adapter = new TabAdapter(items);
        adapter.setOnItemClickListener(this::onItemClick);
        adapter.setOnItemLongClickListener(this::onItemLongClick);

        adapter.setCloseListener(this::onSwipe);

        adapter.setDragListener(this::startDrag);

        recyclerView.setAdapter(adapter);

        // Applies a selection that was stored before the view existed; -1 or an index that no
        // longer fits skips scrolling.
        if (selectedPosition >= 0 && selectedPosition < items.size()) {
            recyclerView.scrollToPosition(selectedPosition);
            scrollTo(selectedPosition);
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The starting height comes from computeHeight, which uses maxHeight as set in onAttach
        // and the current number of items.
        recyclerView = new ViewBuilder<>(new RecyclerView(requireContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        computeHeight()))
                .id(R.id.d7)
                .build();

        LinearLayoutManager manager = new LinearLayoutManager(requireContext());
        // When the bar is at the bottom, the list fills from its end, keeping the last rows at its
        // lower edge.
        manager.setStackFromEnd((gravity & Gravity.BOTTOM) == Gravity.BOTTOM);
        recyclerView.setLayoutManager(manager);
        ViewUtils.applyStyle(recyclerView);
        // The list's size does not depend on its contents, because animateHeight sets the height
        // through layout params.
        recyclerView.setHasFixedSize(true);

        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        animator.setMoveDuration(100L);
        animator.setAddDuration(100L);
        animator.setChangeDuration(100L);
        recyclerView.setItemAnimator(animator);

        // Drag directions 3 are UP|DOWN and swipe directions 48 are START|END.
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(3, 48) {

            @Override
            public boolean isLongPressDragEnabled() {
                // A drag starts only through startDrag, when the icon is touched; a long press
                // opens the tab menu instead.
                return false;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                int sourcePos = source.getAdapterPosition();
                int targetPos = target.getAdapterPosition();
                // The move is shown only if the listener accepts it; with no listener, or on a
                // refusal, the row stays where it was.
                if (listener != null && listener.onMoveTab(sourcePos, targetPos)) {
                    adapter.notifyItemMoved(sourcePos, targetPos);
                    return true;
                }
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The adapter is not notified here; the row disappears only when onTabRemoved is
                // called.
                int pos = viewHolder.getAdapterPosition();
                if (listener != null) {
                    listener.onCloseTab(pos);
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // This can run after the fragment is detached, so the context is checked before
                // requireContext.
                if (TabsFragment.this.getContext() != null) {
                    Drawable background = DimenUtils.getDrawable(TabsFragment.this.requireContext(), R.drawable.s);
                    ActionBarIcons.setBackground(viewHolder.itemView, background);
                }
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // nb: viewHolder may be null
                super.onSelectedChanged(viewHolder, actionState);
                // 2 is the drag state
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    // The drag highlight set here is replaced by the default background in
                    // clearView when the drag ends.
                    if (viewHolder != null) {
                        if (TabsFragment.this.getContext() != null) {
                            viewHolder.itemView.setBackgroundColor(DimenUtils.getColor(TabsFragment.this.requireContext(), R.color.l));
                        }
                    }
                }
            }
        });
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // A fixed-height button that sits below the list inside the vertical layout.
        ImageView addButton = new ViewBuilder<>(new ImageView(requireContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        DimenUtils.getPixelSize(requireContext(), R.dimen.b4)))
                .padding(DimenUtils.getPixelSize(requireContext(), R.dimen.b3))
                .background(DimenUtils.getDrawable(requireContext(), R.drawable.s))
                .id(R.id.a_)
                .apply(this::setupAddButton)
                .build();

        LinearLayout layout = new ViewBuilder<>(new LinearLayout(requireContext()), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .verticalPadding(DimenUtils.getPixelSize(requireContext(), R.dimen.ac))
                .apply(v -> v.setOrientation(LinearLayout.VERTICAL))
                .build();
        layout.addView(recyclerView);
        layout.addView(addButton);
        return layout;
    }

    @Override
    public void onCurrentTabChanged(int position, int offset, int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * The tab-event handlers do nothing until onViewCreated has created the adapter.
     */
    @Override
    public void onTabRemoved(int pos) {
        if (adapter == null) {
            return;
        }
        adapter.notifyItemRemoved(pos);
        // computeHeight reads items.size(), so the new height reflects whatever the list holds at
        // this moment.
        updateHeight();
    }

    @Override
    public void onTabChanged(TabItem data, int pos) {
        // Negative positions are ignored.
        if (adapter != null && pos >= 0) {
            adapter.notifyItemChanged(pos);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle args = getArguments();
        // A missing key keeps the current maxHeight. onAttach runs before the view is created, so
        // computeHeight already sees the new value.
        if (args != null && !args.isEmpty()) {
            maxHeight = args.getInt("max_height", maxHeight);
        }
    }

    /**
     * Say the item, handle and padding sizes are 48, 24 and 8 px with maxHeight 500. The cap is
     * then 500 - 24 - 16 = 460, so 3 tabs get 144 and 12 tabs (576) get 460. max(0, …) stops a
     * small maxHeight from giving a negative cap.
     */
    public final int computeHeight() {
        int itemHeight = DimenUtils.getPixelSize(requireContext(), R.dimen.b5);
        int handlerHeight = DimenUtils.getPixelSize(requireContext(), R.dimen.b);
        int maxPadding = DimenUtils.getPixelSize(requireContext(), R.dimen.ac) * 2;
        return Math.min(Math.max(0, maxHeight - handlerHeight - maxPadding),
                itemHeight * items.size());
    }

    private void setupAddButton(ImageView b) {
        b.setContentDescription(requireContext().getString(R.string.a8));
        Drawable addIcon = DrawableUtils.load(requireContext(), R.drawable.b3,
                R.string.qa);
        b.setImageDrawable(
                ThemeUtils.tint(addIcon, ThemeUtils.getAttrColor(requireContext(), R.attr.a5)));
        b.setOnClickListener(this::onAddClicked);
        b.setOnLongClickListener(this::onAddLongClicked);
    }

    /**
     * Always requests the animated path; the height is set at once only when the fragment is not
     * added.
     */
    public final void updateHeight() {
        animateHeight(true);
    }

    /**
     * Cancels a running animation so the next one starts from the current height. Without needFix,
     * or when isAdded() returns false, the height is set at once.
     */
    public final void animateHeight(boolean needFix) {
        View recyclerView = this.recyclerView;
        if (recyclerView == null) {
            return;
        }
        final ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
        int newHeight = computeHeight();
        if (heightAnimator != null && heightAnimator.isRunning()) {
            heightAnimator.cancel();
            heightAnimator = null;
        }
        if (needFix && isAdded()) {
            // Three values with the first two equal: the height holds for the first half of the
            // interpolated progress, then moves to newHeight in the second half, over 350 ms in
            // total.
            heightAnimator = ValueAnimator.ofInt(layoutParams.height, layoutParams.height, newHeight);
            heightAnimator.setInterpolator(TextSizeUtils.getInterpolator());
            heightAnimator.setDuration(350L);
            // Every frame writes into this same LayoutParams object.
            heightAnimator.addUpdateListener(animation -> applyAnimatedHeight(layoutParams, animation));
            heightAnimator.start();
        } else {
            layoutParams.height = newHeight;
            this.recyclerView.setLayoutParams(layoutParams);
        }
    }

    private void applyAnimatedHeight(ViewGroup.LayoutParams layoutParams, ValueAnimator animation) {
        // Reassigning the params after changing them makes the view lay out again at the new
        // height.
        layoutParams.height = (int) animation.getAnimatedValue();
        recyclerView.setLayoutParams(layoutParams);
    }

    public final void scrollTo(int pos) {
        ActionBarIcons.scrollToPosition(recyclerView, pos);
    }

    private void scrollToSelected() {
        // Runs in a post from setItems, so it comes after pending layout, and it reads
        // selectedPosition at that moment.
        final int position = selectedPosition;
        recyclerView.scrollToPosition(position);
        scrollTo(position);
    }

    private void onAddClicked(View v) {
        if (listener != null) {
            listener.onAddClick();
        }
    }

    private boolean onAddLongClicked(View v) {
        // Returns false when there is no listener, leaving the long click unconsumed.
        if (listener != null) {
            listener.onAddLongClick();
            return true;
        }
        return false;
    }

    private void onItemClick(View v, int pos) {
        if (listener != null) {
            listener.onSelectTab(pos);
        }
    }

    private boolean onItemLongClick(View v, int i) {
        // i indexes the items list directly, so that list must be in the same order as the
        // adapter.
        showItemMenu(v, items.get(i), i);
        return true;
    }

    private void onSwipe(int position) {
        if (listener != null) {
            listener.onCloseTab(position);
        }
    }

    private void startDrag(RecyclerView.ViewHolder holder) {
        if (items.size() < 2) { // no need to drag single item
            return;
        }
        // itemTouchHelper is created in createContentView, which runs before any icon can be
        // touched.
        itemTouchHelper.startDrag(holder);
    }

    @Override
    public void onTabAdded(TabItem data, int pos) {
        if (adapter == null) {
            return;
        }
        adapter.notifyItemInserted(pos);
        updateHeight();
    }

    public void setListener(Listener listener) {
        // The old listener is unregistered before the new one is registered; setting the same
        // listener again removes it and then adds it back.
        if (this.listener != null) {
            this.listener.removeTabEventListener(this);
        }
        if (listener != null) {
            listener.addTabEventListener(this);
        }
        this.listener = listener;
    }

    public void setItems(List<TabItem> items, int selected) {
        this.items = items;

        // An out-of-range selection becomes -1: with 3 items, 3 or -5 give -1, while 2 stays 2.
        this.selectedPosition = (selected >= 0 && selected < items.size()) ? selected : -1;

        ItemAdapter<TabItem> currentAdapter = adapter;
        if (currentAdapter != null) {
            currentAdapter.setData(items);
        }

        View recyclerView = this.recyclerView;
        // Without a view, only the list and the selection are kept; createContentView and
        // onViewCreated size and scroll from them later.
        if (recyclerView != null) {
            updateHeight();
            recyclerView.post(this::scrollToSelected);
        }
    }

}
