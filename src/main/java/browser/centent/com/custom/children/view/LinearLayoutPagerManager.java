/*
 * Sizes each child to a fraction of the RecyclerView along the scroll axis, so pagesPerView
 * children fill it. Newly generated layout params pass through applyPageSize. checkLayoutParams
 * rejects params whose width is not the current page size, so RecyclerView regenerates and resizes
 * them.
 */
package browser.centent.com.custom.children.view;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class LinearLayoutPagerManager extends LinearLayoutManager {

    public int pagesPerView;

    public LinearLayoutPagerManager(Context context, int orientation, int pagesPerView, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.pagesPerView = pagesPerView;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return applyPageSize(super.generateDefaultLayoutParams());
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return applyPageSize(super.generateLayoutParams(lp));
    }

    /**
     * Divides the width (horizontal) or height (vertical) by pagesPerView and rounds the result.
     * For example, 1080 px with 3 pages gives 360, and 1000 px with 3 gives 333. Before the
     * RecyclerView is laid out, its size is 0, so the page size is 0.
     */
    public final int getPageSize() {
        int orientation = this.getOrientation();
        int size = orientation == LinearLayoutManager.HORIZONTAL ? this.getWidth() : this.getHeight();
        return Math.round((float) size / pagesPerView);
    }

    public void setPagesPerView(int pagesPerView) {
        // requestLayout() is skipped when the count is unchanged.
        if (pagesPerView != this.pagesPerView) {
            this.pagesPerView = pagesPerView;
            requestLayout();
        }
    }

    /**
     * Only the scroll-axis dimension is overwritten, and the cross-axis size already in the params
     * is kept.
     */
    public final RecyclerView.LayoutParams applyPageSize(RecyclerView.LayoutParams params) {
        int pageSize = getPageSize();
        if (this.getOrientation() == LinearLayoutManager.HORIZONTAL) {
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
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        // Params whose width differs from getPageSize() count as unsupported, which makes
        // RecyclerView replace them through generateLayoutParams.
        return super.checkLayoutParams(lp) && lp.width == getPageSize();
    }
}
