package browser.centent.com.custom.children.view;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Gives every child layout params sized to one page along the layout orientation.
 */
public class LinearLayoutPagerManager extends LinearLayoutManager {

    public int pagesPerView;

    public LinearLayoutPagerManager(Context context, int orientation, int pagesPerView, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.pagesPerView = pagesPerView;
    }

    @Override
    public RecyclerView.p E() {
        return applyPageSize(super.E());
    }

    @Override
    public RecyclerView.p G(ViewGroup.LayoutParams lp) {
        return applyPageSize(super.G(lp));
    }

    /**
     * For example, 1080 pixels across 3 pages gives 360, and 1000 across 3 rounds 333.3 to 333. A
     * pagesPerView of 0 divides as a float and rounds to Integer.MAX_VALUE instead of throwing.
     */
    public final int getPageSize() {
        int orientation = this.p2();
        int size = orientation == LinearLayoutManager.HORIZONTAL ? this.p0() : this.X();
        return Math.round((float) size / pagesPerView);
    }

    public void setPagesPerView(int pagesPerView) {
        // v1() is skipped when the count is unchanged.
        if (pagesPerView != this.pagesPerView) {
            this.pagesPerView = pagesPerView;
            v1();
        }
    }

    /**
     * Mutates and returns the same params object and sets only the dimension along the
     * orientation.
     */
    public final RecyclerView.p applyPageSize(RecyclerView.p params) {
        int pageSize = getPageSize();
        if (this.p2() == LinearLayoutManager.HORIZONTAL) {
            params.width = pageSize;
        } else {
            params.height = pageSize;
        }
        return params;
    }

    /**
     * 判断给定的LayoutParams是否受此LayoutManager的支持。
     */
    @Override
    public boolean n(RecyclerView.p lp) {
        return super.n(lp) && lp.width == getPageSize();
    }
}
