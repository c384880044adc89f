/*
 * Covers the toolbar-button settings screen: assigning an action to a toolbar slot from the
 * picker, running that action from the main toolbar by tap or slide, toggling a switch row, and
 * refusing unknown action ids. The openButtons helper reaches the screen from the hub. The chosen
 * action is read back through the settings object that the picker writes and the main toolbar
 * reads, so a change on one screen shows on the other.
 */
package app.settings;

import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.browser.env.AppEnvironment;
import app.ui.home.TabBar;
import browser.centent.com.R;
import browser.centent.com.Shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ActionPickerFragmentTest {
    /**
     * Taps the hub's od row and then oe; the screen reached is a ClearDataFragment that holds a
     * TabBar preview of the toolbar.
     */
    static ClearDataFragment openButtons(Shell shell) {
        SettingsTestSupport.tapRow(shell, R.string.od);
        Fragment screen = SettingsTestSupport.tapRow(shell, R.string.oe);
        assertTrue(screen instanceof ClearDataFragment);
        return (ClearDataFragment) screen;
    }

    @Test
    public void choosingAnActionForASlotSavesIt() {
        Shell shell = AboutFragmentTest.startAtHub();
        ClearDataFragment screen = openButtons(shell);
        View preview = SettingsTestSupport.find(screen.requireView(), TabBar.class);
        // Clicking the preview's second slot opens the action picker on top.
        preview.findViewById(TabBar.tabIdTwo).performClick();
        ShadowLooper.idleMainLooper();
        Fragment picker = SettingsTestSupport.top(shell);
        assertTrue(picker instanceof ActionPickerFragment);

        SettingsTestSupport.tapRow(shell, R.string.lw);  // "Scroll to top" = action 7
        assertTrue(SettingsTestSupport.top(shell) instanceof ClearDataFragment);
        // The picked action id is read back through getWindowHeight, which holds this slot's
        // action; picking lw stores 7.
        assertEquals(7, AppEnvironment.getSettings().getWindowHeight());

        // the slot now shows its new action when long-pressed
        screen = (ClearDataFragment) SettingsTestSupport.top(shell);
        // The screen is fetched again because returning from the picker leaves a ClearDataFragment
        // on top. A long-press on the slot shows a dialog titled with its current action.
        SettingsTestSupport.find(screen.requireView(), TabBar.class).findViewById(TabBar.tabIdTwo).performLongClick();
        assertEquals(shell.getString(R.string.lw), shadowTitle());
    }

    @Test
    public void mainToolbarRunsTheChosenAction() {
        Shell shell = AboutFragmentTest.startAtHub();
        ClearDataFragment screen = openButtons(shell);
        SettingsTestSupport.find(screen.requireView(), TabBar.class).findViewById(TabBar.tabIdTwo).performClick();
        ShadowLooper.idleMainLooper();
        SettingsTestSupport.tapRow(shell, R.string.a8);  // "New tab" = action 5
        // Picking a8 stores action 5 for the same slot.
        assertEquals(5, AppEnvironment.getSettings().getWindowHeight());

        // Goes back until the browser page is on top, so the TabBar found next is the main toolbar
        // and not the settings preview.
        while (!(SettingsTestSupport.top(shell) instanceof app.ui.home.BrowserFragment)) {
            browser.centent.com.ShellTestSupport.back(shell);
        }
        int before = shell.getTabsModel().size();
        View toolbar = SettingsTestSupport.find(SettingsTestSupport.top(shell).requireView(), TabBar.class);
        toolbar.findViewById(TabBar.tabIdTwo).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(before + 1, shell.getTabsModel().size());
    }

    @Test
    public void slideOnMainToolbarRunsGestureSlot() {
        Shell shell = AboutFragmentTest.startAtHub();
        AppEnvironment.getSettings().setTimeout(5);  // slot 5, the slide one way: "New tab"
        browser.centent.com.ShellTestSupport.back(shell);
        View root = SettingsTestSupport.top(shell).requireView();
        // Measures and lays out the page at 720 by 1280 so the slider has a real width and the
        // touch positions below fall inside it.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        // The slide is handled by the TabBar's parent, so the touch events go to that view.
        View slider = (View) SettingsTestSupport.find(root, TabBar.class).getParent();
        int before = shell.getTabsModel().size();
        long t = android.os.SystemClock.uptimeMillis();
        // A drag from x 10 to x 700 along one row over 100 ms counts as the slide, and it must run
        // slot 5's action, which adds one tab.
        slider.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        slider.onTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 400, 10, 0));
        slider.onTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 700, 10, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(before + 1, shell.getTabsModel().size());
    }

    @Test
    public void switchRowSavesItsState() {
        Shell shell = AboutFragmentTest.startAtHub();
        openButtons(shell);
        boolean before = AppEnvironment.getSettings().isNewTabOnStart();
        // Tapping the c4 row must flip the stored value whichever way it started.
        SettingsTestSupport.tapRow(shell, R.string.c4);
        assertEquals(!before, AppEnvironment.getSettings().isNewTabOnStart());
    }

    @Test(expected = IllegalArgumentException.class)
    public void actionIdsOutsideTheListAreRefused() {
        // 21 lies outside the list of action titles, so titleFor throws.
        ActionTitles.titleFor(RuntimeEnvironment.getApplication(), 21);
    }

    private static String shadowTitle() {
        // Idles the looper so the long-press dialog is shown before its title is read.
        ShadowLooper.idleMainLooper();
        return org.robolectric.Shadows.shadowOf(SettingsTestSupport.dialog()).getTitle().toString();
    }
}
