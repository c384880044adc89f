/*
 * Forwards each scroll change, with new and old offsets, to the one listener set on it.
 */
package lib.toolkit.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports every scroll change to a listener.
 */
public class ObservableScrollView extends ScrollView {
    public interface ScrollViewListener {
        void onScrollChanged(ObservableScrollView view, int l, int t, int oldL, int oldT);
    }

    private ScrollViewListener scrollViewListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        // Only one listener is kept; a new one replaces the old, and null stops the reports.
        this.scrollViewListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldL, int oldT) {
        // The super call runs first, so the listener sees the view already at its new offsets; t
        // and oldT are the vertical ones.
        super.onScrollChanged(l, t, oldL, oldT);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, l, t, oldL, oldT);
        }
    }
}
