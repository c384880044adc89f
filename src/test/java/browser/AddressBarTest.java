/*
 * Robolectric tests of the address input, driven as a user would: open() clicks the address view
 * and takes the UrlInputFragment that comes on top, enter() sets text and sends Enter, and type()
 * sets text and waits for the debounced suggestions. Results are read from the shadow WebView's
 * last loaded URL, the current tab and the history store set up by MainScreenSupport.start(). The
 * tests cover addresses versus searches, the about:home page, the engine picker, suggestions from
 * history and open tabs, and state kept across controller.recreate().
 */
package browser;

import static browser.MainScreenSupport.browser;
import static browser.MainScreenSupport.layout;
import static browser.MainScreenSupport.loadedUrl;
import static browser.MainScreenSupport.page;
import static browser.MainScreenSupport.pickPopup;
import static browser.MainScreenSupport.start;
import static browser.MainScreenSupport.startTurnable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import app.address.SearchResultFragment;
import app.address.UrlInputFragment;
import app.browser.env.AppEnvironment;
import app.ui.home.BrowserFragment;
import browser.centent.com.Shell;
import browser.centent.com.ShellTestSupport;

/**
 * The address bar: Enter loads an address or searches, suggestions come from history, bookmarks and open tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressBarTest {

    private static UrlInputFragment open(Shell shell) {
        browser(shell).addressView.performClick();
        // Idling commits the fragment transaction started by the click before the top screen is
        // read.
        ShadowLooper.idleMainLooper();
        return (UrlInputFragment) ShellTestSupport.top(shell);
    }

    private static void enter(UrlInputFragment input, String text) {
        input.urlInput.setText(text);
        // Only the key-up event of Enter is sent, and the field submits on it.
        input.urlInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the debounced suggestions of the typed text. */
    private static void type(UrlInputFragment input, String text) throws InterruptedException {
        input.urlInput.setText(text);
        // Polls at most 100 times, 50 ms apart (about 5 s), idling the main looper each round so
        // answers posted to it arrive; it stops once suggestions are non-empty and
        // lastRequestCount equals requestCount, meaning the latest request has answered.
        for (int i = 0; i < 100 && (input.suggestions.isEmpty() || input.lastRequestCount != input.requestCount); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void enterLoadsAddressOrSearch() {
        Shell shell = start();
        enter(open(shell), "example.com");
        assertEquals("http://example.com", loadedUrl(shell));
        assertTrue(ShellTestSupport.top(shell) instanceof BrowserFragment);

        enter(open(shell), "cats and dogs");
        assertEquals("https://www.google.com/search?q=cats%20and%20dogs", loadedUrl(shell));
    }

    /**
     * Typing about:home loads homepage.html from the app's files directory, yet the tab keeps the
     * name about:home, no history entry is written and the field opens empty.
     */
    @Test
    public void typedAboutHomeIsTheDesignedPageKnownByItsName() {
        Shell shell = start();
        enter(open(shell), "about:home");
        String designed = "file://" + new File(shell.getFilesDir(), "homepage.html").getAbsolutePath();
        assertEquals(designed, loadedUrl(shell));
        // Reports the start of the file URL so the client can rename it to about:home on the
        // current tab.
        shadowOf(page(shell)).getWebViewClient().onPageStarted(page(shell), designed, null);
        assertEquals("about:home", shell.getTabsModel().getCurrent().getUrl());
        assertTrue(AppEnvironment.getHistoryStore().getAll().isEmpty());
        assertEquals("", open(shell).urlInput.getText().toString());
    }

    /**
     * The home page's search box follows about:search?q=...; the client handles it (true) and
     * searches with the current engine, the + in the query becoming %20.
     */
    @Test
    public void designedHomePageSearchBoxSearchesWithTheChosenEngine() {
        Shell shell = start();
        enter(open(shell), "about:home");
        assertTrue(MainScreenSupport.follow(shell, "about:search?q=red+kittens"));
        assertEquals("https://www.google.com/search?q=red%20kittens", loadedUrl(shell));
    }

    @Test
    public void emptyFieldSubmitsNothing() {
        Shell shell = start();
        String before = loadedUrl(shell);
        // Submitting an empty field leaves the loaded URL unchanged.
        enter(open(shell), "");
        assertEquals(before, loadedUrl(shell));
    }

    /**
     * Picking "Bing" in the engine popup stores engine id 1, and the next search uses that
     * engine's URL.
     */
    @Test
    public void enginePickerChangesSearchEngine() {
        Shell shell = start();
        UrlInputFragment input = open(shell);
        input.engineButton.performClick();
        ShadowLooper.idleMainLooper();
        pickPopup("Bing");
        assertEquals(1, AppEnvironment.getSettings().getSearchEngineId());
        enter(input, "weather");
        assertEquals("https://www.bing.com/search?q=weather", loadedUrl(shell));
    }

    /**
     * A history entry containing "news" is the only suggestion; the view bz inside its row fills
     * the field without loading, and a click on the row loads the address.
     */
    @Test
    public void historySuggestionFillsAndLoads() throws Exception {
        Shell shell = start();
        AppEnvironment.getHistoryStore().record("https://news.test/today", "Today's news");
        UrlInputFragment input = open(shell);
        type(input, "news");
        assertEquals(1, input.suggestions.size());
        assertEquals(1, input.suggestions.get(0).getType());
        // Laying out the decor view at phone size makes the suggestion list bind its first row.
        layout(shell.getWindow().getDecorView());
        android.view.View row = input.suggestionList.findViewHolderForAdapterPosition(0).itemView;
        row.findViewById(browser.centent.com.R.id.bz).performClick();
        assertEquals("https://news.test/today", input.urlInput.getText().toString());
        row.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("https://news.test/today", loadedUrl(shell));
    }

    @Test
    public void textMatchingNothingClearsSuggestions() throws Exception {
        Shell shell = start();
        AppEnvironment.getHistoryStore().record("https://news.test/today", "Today's news");
        UrlInputFragment input = open(shell);
        type(input, "news");
        assertEquals(1, input.suggestions.size());
        input.urlInput.setText("zzqx");
        // The same polling as type(), with the condition inverted: it waits until the list is
        // empty and the latest request has answered.
        for (int i = 0; i < 100 && !(input.suggestions.isEmpty() && input.lastRequestCount == input.requestCount); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(input.suggestions.isEmpty());
    }

    /**
     * Two tabs: the first on shop.test, then a new one made current; the input, open when the
     * screen turns, must come back on top and its open-tab suggestion must switch to tab 0.
     */
    @Test
    public void openTabSuggestionSwitchesTabAlsoAfterTheScreenTurns() throws Exception {
        ActivityController<Shell> controller = startTurnable();
        browser(controller.get()).load("https://shop.test/");
        controller.get().getTabsModel().onAddClick();
        open(controller.get());
        controller.recreate();
        Shell shell = controller.get();
        UrlInputFragment input = (UrlInputFragment) ShellTestSupport.top(shell);
        type(input, "shop");
        // The first suggestion for "shop" is of type 4, the kind the open tab gives.
        assertEquals(4, input.suggestions.get(0).getType());
        layout(shell.getWindow().getDecorView());
        input.suggestionList.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, shell.getTabsModel().getCurrentIndex());
        // The switch selects the existing tab and adds none, so there are still two tabs.
        assertEquals(2, shell.getTabsModel().size());
    }

    /**
     * After a turn, a new address goes into the WebView kept across recreate, and its page start
     * and title update the address view and the history entry.
     */
    @Test
    public void pageKeptWhenTheScreenTurnsLoadsIntoHistoryAndTitle() {
        ActivityController<Shell> controller = startTurnable();
        browser(controller.get()).load("https://one.test/");
        controller.recreate();
        Shell shell = controller.get();
        ShadowLooper.idleMainLooper();
        enter(open(shell), "two.test");
        WebView kept = page(shell);
        shadowOf(kept).getWebViewClient().onPageStarted(kept, "http://two.test/", null);
        shadowOf(kept).getWebChromeClient().onReceivedTitle(kept, "Two");
        assertEquals("Two", browser(shell).addressView.getText().toString());
        // The history entry recorded for the new page gets the title the chrome client received.
        assertEquals("Two", AppEnvironment.getHistoryStore().search("two.test", 0).get(0).getTitle());
    }

    /**
     * The history button opens SearchResultFragment; picking a result loads its URL and closes the
     * input screen.
     */
    @Test
    public void historyButtonResultGoesToTheField() {
        Shell shell = start();
        AppEnvironment.getHistoryStore().record("https://docs.test/guide", "Guide");
        UrlInputFragment input = open(shell);
        input.historyButton.performClick();
        ShadowLooper.idleMainLooper();
        SearchResultFragment search = (SearchResultFragment) ShellTestSupport.top(shell);
        assertEquals(1, search.results.size());
        layout(shell.getWindow().getDecorView());
        search.resultList.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("https://docs.test/guide", loadedUrl(shell));
        assertFalse(ShellTestSupport.top(shell) instanceof UrlInputFragment);
    }
}
