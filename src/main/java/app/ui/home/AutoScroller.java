/*
 * Scrolls the page with a Runnable that posts itself again on the main looper. start sets the
 * shared running setting and schedules step. Each step scrolls the current page down by speed
 * pixels and schedules the next step FRAME_MS later. The loop ends as soon as a step finds it
 * paused or finds the running setting false, so both stop and any other code that clears the
 * setting end it.
 */
package app.ui.home;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import app.browser.env.AppEnvironment;
import browser.ui.sheets.ControlBarFragment;

/**
 * Auto scroll of the current page (the menu's item 1, setting isRunning): scrolls the page down a few pixels every
 * frame. Its control bar: first button slower, second pause / go on, third faster, close stops.
 */
public class AutoScroller implements ControlBarFragment.Listener {

    /** Gives the page to scroll (the current tab's). */
    public interface PageSource {
        WebView currentPage();
    }

    /**
     * About 62 steps per second. At the starting speed of 2, the page moves about 125 px per
     * second.
     */
    private static final long FRAME_MS = 16;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PageSource pages;
    private int speed = 2;
    private boolean paused;
    /**
     * A single Runnable instance, so removeCallbacks can cancel a pending step before a new one is
     * posted, which keeps at most one loop running.
     */
    private final Runnable step = this::step;

    public AutoScroller(PageSource pages) {
        this.pages = pages;
    }

    public int getSpeed() {
        return speed;
    }

    public boolean isPaused() {
        return paused;
    }

    public void start() {
        AppEnvironment.getSettings().setRunning(true);
        paused = false;
        // Removing the pending step first keeps a repeated start from running two loops, which
        // would double the scroll rate.
        handler.removeCallbacks(step);
        handler.postDelayed(step, FRAME_MS);
    }

    public void stop() {
        AppEnvironment.getSettings().setRunning(false);
        handler.removeCallbacks(step);
    }

    private void step() {
        if (paused || !AppEnvironment.getSettings().isRunning()) {
            // Returns without posting again, which ends the loop until start or a resume posts it
            // anew.
            return;
        }
        WebView page = pages.currentPage();
        // With no page, this frame is skipped, but the loop keeps going.
        if (page != null) {
            page.scrollBy(0, speed);
        }
        handler.postDelayed(step, FRAME_MS);
    }

    @Override
    public void onFirstButtonClick() {
        // Speed stays within 1 to 20 pixels per step. From 1, a slower press keeps it at 1.
        speed = Math.max(1, speed - 1);
    }

    @Override
    public void onSecondButtonClick() {
        paused = !paused;
        // A paused step did not post itself again, so resuming must post a new step; the removal
        // before it keeps a second loop from starting.
        if (!paused) {
            handler.removeCallbacks(step);
            handler.postDelayed(step, FRAME_MS);
        }
    }

    @Override
    public void onThirdButtonClick() {
        speed = Math.min(20, speed + 1);
    }

    @Override
    public void onClose() {
        stop();
    }
}
