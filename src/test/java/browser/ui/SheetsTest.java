/*
 * Checks that sheets opened over the browser act on its current tab: the page menu's row u9, the
 * auto-scroll control bar, both of these after the activity is recreated, and the primary button
 * of the WebView error fragment. Each test opens a sheet, clicks a view found by id or by text,
 * and idles the main looper so posted work and fragment transactions run. It then asserts on the
 * shadow WebView, the Shell's auto-scroller, the settings, or the fragment that top returns.
 */
package browser.ui;

import static browser.MainScreenSupport.browser;
import static browser.MainScreenSupport.pickMenuItem;
import static browser.MainScreenSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.browser.env.AppEnvironment;
import app.ui.home.BrowserFragment;
import app.webview.WebViewErrorFragment;
import browser.centent.com.R;
import browser.centent.com.Shell;
import browser.centent.com.ShellTestSupport;
import browser.ui.sheets.ControlBarFragment;
import browser.ui.sheets.MenuFragment;

/**
 * The page menu and the control bar act on the current tab; the WebView error screen's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class SheetsTest {

    @Test
    public void pageMenuRowsActOnCurrentTab() {
        Shell shell = start();
        browser(shell).load("https://second.test/");
        // The two history entries give the page somewhere to go back to, so the back call can be
        // counted.
        shadowOf(browser(shell).currentPage()).pushEntryToHistory("https://first.test/");
        shadowOf(browser(shell).currentPage()).pushEntryToHistory("https://second.test/");
        // The long press opens the page menu. Idling commits that fragment transaction before top
        // is read.
        browser(shell).addressView.performLongClick();
        ShadowLooper.idleMainLooper();
        MenuFragment sheet = (MenuFragment) ShellTestSupport.top(shell);
        // Layout is forced so the menu rows exist as views that findByText can reach.
        browser.MainScreenSupport.layout(shell.getWindow().getDecorView());
        // The row labelled u9 must call goBack once on the current page and then leave the browser
        // fragment on top.
        browser.MainScreenSupport.findByText(sheet.requireView(), shell.getString(R.string.u9)).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(browser(shell).currentPage()).getGoBackInvocations());
        assertTrue(ShellTestSupport.top(shell) instanceof BrowserFragment);
    }

    @Test
    public void autoScrollControlBar() {
        Shell shell = start();
        // pickMenuItem with 1 and false returns the control bar, and opening it starts
        // auto-scroll.
        ControlBarFragment bar = (ControlBarFragment) pickMenuItem(shell, 1, false);
        assertTrue(AppEnvironment.getSettings().isRunning());
        int speed = shell.getAutoScroller().getSpeed();
        // Each control is judged by its effect on the shared auto-scroller: er must raise the
        // speed by exactly one, et must pause, and e9 must stop scrolling and close the bar.
        bar.requireView().findViewById(R.id.er).performClick();
        assertEquals(speed + 1, shell.getAutoScroller().getSpeed());
        bar.requireView().findViewById(R.id.et).performClick();
        assertTrue(shell.getAutoScroller().isPaused());
        bar.requireView().findViewById(R.id.e9).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(AppEnvironment.getSettings().isRunning());
        assertTrue(ShellTestSupport.top(shell) instanceof BrowserFragment);
    }

    @Test
    public void pageMenuAndControlBarOpenWhenTheScreenTurnsStillAct() {
        // A controller is used so the activity can be recreated as on a rotation.
        ActivityController<Shell> controller = browser.MainScreenSupport.startTurnable();
        browser(controller.get()).load("https://second.test/");
        shadowOf(browser(controller.get()).currentPage()).pushEntryToHistory("https://first.test/");
        shadowOf(browser(controller.get()).currentPage()).pushEntryToHistory("https://second.test/");
        // The control bar is opened first and the page menu over it, so after recreation the menu
        // must be on top and the bar beneath it.
        pickMenuItem(controller.get(), 1, false);
        browser(controller.get()).addressView.performLongClick();
        ShadowLooper.idleMainLooper();
        // After recreation the fragments belong to the new Shell. Their clicks must still reach
        // its browser and settings, and auto-scroll must still be running.
        controller.recreate();
        Shell shell = controller.get();
        ShadowLooper.idleMainLooper();
        assertTrue(AppEnvironment.getSettings().isRunning());
        browser.MainScreenSupport.layout(shell.getWindow().getDecorView());
        MenuFragment sheet = (MenuFragment) ShellTestSupport.top(shell);
        browser.MainScreenSupport.findByText(sheet.requireView(), shell.getString(R.string.u9)).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(browser(shell).currentPage()).getGoBackInvocations());
        // Once the menu row has acted and the menu is gone, the control bar is the top fragment
        // again.
        ControlBarFragment bar = (ControlBarFragment) ShellTestSupport.top(shell);
        bar.requireView().findViewById(R.id.e9).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(AppEnvironment.getSettings().isRunning());
    }

    @Test
    public void webViewErrorButtonsOpenStoreOrSettings() {
        Shell shell = start();
        // With 1, the primary button must open a store listing for the WebView package. With 0, it
        // only has to start some activity, whose target is not checked.
        shell.onWebViewUnavailable(1);
        WebViewErrorFragment error = (WebViewErrorFragment) ShellTestSupport.top(shell);
        error.primaryButton.performClick();
        Intent store = shadowOf(shell).getNextStartedActivity();
        assertTrue(String.valueOf(store.getData()), String.valueOf(store.getData()).contains("com.google.android.webview"));

        shell.onWebViewUnavailable(0);
        ((WebViewErrorFragment) ShellTestSupport.top(shell)).primaryButton.performClick();
        assertTrue(shadowOf(shell).getNextStartedActivity() != null);
    }
}
