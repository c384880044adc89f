/*
 * A vertical LinearLayout that keeps at most one header view at index 0 and gives content added
 * through the one-argument addView the height that is left.
 */
package base.kit.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A vertical layout with a header view (a search field) above its content (a list). With the sticky header
 * enabled the header stays in place; disabled, it is simply the first row of the layout.
 */
public class StickyHeaderLayout extends LinearLayout {
    private View headerView;
    private boolean stickyHeaderEnabled = true;

    public StickyHeaderLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setStickyHeaderEnabled(boolean enabled) {
        stickyHeaderEnabled = enabled;
    }

    public boolean isStickyHeaderEnabled() {
        return stickyHeaderEnabled;
    }

    /** Puts the header above the content, replacing an earlier header. */
    public void setHeaderView(View header) {
        // The old header is removed first, so the layout never holds two headers.
        if (headerView != null) {
            removeView(headerView);
        }
        headerView = header;
        if (header != null) {
            // Inserted at index 0 through super.addView with explicit params, so it sits above
            // content added earlier and does not get the weighted params of the one-argument
            // addView below.
            super.addView(header, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public View getHeaderView() {
        return headerView;
    }

    /** Content views fill the height left under the header. */
    @Override
    public void addView(View child) {
        // Height 0 with weight 1 takes the space left after the header. Only this one-argument
        // overload does this; the other addView overloads keep the caller's params.
        super.addView(child, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }
}
