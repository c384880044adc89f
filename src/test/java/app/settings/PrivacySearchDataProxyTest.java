/*
 * Drives Shell through its settings rows as a user would, then checks what the main browser screen
 * does with the result: the page foreground tint and the window secure flag, the URL a custom
 * search engine builds, the history store after clearing now and on exit, and the default proxy
 * selector after start-up. Two private helpers back out to the main screen and simulate a seek bar
 * drag. SettingsTestSupport's tapRow, pick, check, type and ok work whichever settings page or
 * dialog is open. Each test starts its own Shell. The proxy test restores the default selector in
 * a finally block because that selector outlives the test.
 */
package app.settings;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

import app.address.UrlInputFragment;
import app.browser.common.proxy.ProxyConfigStore;
import app.browser.env.AppEnvironment;
import app.history.HistoryFragment;
import app.history.HistoryHostFragment;
import app.ui.home.BrowserFragment;
import browser.MainScreenSupport;
import browser.centent.com.R;
import browser.centent.com.Shell;
import browser.centent.com.ShellTestSupport;

import static app.settings.SettingsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen obeys the privacy screen (night filter, secure screen), the custom search engine, the clear-data
 * choices (now and on Exit) and the proxy, each set as a user does from Shell's settings hub.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacySearchDataProxyTest {

    /**
     * Pops one screen at a time until a BrowserFragment is on top. The loop has no limit, so it
     * ends only if some back step reaches the main screen. Callers may be on any depth of settings
     * page.
     */
    private static BrowserFragment backToMainScreen(Shell shell) {
        while (!(top(shell) instanceof BrowserFragment)) {
            ShellTestSupport.back(shell);
        }
        return MainScreenSupport.browser(shell);
    }

    private static void drag(SeekBar bar, float fraction) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // The tap lands inside the padded track at the given fraction. For example, width 200 with
        // padding 10 on each side gives x = 10 + 0.5 * 180 = 100 for fraction 0.5.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // Sends DOWN, MOVE and UP at one point, 10 ms apart, so the seek bar treats it as a
        // complete touch and sets its progress from x.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        // Runs work posted to the main looper, so listeners have seen the new progress before the
        // caller reads it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void nightFilterShadesThePageAndSecureScreenSetsTheWindowFlag() {
        Shell shell = startShell();
        tapRow(shell, R.string.od);
        tapRow(shell, R.string.a9);
        tapRow(shell, R.string.ky);
        MainScreenSupport.layout(dialog());
        SeekBar bar = find(content(dialog()), SeekBar.class);
        drag(bar, 0.5f);
        // The alpha under test is whatever progress the drag produced, not a fixed number, so the
        // test only requires it to be above zero.
        int alpha = bar.getProgress();
        assertTrue(alpha > 0);
        dialog().dismiss();
        tapRow(shell, R.string.hl);
        BrowserFragment browser = backToMainScreen(shell);
        // The page container's foreground must be a ColorDrawable whose alpha equals the seek bar
        // progress chosen in the dialog.
        assertEquals(alpha, ((ColorDrawable) browser.pageContainer.getForeground()).getAlpha());
        int flags = shell.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        // The second part starts again from the main screen, reopens settings and taps R.string.hl
        // once more.
        ShellTestSupport.openSettings(shell);
        tapRow(shell, R.string.od);
        tapRow(shell, R.string.a9);
        tapRow(shell, R.string.hl);
        backToMainScreen(shell);
        // A second tap on R.string.hl clears FLAG_SECURE, so that row toggles the flag rather than
        // only setting it.
        assertEquals(0, shell.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    /** General -> Search engine -> Custom with this address, then the words searched from the address bar. */
    private static UrlInputFragment searchWithCustomEngine(Shell shell, String address, String words) {
        tapRow(shell, R.string.od);
        tapRow(shell, R.string.np);
        android.widget.ListView engines = find(content(dialog()), android.widget.ListView.class);
        // There is no break: every entry whose text matches R.string.dz gets a pick, and only then
        // is the address typed.
        for (int i = 0; i < engines.getCount(); i++) {
            if (shell.getString(R.string.dz).equals(engines.getItemAtPosition(i))) {
                pick(i);
            }
        }
        type(address);
        ok();
        backToMainScreen(shell);
        MainScreenSupport.browser(shell).addressView.performClick();
        ShadowLooper.idleMainLooper();
        UrlInputFragment input = (UrlInputFragment) top(shell);
        input.urlInput.setText(words);
        // Only an ACTION_UP Enter key is sent, which is enough for the input field to submit the
        // words as a search.
        input.urlInput.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP,
                android.view.KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
        return input;
    }

    @Test
    public void customSearchEngineIsListedCheckedAndItsResultsShowTheWords() {
        Shell shell = startShell();
        searchWithCustomEngine(shell, "https://search.example/find?q=%s", "red apples");
        // The %s placeholder is replaced with the words, with the space encoded as %20.
        assertEquals("https://search.example/find?q=red%20apples", MainScreenSupport.loadedUrl(shell));
        MainScreenSupport.browser(shell).addressView.performClick();
        ShadowLooper.idleMainLooper();
        UrlInputFragment input = (UrlInputFragment) top(shell);
        // Reopening the address bar after a search shows the searched words, not the loaded URL.
        assertEquals("red apples", input.urlInput.getText().toString());
        input.engineButton.performClick();
        ShadowLooper.idleMainLooper();
        android.widget.ListView engines = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow()
                .getListView();
        // The engine button opens a list popup whose checked row must be the custom entry that was
        // chosen in settings.
        int checked = engines.getCheckedItemPosition();
        assertEquals(shell.getString(R.string.dz), engines.getItemAtPosition(checked));
    }

    @Test
    public void customSearchEngineWithoutPlaceholderGetsTheWordsAppendedAndShowsThem() {
        Shell shell = startShell();
        searchWithCustomEngine(shell, "https://search.example/find?q=", "red apples");
        // With no %s in the address, the encoded words are appended to its end, giving the same
        // URL as the placeholder case.
        assertEquals("https://search.example/find?q=red%20apples", MainScreenSupport.loadedUrl(shell));
        MainScreenSupport.browser(shell).addressView.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("red apples", ((UrlInputFragment) top(shell)).urlInput.getText().toString());
    }

    @Test
    public void customSearchEngineGetsTheWordsWholeInItsPath() {
        Shell shell = startShell();
        searchWithCustomEngine(shell, "http://search.test/wiki/%s", "red fox");
        // The placeholder also works in the path, and the words are kept together as one encoded
        // segment.
        assertEquals("http://search.test/wiki/red%20fox", MainScreenSupport.loadedUrl(shell));
    }

    @Test
    public void clearingHistoryEmptiesStoreAndScreenNowAndOnExit() {
        Shell shell = startShell();
        BrowserFragment browser = backToMainScreen(shell);
        browser.load("http://a.example/");
        ShellTestSupport.openSettings(shell);
        tapRow(shell, R.string.od);
        tapRow(shell, R.string.d3);
        // Ticking the first kind in the R.string.d3 dialog and pressing OK clears history at once;
        // the store is empty before settings is even left.
        check(0);
        ok();
        assertTrue(AppEnvironment.getHistoryStore().getAll().isEmpty());
        tapRow(shell, R.string.d4);
        // The same first box in the R.string.d4 dialog is the choice acted on later, when menu
        // item 34 is picked.
        check(0);
        ok();
        backToMainScreen(shell);
        // After menu item 24, the top fragment must be a HistoryHostFragment whose child in
        // R.id.history_host shows an empty adapter.
        MainScreenSupport.pickMenuItem(shell, 24, false);
        HistoryFragment history = (HistoryFragment) top(shell).getChildFragmentManager()
                .findFragmentById(R.id.history_host);
        assertTrue(top(shell) instanceof HistoryHostFragment);
        assertTrue(history.historyAdapter.getItems().isEmpty());

        browser = backToMainScreen(shell);
        browser.load("http://b.example/");
        // One new load adds exactly one entry, which shows the store is recording again before the
        // exit step empties it.
        assertEquals(1, AppEnvironment.getHistoryStore().getAll().size());
        MainScreenSupport.pickMenuItem(shell, 34, false);
        // Picking item 34 finishes the activity, and the clear-on-exit choice empties the store as
        // part of that.
        assertTrue(shell.isFinishing());
        assertTrue(AppEnvironment.getHistoryStore().getAll().isEmpty());
    }

    @Test
    public void storedProxyIsInForceForTheAppFromStart() throws Exception {
        // what an earlier run stored from the proxy screen
        RuntimeEnvironment.getApplication().getSharedPreferences("proxy", 0).edit().putBoolean("enabled", true)
                .putString("url", "http://127.0.0.2:3128").commit();
        // The preferences are written before start, so the stored proxy has to be applied during
        // start-up and not only when the proxy screen is left.
        MainScreenSupport.start();
        try {
            // Any host gets an HTTP proxy here, because no bypass rule was stored.
            List<Proxy> chosen = ProxySelector.getDefault().select(new URI("http://other.example/"));
            assertEquals(Proxy.Type.HTTP, chosen.get(0).type());
        } finally {
            // Disabling and applying the config puts the default selector back, so later tests in
            // the same JVM do not send traffic through the proxy.
            ProxyConfigStore store = AppEnvironment.getProxyConfigStore();
            store.getConfig().setEnabled(false);
            store.applyPending();
        }
    }
}
