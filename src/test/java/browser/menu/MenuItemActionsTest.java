/*
 * Drives page actions through the menu sheet with pickMenuItem and through toolbar slots with
 * pressSlot, then checks the WebView shadow, stored settings, toasts, cookies and repositories.
 * PageEngine replaces Robolectric's WebView shadow for the whole class: it records find calls and
 * writes a small archive file on save. The dialog helpers all work on the latest AlertDialog:
 * dialogView gets its window, find searches that window for a widget type, and ok presses the
 * positive button and idles. The last test recreates the activity after a landscape request and
 * checks that the tabs and the very same WebView come back.
 */
package browser.menu;

import static browser.MainScreenSupport.browser;
import static browser.MainScreenSupport.page;
import static browser.MainScreenSupport.pickMenuItem;
import static browser.MainScreenSupport.pressSlot;
import static browser.MainScreenSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.io.IOException;

import app.browser.env.AppEnvironment;
import app.ui.home.BrowserFragment;
import browser.centent.com.R;
import browser.centent.com.Shell;
import browser.centent.com.ShellTestSupport;
import browser.ui.sheets.HostFragment;

/**
 * Menu items and toolbar actions that act on the page: find in page, save, downloads, clear data, reader mode, and
 * the orientation item, whose new orientation makes the activity again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MenuItemActionsTest.PageEngine.class)
public class MenuItemActionsTest {

    /** The page engine's find and archive calls, which the stock WebView shadow drops. */
    @Implements(WebView.class)
    public static class PageEngine extends ShadowWebView {
        /**
         * The last text passed to findAllAsync; null until a search runs.
         */
        String found;

        @Implementation
        protected void findAllAsync(String find) {
            found = find;
        }

        @Implementation
        protected void saveWebArchive(String basename, boolean autoname, ValueCallback<String> callback) {
            // Writes a one-line MIME header to the requested path and reports that path. On a
            // write error it reports null instead.
            try (FileOutputStream out = new FileOutputStream(basename)) {
                out.write("MIME-Version: 1.0\r\n".getBytes());
                callback.onReceiveValue(basename);
            } catch (IOException e) {
                callback.onReceiveValue(null);
            }
        }
    }

    /**
     * Depth-first search that returns the first view of the given type, the root included, or null
     * when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View dialogView() {
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String found(Shell shell) {
        // The cast holds because the class's Config installs PageEngine as the WebView shadow.
        return ((PageEngine) shadowOf(page(shell))).found;
    }

    @Test
    public void findInPageItemAndToolbarActionHighlightTheText() {
        Shell shell = start();
        pickMenuItem(shell, 11, false);
        // Item 11 opens a dialog with a text field, and the confirmed text goes to findAllAsync.
        find(dialogView(), EditText.class).setText("kittens");
        ok();
        assertEquals("kittens", found(shell));

        AppEnvironment.getSettings().setLineSpacing(14); // slot 0: "Find in page"
        // The same find dialog must open from the toolbar slot once this value is stored.
        pressSlot(shell, 0);
        find(dialogView(), EditText.class).setText("puppies");
        ok();
        assertEquals("puppies", found(shell));
    }

    @Test
    public void saveItemAddsThePageToSavedPages() {
        Shell shell = start();
        browser(shell).load("https://news.test/");
        pickMenuItem(shell, 12, false);
        // load(true) returns the stored saved pages. One entry, the R.string.gv toast and the
        // browser still on top show the save finished in place.
        assertEquals(1, AppEnvironment.getPageRepository().load(true).size());
        assertEquals(shell.getString(R.string.gv), ShadowToast.getTextOfLatestToast());
        assertTrue(ShellTestSupport.top(shell) instanceof BrowserFragment);
    }

    @Test
    public void downloadsItemOpensDownloadsAsAction20Does() {
        Shell shell = start();
        // Item 15 shows the downloads inside a HostFragment.
        assertTrue(pickMenuItem(shell, 15, false) instanceof HostFragment);
    }

    @Test
    public void clearDataItemRunsTheSettingsChoiceOverThePage() {
        Shell shell = start();
        // A cookie set beforehand must be gone once the Cookies row is checked and confirmed.
        CookieManager.getInstance().setCookie("https://news.test/", "id=1");
        assertTrue(pickMenuItem(shell, 31, false) instanceof BrowserFragment);
        assertEquals(shell.getString(R.string.d3), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        find(dialogView(), ListView.class).setItemChecked(2, true); // Cookies
        ok();
        assertNull(CookieManager.getInstance().getCookie("https://news.test/"));
        // The choice is stored as well; with only the Cookies row checked the flags read 4.
        assertEquals(4, AppEnvironment.getSettings().getClearDataFlags());
        assertEquals(shell.getString(R.string.e4), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readerModeItemShowsThePageTextAlone() {
        Shell shell = start();
        browser(shell).load("https://news.test/story");
        pickMenuItem(shell, 32, false);
        // The reader action evaluates JavaScript, and the test answers with a JSON string holding
        // angle brackets and an escaped newline. The app must unquote it, turn the escape into a
        // real newline, and HTML-escape the brackets. It then loads the result with the page's own
        // address as base URL.
        shadowOf(page(shell)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Rain <today>\\nSun tomorrow\"");
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf(page(shell)).getLastLoadDataWithBaseURL();
        assertEquals("https://news.test/story", shown.baseUrl);
        assertTrue(shown.data.contains("Rain &lt;today&gt;\nSun tomorrow"));
    }

    @Test
    public void landscapeKeepsTheOpenTabs() {
        // Stores acceptance so setup lands on the main screen. The controller is kept so the
        // activity can be recreated later.
        AppEnvironment.init(RuntimeEnvironment.getApplication()).setAgreementState(1);
        ActivityController<Shell> controller = Robolectric.buildActivity(Shell.class).setup();
        Shell shell = controller.get();
        browser(shell).load("https://first.test/");
        WebView first = page(shell);
        // A second tab is opened, so the recreated activity must restore two.
        shell.getTabsModel().onAddClick();
        pickMenuItem(shell, 30, false);
        ListView choices = find(dialogView(), ListView.class);
        // Row 3 of the orientation list requests landscape.
        choices.performItemClick(null, 3, choices.getItemIdAtPosition(3)); // Landscape
        ShadowLooper.idleMainLooper();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, shell.getRequestedOrientation());

        controller.recreate(); // what a device does for the new orientation
        Shell again = controller.get();
        ShadowLooper.idleMainLooper();
        assertEquals(2, again.getTabsModel().size());
        again.getTabsModel().select(0);
        // assertSame shows that the first tab's WebView object survives recreation, not just its
        // address.
        assertSame(first, page(again));
        assertEquals("https://first.test/", again.getTabsModel().getCurrent().getUrl());
    }
}
