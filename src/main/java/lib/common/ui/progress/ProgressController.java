package lib.common.ui.progress;

import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Drives a horizontal page-load progress bar: shown while loading, animated to each new value and hidden once it
 * reaches 100.
 */
public class ProgressController {
    private final ProgressBar bar;
    private ObjectAnimator animator;

    public ProgressController(ProgressBar bar) {
        this.bar = bar;
        bar.setMax(100);
    }

    /** Moves the bar to the value (0-100); 100 finishes and hides it, 0 resets it. */
    public void setProgress(int progress) {
        if (animator != null) {
            animator.cancel();
        }
        if (progress <= 0) {
            bar.setProgress(0);
            bar.setVisibility(View.GONE);
            return;
        }
        bar.setVisibility(View.VISIBLE);
        animator = ObjectAnimator.ofInt(bar, "progress", bar.getProgress(), Math.min(progress, 100));
        animator.setDuration(200);
        if (progress >= 100) {
            animator.addListener(new android.animation.AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(android.animation.Animator animation) {
                    if (bar.getProgress() >= 100) {
                        bar.setVisibility(View.GONE);
                        bar.setProgress(0);
                    }
                }
            });
        }
        animator.start();
    }

    /** Starts showing progress at the value; {@code reset} first puts the bar back to 0. */
    public void start(int progress, boolean reset) {
        if (reset) {
            bar.setProgress(0);
        }
        setProgress(progress);
    }

    public void finish(int progress) {
        setProgress(progress);
    }

    public int getProgress() {
        return bar.getProgress();
    }
}
