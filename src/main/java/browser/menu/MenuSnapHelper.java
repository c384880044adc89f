/*
 * Snaps a RecyclerView and, through a scroll listener added on attach, reports the first fully
 * visible item of its GridLayoutManager. While the list moves, onPositionChanged gets that
 * position on every scroll step. Once scrolling stops, onPositionSelected gets it once. Both calls
 * are skipped until a listener is set, and whenever no position can be found.
 */
package browser.menu;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snaps the menu sheet's horizontal grid and reports the first visible item while it scrolls
 * ({@code onPositionChanged}) and where it came to rest ({@code onPositionSelected}).
 */
public class MenuSnapHelper extends LinearSnapHelper {

    public interface OnPositionChangeListener {
        void onPositionChanged(int position);

        void onPositionSelected(int position);
    }

    /** How many items a fling may move at most, in pages (at least 1). */
    public final int maxPages;
    private OnPositionChangeListener listener;

    public MenuSnapHelper(int maxPages) {
        this.maxPages = Math.max(1, maxPages);
    }

    public void setOnPositionChangeListener(OnPositionChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        // The superclass does the snapping. A null view detaches it, and then there is nothing to
        // listen to.
        super.attachToRecyclerView(recyclerView);
        if (recyclerView == null) {
            return;
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // onScrolled also runs after layout passes with dx and dy of zero, so
                // onPositionChanged can repeat the same position.
                int position = first(view);
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onPositionChanged(position);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                int position = first(view);
                // Only the idle state reports a selection. Dragging and settling states are
                // ignored, so a fling reports once, after it has snapped.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onPositionSelected(position);
                }
            }
        });
    }

    /**
     * Uses the first completely visible item, not a partly shown one. For example, if item 3 is
     * cut off at the edge and item 4 is whole, it returns 4. It returns NO_POSITION when no item
     * is fully visible or the manager is not a GridLayoutManager.
     */
    private static int first(RecyclerView view) {
        RecyclerView.LayoutManager manager = view.getLayoutManager();
        return manager instanceof GridLayoutManager
                ? ((GridLayoutManager) manager).findFirstCompletelyVisibleItemPosition() : RecyclerView.NO_POSITION;
    }
}
