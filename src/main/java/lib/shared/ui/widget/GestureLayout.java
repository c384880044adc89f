/*
 * Looks at touches on their way to the children and takes over a gesture only when it begins
 * within edgeSize pixels of x = 0, then moves right past the touch slop by more than it moves
 * vertically. After the takeover, the rest of the gesture arrives in onTouchEvent, which runs the
 * listener on lift-off if the finger travelled more than a third of the width. When the gesture is
 * disabled or no listener is set, FrameLayout handles touches as usual.
 */
package lib.shared.ui.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A frame that turns a swipe from its start edge to the end into a "back" action (see
 * {@link #setOnSwipeBackListener}). The gesture can be switched off, e.g. while a text is being edited.
 */
public class GestureLayout extends FrameLayout {
    private boolean enableGesture = true;
    private Runnable onSwipeBack;
    private float downX;
    private float downY;
    private boolean tracking;
    private final int edgeSize;
    private final int touchSlop;

    public GestureLayout(Context context) {
        super(context);
        // 24 dp converted to pixels. At density 2.75 this is 66 px.
        edgeSize = Math.round(24 * context.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setEnableGesture(boolean enable) {
        this.enableGesture = enable;
    }

    public boolean isGestureEnabled() {
        return enableGesture;
    }

    public void setOnSwipeBackListener(Runnable listener) {
        this.onSwipeBack = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enableGesture || onSwipeBack == null) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // Only a touch-down inside the edge strip starts tracking, so swipes that begin
                // mid-screen still reach the children.
                tracking = downX <= edgeSize;
                break;
            case MotionEvent.ACTION_MOVE:
                // For example, with a slop of 16 px, moving 40 px right and 10 px down is taken
                // over. Moving 40 px right and 50 px down is not, because it is mostly vertical.
                if (tracking && ev.getX() - downX > touchSlop && Math.abs(ev.getY() - downY) < ev.getX() - downX) {
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (tracking && ev.getActionMasked() == MotionEvent.ACTION_UP) {
            tracking = false;
            // On a 1080 px wide view the finger must end more than 360 px to the right of where it
            // went down.
            if (ev.getX() - downX > getWidth() / 3f && onSwipeBack != null) {
                onSwipeBack.run();
            }
            return true;
        }
        // While tracking, every event is consumed so the gesture stays with this view. Otherwise
        // FrameLayout decides.
        return tracking || super.onTouchEvent(ev);
    }
}
