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

import b.k.e.f_2;
import b.k.e.k_2;

import browser.centent.com.R;

import lib.common.model.tab.TabEventListener;
import lib.common.model.tab.TabItem;
import lib.common.model.text.Crypto;
import lib.common.ui.popup.AlertDialogBuilder;
import lib.common.ui.list.ItemAdapter;
import lib.common.ui.util.ActionBarIcons;
import lib.common.ui.util.DimenUtils;
import lib.common.ui.util.ThemeUtils;
import lib.common.ui.util.ToastUtils;
import lib.common.ui.builder.ViewBuilder;

import app.browser.icons.DrawableUtils;
import app.script.rules.ViewUtils;
import app.browser.widget.anim.TextSizeUtils;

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
     * Only one height animation runs at a time; animateHeight cancels a running one first.
     */
    public ValueAnimator heightAnimator;

    /**
     * Upper bound in pixels for the whole sheet; q1 may replace it with the "max_height" argument.
     */
    public int maxHeight = 500;

    public List<TabItem> items = new ArrayList<>();

    public RecyclerView recyclerView;

    public k_2 itemTouchHelper;

    public TabAdapter adapter;

    public Listener listener;

    /**
     * -1 means no selection; setItems and S1 only scroll to indices inside items.
     */
    public int selectedPosition = -1;

    /**
     * Unregisters from tab events and drops the listener before the base call, so later calls here
     * find no listener.
     */
    @Override
    public void A1() {
        if (listener != null) {
            listener.removeTabEventListener(this);
            listener = null;
        }
        super.A1();
    }

    /**
     * With a single tab no menu appears; a non-empty URL is copied instead.
     */
    public final void showItemMenu(View v, TabItem item, int pos) {
        int itemsCount = adapter.g();
        final String tabUrl = item.getUrl();
        if (itemsCount == 1) {
            if (!Crypto.isEmpty(tabUrl)) {
                ToastUtils.copy(c0(), tabUrl, R.string.t5);
            }
            return;
        }

        List<AlertDialogBuilder.Item> menuItems = new ArrayList<>();
        menuItems.add(new AlertDialogBuilder.Item(4, S0(R.string.j)));
        menuItems.add(new AlertDialogBuilder.Item(1, S0(R.string.k)));
        // Actions 3 and 2 appear only for tabs that are neither first nor last.
        if (pos != 0 && pos != itemsCount - 1) {
            menuItems.add(new AlertDialogBuilder.Item(3, S0(R.string.m)));
            menuItems.add(new AlertDialogBuilder.Item(2, S0(R.string.l)));
        }

        if (!Crypto.isEmpty(tabUrl)) {
            menuItems.add(new AlertDialogBuilder.Item(5, S0(R.string.n)));
        }

        AlertDialogBuilder.with(c0())
                .items(menuItems, (parent, view, position, id) -> onMenuItem(tabUrl, pos, parent, view, position, id))
                .showAt(v);
    }

    /**
     * The dialog item id is the action: ids 1 to 4 go to onTabAction, and 5 copies the URL.
     */
    private void onMenuItem(String url, int pos, AdapterView parent, View view, int position, long id) {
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
                ToastUtils.copy(c0(), url, R.string.t5);
                break;
        }
    }

    @Override
    public void onTabMoved(int position, int offset){
        // no-op
    }

    @Override
    public void S1(View view, Bundle savedInstanceState) {
        super.S1(view, savedInstanceState);

        adapter = new TabAdapter(items);
        adapter.setOnItemClickListener(this::onItemClick);
        adapter.setOnItemLongClickListener(this::onItemLongClick);

        adapter.setCloseListener(this::onSwipe);

        adapter.setDragListener(this::startDrag);

        recyclerView.setAdapter(adapter);

        // Scrolls only when the stored index fits the current list.
        if (selectedPosition >= 0 && selectedPosition < items.size()) {
            recyclerView.m1(selectedPosition);
            scrollTo(selectedPosition);
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The initial height comes from the items present now; later changes go through
        // updateHeight.
        recyclerView = new ViewBuilder<>(new RecyclerView(c0()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        computeHeight()))
                .id(R.id.d7)
                .build();

        LinearLayoutManager manager = new LinearLayoutManager(c0());
        manager.F2((gravity & Gravity.BOTTOM) == Gravity.BOTTOM);
        recyclerView.setLayoutManager(manager);
        ViewUtils.applyStyle(recyclerView);
        recyclerView.setHasFixedSize(true);

        RecyclerView.l_2 animator = new f_2();
        animator.z(100L);
        animator.w(100L);
        animator.x(100L);
        recyclerView.setItemAnimator(animator);

        itemTouchHelper = new k_2(new k_2.i_2(3, 48) {

            @Override
            public boolean r() {
                return false;
            }

            // The adapter moves the row only after the listener accepts the swap; without a
            // listener every move is refused.
            @Override
            public boolean y(RecyclerView recyclerView, RecyclerView.c0 source, RecyclerView.c0 target) {
                int sourcePos = source.l();
                int targetPos = target.l();
                if (listener != null && listener.onMoveTab(sourcePos, targetPos)) {
                    adapter.q(sourcePos, targetPos);
                    return true;
                }
                return false;
            }

            // The row isn't removed here; the adapter changes when onTabRemoved arrives.
            @Override
            public void B(RecyclerView.c0 viewHolder, int direction) {
                int pos = viewHolder.l();
                if (listener != null) {
                    listener.onCloseTab(pos);
                }
            }

            @Override
            public void c(RecyclerView recyclerView, RecyclerView.c0 viewHolder) {
                super.c(recyclerView, viewHolder);
                if (TabsFragment.this.t0() != null) {
                    Drawable background = DimenUtils.getDrawable(TabsFragment.this.c0(), R.drawable.s);
                    ActionBarIcons.setBackground(viewHolder.b_4, background);
                }
            }

            @Override
            public void A(RecyclerView.c0 viewHolder, int actionState) {
                // nb: viewHolder may be null
                super.A(viewHolder, actionState);
                // 2 is the drag state
                if (actionState == 2) {
                    if (viewHolder != null) {
                        if (TabsFragment.this.t0() != null) {
                            viewHolder.b_4.setBackgroundColor(DimenUtils.getColor(TabsFragment.this.c0(), R.color.l));
                        }
                    }
                }
            }
        });
        itemTouchHelper.m(recyclerView);

        ImageView addButton = new ViewBuilder<>(new ImageView(c0()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        DimenUtils.getPixelSize(c0(), R.dimen.b4)))
                .padding(DimenUtils.getPixelSize(c0(), R.dimen.b3))
                .background(DimenUtils.getDrawable(c0(), R.drawable.s))
                .id(R.id.a_)
                .apply(this::setupAddButton)
                .build();

        LinearLayout layout = new ViewBuilder<>(new LinearLayout(c0()), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .verticalPadding(DimenUtils.getPixelSize(c0(), R.dimen.ac))
                .apply(v -> v.setOrientation(LinearLayout.VERTICAL))
                .build();
        layout.addView(recyclerView);
        layout.addView(addButton);
        return layout;
    }

    /**
     * Stores the index only; it is neither bounds-checked nor scrolled to here.
     */
    @Override
    public void onCurrentTabChanged(int position, int offset, int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * The tab-event handlers do nothing until S1 has created the adapter.
     */
    @Override
    public void onTabRemoved(int pos) {
        if (adapter == null) {
            return;
        }
        adapter.v(pos);
        updateHeight();
    }

    @Override
    public void onTabChanged(TabItem data, int pos) {
        if (adapter != null && pos >= 0) {
            adapter.n(pos);
        }
    }

    /**
     * The argument is read only when arguments exist and aren't empty; otherwise the default of
     * 500 stays.
     */
    @Override
    public void q1(Context context) {
        super.q1(context);
        Bundle args = r0();
        if (args != null && !args.isEmpty()) {
            maxHeight = args.getInt("max_height", maxHeight);
        }
    }

    /**
     * Space left for rows, capped at what the rows need. With maxHeight 500, handler 40 and
     * padding 16 per side, the cap is 500 - 40 - 32 = 428. Five rows of 48 give 240, twelve rows
     * give 428, and no rows give 0.
     */
    public final int computeHeight() {
        int itemHeight = DimenUtils.getPixelSize(c0(), R.dimen.b5);
        int handlerHeight = DimenUtils.getPixelSize(c0(), R.dimen.b);
        int maxPadding = DimenUtils.getPixelSize(c0(), R.dimen.ac) * 2;
        return Math.min(Math.max(0, maxHeight - handlerHeight - maxPadding),
                itemHeight * items.size());
    }

    private void setupAddButton(ImageView b) {
        b.setContentDescription(c0().getString(R.string.a8));
        Drawable addIcon = DrawableUtils.load(c0(), R.drawable.b3,
                R.string.qa);
        b.setImageDrawable(
                ThemeUtils.tint(addIcon, ThemeUtils.getAttrColor(c0(), R.attr.a5)));
        b.setOnClickListener(this::onAddClicked);
        b.setOnLongClickListener(this::onAddLongClicked);
    }

    public final void updateHeight() {
        animateHeight(true);
    }

    /**
     * Cancels a running animation so the next one starts from the current height. Without needFix,
     * or when b1() returns false, the height is set at once.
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
        if (needFix && b1()) {
            // The repeated start value holds the height still for the first half of the
            // interpolated progress, then moves it to newHeight over the rest of the 350 ms.
            heightAnimator = ValueAnimator.ofInt(layoutParams.height, layoutParams.height, newHeight);
            heightAnimator.setInterpolator(TextSizeUtils.getInterpolator());
            heightAnimator.setDuration(350L);
            heightAnimator.addUpdateListener(animation -> applyAnimatedHeight(layoutParams, animation));
            heightAnimator.start();
        } else {
            layoutParams.height = newHeight;
            this.recyclerView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Changes the LayoutParams captured when the animation began and applies them again on each
     * frame.
     */
    private void applyAnimatedHeight(ViewGroup.LayoutParams layoutParams, ValueAnimator animation) {
        layoutParams.height = (int) animation.getAnimatedValue();
        recyclerView.setLayoutParams(layoutParams);
    }

    public final void scrollTo(int pos) {
        ActionBarIcons.scrollToPosition(recyclerView, pos);
    }

    private void scrollToSelected() {
        final int position = selectedPosition;
        recyclerView.m1(position);
        scrollTo(position);
    }

    private void onAddClicked(View v) {
        if (listener != null) {
            listener.onAddClick();
        }
    }

    /**
     * Consumes the long click only when a listener handled it.
     */
    private boolean onAddLongClicked(View v) {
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

    /**
     * Always consumes the long click, whether or not a menu appears.
     */
    private boolean onItemLongClick(View v, int i) {
        showItemMenu(v, items.get(i), i);
        return true;
    }

    private void onSwipe(int position) {
        if (listener != null) {
            listener.onCloseTab(position);
        }
    }

    private void startDrag(RecyclerView.c0 holder) {
        if (items.size() < 2) { // no need to drag single item
            return;
        }
        itemTouchHelper.H(holder);
    }

    @Override
    public void onTabAdded(TabItem data, int pos) {
        if (adapter == null) {
            return;
        }
        adapter.p(pos);
        updateHeight();
    }

    /**
     * Moves the tab-event registration: the old listener is unregistered before the new one is
     * registered.
     */
    public void setListener(Listener listener) {
        if (this.listener != null) {
            this.listener.removeTabEventListener(this);
        }
        if (listener != null) {
            listener.addTabEventListener(this);
        }
        this.listener = listener;
    }

    /**
     * An out-of-range selected becomes -1. The scroll is posted, so it runs after the adapter
     * already has the new data.
     */
    public void setItems(List<TabItem> items, int selected) {
        this.items = items;

        this.selectedPosition = (selected >= 0 && selected < items.size()) ? selected : -1;

        ItemAdapter<TabItem> currentAdapter = adapter;
        if (currentAdapter != null) {
            currentAdapter.setData(items);
        }

        View recyclerView = this.recyclerView;
        if (recyclerView != null) {
            recyclerView.post(this::scrollToSelected);
        }
    }

}
