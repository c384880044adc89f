/*
 * Robolectric tests of the Back key on the main screen and of the screen shown when no WebView can
 * be created. The Back tests push entries into the shadow WebView's history and press Back through
 * ShellTestSupport. NoWebView is a shadow that only the last test installs, through @Config, so
 * that creating any WebView fails.
 */
package browser;

import static browser.MainScreenSupport.page;
import static browser.MainScreenSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.AndroidRuntimeException;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import app.webview.WebViewErrorFragment;
import browser.centent.com.R;
import browser.centent.com.Shell;
import browser.centent.com.ShellTestSupport;

/**
 * The main screen's Back key, and the screen shown when no WebView can be made.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenBackTest {

    /** A device without a usable WebView: making one fails as the platform's WebView factory does. */
    @Implements(WebView.class)
    public static class NoWebView extends ShadowWebView {
        /**
         * Throwing here makes creating a WebView fail, so the Shell has to show
         * WebViewErrorFragment instead of a page.
         */
        @Implementation
        @Override
        public void ensureProviderCreated() {
            throw new AndroidRuntimeException("android.webkit.WebViewFactory$MissingWebViewPackageException: "
                    + "Failed to load WebView provider: No WebView installed");
        }
    }

    /**
     * With entries a.test then b.test, the first Back goes back in the page and keeps the
     * activity, and two more presses at the first entry end with the activity finishing.
     */
    @Test
    public void backGoesBackInThePageThenLeaves() {
        Shell shell = start();
        shadowOf(page(shell)).pushEntryToHistory("https://a.test/");
        shadowOf(page(shell)).pushEntryToHistory("https://b.test/");
        ShellTestSupport.back(shell);
        assertEquals("https://a.test/", page(shell).getUrl());
        assertFalse(shell.isFinishing());
        ShellTestSupport.back(shell);
        ShellTestSupport.back(shell);
        assertTrue(shell.isFinishing());
    }

    @Test
    public void backClosesASheetBeforeThePage() {
        Shell shell = start();
        shadowOf(page(shell)).pushEntryToHistory("https://a.test/");
        shadowOf(page(shell)).pushEntryToHistory("https://b.test/");
        // Opening a sheet over the page lets the next Back close the sheet before anything else.
        MainScreenSupport.pressSlot(shell, 3); // the tabs sheet
        ShellTestSupport.back(shell);
        // The page's history is untouched, so it still shows b.test and BrowserFragment is on top
        // again.
        assertEquals("https://b.test/", page(shell).getUrl());
        assertTrue(ShellTestSupport.top(shell) instanceof app.ui.home.BrowserFragment);
    }

    /**
     * With NoWebView installed the install screen is on top, and its button e8 starts an activity
     * whose URI names the WebView package.
     */
    @Test
    @Config(shadows = NoWebView.class)
    public void noWebViewShowsTheInstallScreen() {
        Shell shell = start();
        Fragment top = ShellTestSupport.top(shell);
        assertTrue(top instanceof WebViewErrorFragment);
        ShellTestSupport.click(top, R.id.e8);
        String store = String.valueOf(shadowOf(shell).getNextStartedActivity().getData());
        assertTrue(store, store.contains("com.google.android.webview"));
    }
}
