/*
 * Translates every child sideways with the finger and reports the offset to a listener.
 * onInterceptTouchEvent records the down point and takes over a mostly horizontal move past the
 * touch slop when interception is on; onTouchEvent then moves the children through moveContent. On
 * up or cancel all children animate back to zero in 150 ms. downX and dragging are shared between
 * the two touch methods.
 */
package kit.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A frame whose content can be dragged sideways. While dragging, the listener gets the offset as a fraction of the
 * width (-1 to 1) with released=false; on release it gets the final fraction with released=true and the content
 * slides back.
 */
public class SliderLayout extends FrameLayout {
    public interface SliderListener {
        void onSlide(float value, boolean released);
    }

    private SliderListener sliderListener;
    private boolean interceptTouchEvent;
    /**
     * System distance a finger must move before a touch counts as a drag.
     */
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean dragging;

    public SliderLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSliderListener(SliderListener listener) {
        this.sliderListener = listener;
    }

    /** Whether a sideways drag that starts on a child is taken over by the slider. */
    public void setInterceptTouchEvent(boolean intercept) {
        this.interceptTouchEvent = intercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // Takes over only when sideways movement passes the slop and exceeds the vertical
                // movement, so vertical scrolling still reaches the children.
                if (interceptTouchEvent && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                // Returning true on down is needed to get the following move and up events.
                return true;
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                moveContent(ev.getX() - downX, false);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // A cancel reports the last offset with released = false, so only a real lift
                    // counts as a release; with no drag nothing is reported.
                    moveContent(ev.getX() - downX, ev.getActionMasked() == MotionEvent.ACTION_UP);
                }
                dragging = false;
                for (int i = 0; i < getChildCount(); i++) {
                    // Always runs on up or cancel, so the content returns even after a cancel.
                    getChildAt(i).animate().translationX(0).setDuration(150).start();
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private void moveContent(float dx, boolean released) {
        // The minimum of 1 prevents division by zero before layout.
        int width = Math.max(1, getWidth());
        // With width 400, dx 100 gives 0.25 and a translation of 100 px; dx 600 is clamped to 1,
        // so the content stops at its full width.
        float value = Math.max(-1f, Math.min(1f, dx / width));
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setTranslationX(value * width);
        }
        if (sliderListener != null) {
            sliderListener.onSlide(value, released);
        }
    }
}
