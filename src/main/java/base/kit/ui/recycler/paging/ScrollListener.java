/*
 * Calls a load callback once when a downward scroll brings the last visible row within five rows
 * of the end. The listener then stays at state 0 until its owner sets 1 again after the page has
 * arrived, or 2 when there are no more pages.
 */
package base.kit.ui.recycler.paging;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled near its end. State 1 = more pages can be loaded; 0 = a load
 * is running; 2 = the end is reached (no more requests).
 */
public class ScrollListener extends RecyclerView.OnScrollListener {
    private static final int THRESHOLD = 5;

    private int state = 1;
    private Runnable onLoadMore;

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public void setOnLoadMore(Runnable onLoadMore) {
        this.onLoadMore = onLoadMore;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (state != 1 || onLoadMore == null || dy <= 0) {
            return;
        }
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        // Only linear layout managers and their subclasses can report the last visible position;
        // with any other manager no load is ever requested.
        if (!(lm instanceof LinearLayoutManager)) {
            return;
        }
        int last = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
        // With 40 items, a last visible position of 35 meets 35 >= 40 - 5 and triggers the load;
        // 34 does not.
        if (last >= lm.getItemCount() - THRESHOLD) {
            // Set before posting, so further scroll events that come before the load runs cannot
            // request it again.
            state = 0;
            // Not inside the scroll callback: the load may change the adapter's data.
            recyclerView.post(onLoadMore);
        }
    }
}
