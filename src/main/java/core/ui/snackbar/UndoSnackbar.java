/*
 * Builds the bar in code and adds it to the activity's content frame. It is removed either by the
 * undo tap or by the timer posted in show. dismiss is the one removal path, and it tolerates being
 * called when the bar is already gone.
 */
package core.ui.snackbar;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A bar at the bottom of the activity with a message and an undo button, shown for a few seconds.
 * The undo action runs at most once and closes the bar.
 */
public class UndoSnackbar {
    public static final long DURATION_MS = 4000;

    private final Activity activity;
    private final String message;
    private final String action;
    private final Runnable undo;
    /**
     * The view currently shown, or null before show and after dismiss.
     */
    private View bar;
    /**
     * Set on the first undo tap and never cleared, so any later tap on this instance runs nothing.
     */
    private boolean done;

    public UndoSnackbar(Activity activity, String message, String action, Runnable undo) {
        this.activity = activity;
        this.message = message;
        this.action = action;
        this.undo = undo;
    }

    public void show() {
        if (activity == null) {
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        // 12 dp converted to pixels for this screen; the message side gets the full value, the
        // other sides half.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, activity.getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackgroundColor(0xFF323232);
        layout.setPadding(pad, pad / 2, pad / 2, pad / 2);
        TextView text = new TextView(activity);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setMaxLines(2);
        // Width 0 with weight 1 lets the message take all the width the button leaves over.
        layout.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button button = new Button(activity);
        button.setText(action);
        button.setOnClickListener(v -> {
            if (!done) {
                // Setting done before running undo keeps the action to one run per instance.
                done = true;
                dismiss();
                if (undo != null) {
                    undo.run();
                }
            }
        });
        layout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        bar = layout;
        content.addView(layout, params);
        // After DURATION_MS the timer calls dismiss even if undo already removed the bar; dismiss
        // then finds no bar and does nothing.
        layout.postDelayed(this::dismiss, DURATION_MS);
    }

    public void dismiss() {
        if (bar != null && bar.getParent() instanceof ViewGroup) {
            ((ViewGroup) bar.getParent()).removeView(bar);
        }
        bar = null;
    }
}
