/*
 * Draws a bar of its own into the activity's content frame rather than using a library snackbar.
 * show builds the views and schedules their removal; dismiss, reached from the timer or the
 * button, takes the bar out again. The bar field holds the shown view between these calls.
 */
package lib.base.ui.snackbar;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A short message bar at the bottom of the activity with one action button; it hides itself after a few
 * seconds or when the action is tapped.
 */
public class RetrySnackbar {
    private static final long DURATION_MS = 3500;

    private final Activity activity;
    private final int messageRes;
    private final int actionRes;
    private final Runnable action;
    private LinearLayout bar;

    public RetrySnackbar(Activity activity, int messageRes, int actionRes, Runnable action) {
        this.activity = activity;
        this.messageRes = messageRes;
        this.actionRes = actionRes;
        this.action = action;
    }

    public void show() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // An activity without a content view gets nothing, and bar keeps its previous value.
        if (content == null) {
            return;
        }
        bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(0xFF323232);
        // 12 dp in px, truncated: density 2.625 gives 31.5, which becomes 31.
        int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
        bar.setPadding(pad, pad, pad, pad);
        TextView message = new TextView(activity);
        message.setText(messageRes);
        message.setTextColor(Color.WHITE);
        // Zero width with weight 1 lets the message take all the room the button leaves.
        bar.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView button = new TextView(activity);
        button.setText(actionRes);
        button.setTextColor(0xFF80CBC4);
        button.setPadding(pad, 0, 0, 0);
        button.setOnClickListener(v -> {
            // Removed before the action runs, so a bar the action shows again is not taken away by
            // this dismiss.
            dismiss();
            if (action != null) {
                action.run();
            }
        });
        bar.addView(button);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        content.addView(bar, params);
        // If the bar was already dismissed and not shown again, bar is null when this runs and
        // dismiss does nothing.
        bar.postDelayed(this::dismiss, DURATION_MS);
    }

    public void dismiss() {
        // Can be called any number of times; the parent check covers a bar already taken out of
        // its parent.
        if (bar != null && bar.getParent() instanceof ViewGroup) {
            ((ViewGroup) bar.getParent()).removeView(bar);
        }
        bar = null;
    }

    public View getView() {
        return bar;
    }
}
