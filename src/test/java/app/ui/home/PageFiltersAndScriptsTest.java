/*
 * Robolectric tests that set up ad blocking and user scripts through the Shell's own menus,
 * dialogs and settings screens, then check the current page's WebViewClient and JavaScript bridge
 * directly, because the shadow WebView fetches and runs nothing. Each test serves its pages and
 * lists from a TextServer whose files map it fills first. open() loads a server URL, and
 * request()/blocked() ask the page client's shouldInterceptRequest. Script tests report a page's
 * start and finish by hand through finishLoad, then read the last script the shadow WebView was
 * told to evaluate. setUp and tearDown install and reset trampoline schedulers around every test,
 * and requestRules checks FilterParser on its own.
 */
package app.ui.home;

import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.filters.AdblockSettingsFragment;
import app.list.view.ChoiceListFragment;
import app.player.AppServices;
import app.records.ui.OptionsFragment;
import app.records.ui.RecordListFragment;
import app.records.ui.RecordsPagerFragment;
import app.script.ScriptListFragment;
import browser.MainScreenSupport;
import browser.centent.com.R;
import browser.centent.com.Shell;
import browser.centent.com.ShellTestSupport;
import core.data.filter.FilterParser;
import io.reactivex.rxjava3.android.plugins.RxAndroidPlugins;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import lib.support.ui.list.SettingItem;

import static app.filters.UiSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page obeys ad blocking (filters, subscriptions, excepted sites) and runs the user scripts and their menu
 * commands, for pages served on loopback. The WebView loads nothing here: the page's own WebViewClient is asked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PageFiltersAndScriptsTest {
    /**
     * The activity under test; the screen-turn test replaces it with the activity of its own
     * ActivityController.
     */
    private Shell shell;
    /**
     * Serves the files map over loopback for each test and is closed in tearDown; server.url(path)
     * gives the address the page and the dialogs load.
     */
    private TextServer server;

    @Before
    public void setUp() throws Exception {
        // Trampoline runs each scheduled task at once on the calling thread, so work the UI starts
        // on the io or main scheduler has finished before the next line of a test reads its
        // result.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        server = new TextServer();
        shell = startShell();
    }

    @After
    public void tearDown() {
        server.close();
        // Restores the default scheduler handlers so the trampoline set in setUp does not leak
        // into other test classes run in the same process.
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    /**
     * Turns a string resource into the label the UI shows, which tapRow and tapText use to find a
     * row or button.
     */
    private String s(int id) {
        return shell.getString(id);
    }

    /**
     * Presses Back until BrowserFragment is the top screen; it does nothing when the page is
     * already on top.
     */
    private void backToPage() {
        while (!(top(shell) instanceof BrowserFragment)) {
            ShellTestSupport.back(shell);
        }
    }

    private WebView open(String path) {
        // Under Robolectric this only records the URL on the shadow WebView, which is then
        // returned for the client calls of the tests.
        MainScreenSupport.browser(shell).load(server.url(path));
        return MainScreenSupport.page(shell);
    }

    private WebResourceResponse request(String url) {
        return MainScreenSupport.intercept(shell, url, "*/*");
    }

    private boolean blocked(String url) throws Exception {
        WebResourceResponse response = request(url);
        // Blocked means the client answered with a body whose first read is already at end of
        // stream (-1); a null answer, or any body with data, counts as not blocked.
        return response != null && response.getData().read() == -1;
    }

    /** The page's load as its WebView reports it: started, then finished. */
    private static void finishLoad(WebView page) {
        // Both callbacks get the URL the shadow last loaded, so the client decides which scripts
        // to inject for exactly the page that open() just loaded.
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageStarted(page, shadowOf(page).getLastLoadedUrl(), null);
        client.onPageFinished(page, shadowOf(page).getLastLoadedUrl());
    }

    /**
     * Local rules, a subscription, the on/off toggle and the excepted-sites list are set through
     * the UI, and each is checked by what shouldInterceptRequest returns for the same few URLs.
     */
    @Test
    public void adBlockingEmptiesMatchingRequestsUnlessOffOrExcepted() throws Exception {
        server.files.put("/list.txt", "[Adblock Plus 2.0]\n||localhost^$third-party\n");
        backToPage();
        // A long press on menu item 28 opens AdblockSettingsFragment, while the short presses
        // later in this test switch blocking on and off.
        assertTrue(MainScreenSupport.pickMenuItem(shell, 28, true) instanceof AdblockSettingsFragment);
        tapRow(shell, s(R.string.dx));
        tapText(shell, s(R.string.a7));
        type("/ads/*.js\n@@/ads/ok.js");
        ok();
        flushBackground();
        backToPage();
        MainScreenSupport.pickMenuItem(shell, 28, false);  // ad block on
        open("/page.html");
        String ad = server.url("/ads/banner.js");
        String tracker = server.url("/t.js").replace("127.0.0.1", "localhost");
        assertTrue(blocked(ad));
        assertNull(request(server.url("/ads/ok.js")));
        assertNull(request(server.url("/app.js")));
        assertNull(request(tracker));

        // a subscription: its rules count once the filter screens changed
        MainScreenSupport.pickMenuItem(shell, 28, true);
        // Adds the server's list.txt as a subscription; its rule becomes active only after the
        // filter screens are changed and left, as the existing comment says.
        tapRow(shell, s(R.string.hb));
        tapText(shell, s(R.string.a7));
        type(server.url("/list.txt"));
        ok();
        tapText(shell, s(R.string.tu));
        flushBackground();
        backToPage();
        // The subscription's ||localhost^$third-party rule now applies, so the localhost request
        // gets an empty body.
        assertTrue(blocked(tracker));

        MainScreenSupport.pickMenuItem(shell, 28, false);  // off
        // With blocking switched off even a URL that a filter matches is let through.
        assertNull(request(ad));
        MainScreenSupport.pickMenuItem(shell, 28, false);  // on again
        assertTrue(blocked(ad));

        // the Site settings page of the ads mode excepts the page's site
        ShellTestSupport.openSettings(shell);
        tapRow(shell, s(R.string.od));
        tapRow(shell, s(R.string.or));
        // The adapter's item list is indexed like the RecyclerView's positions, so the index of
        // the SettingItem whose id is 6 is the row position passed to row().
        RecyclerView rows = find(top(shell).requireView(), RecyclerView.class);
        List<?> items = ((app.list.view.SettingsFragment) top(shell)).adapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof SettingItem && ((SettingItem) items.get(i)).getId() == 6) {
                // row() scrolls to the position and lays the list out first, so the holder exists
                // before its view is clicked.
                row(rows, i).performClick();
            }
        }
        assertTrue(top(shell) instanceof ChoiceListFragment);
        tapRow(shell, s(R.string.b3));
        type("127.0.0.1");
        ok();
        backToPage();
        // Blocking is still on, but the page's site is excepted, so the ad that was blocked before
        // now gets null.
        assertNull(request(ad));
    }

    /**
     * Parses one rule and matches it against a request URL and the host of the page making the
     * request; the tests pass null as page host where the rule has no domain or party option.
     */
    private static boolean matches(String rule, String url, String pageHost) {
        return FilterParser.parse(rule).matches(url, pageHost);
    }

    /**
     * Worked cases of the rule syntax: || anchors at a host label, so cdn.ads.example.com matches
     * but badads.example.com, ads.example.com.other.net and a query string that contains the host
     * do not.
     */
    @Test
    public void requestRules() {
        assertTrue(matches("||ads.example.com^", "https://cdn.ads.example.com/x.js", "news.example"));
        assertFalse(matches("||ads.example.com^", "http://badads.example.com/x.js", "news.example"));
        assertFalse(matches("||ads.example.com^", "http://ads.example.com.other.net/", "news.example"));
        assertFalse(matches("||ads.example.com^", "http://news.example/?u=ads.example.com/", "news.example"));
        // A | at each end pins the rule to the whole URL, so the same URL with ?x appended no
        // longer matches.
        assertTrue(matches("|http://a.example/banner.gif|", "http://a.example/banner.gif", null));
        assertFalse(matches("|http://a.example/banner.gif|", "http://a.example/banner.gif?x", null));
        // Matching ignores case by default and * spans "-1"; the $match-case option makes "Banner"
        // fail against "banner".
        assertTrue(matches("banner*.gif", "http://a.example/BANNER-1.gif", null));
        assertFalse(matches("Banner.gif$match-case", "http://a.example/banner.gif", null));
        // A rule wrapped in slashes is a regular expression, here one or more digits after "ad".
        assertTrue(matches("/ad[0-9]+\\.js/", "http://a.example/ad12.js", null));
        // $domain= takes | separated page hosts: subdomains of news.example are included, the ~
        // entry excludes sport.news.example, and a page on any other host never matches.
        String domains = "/ads/*$domain=news.example|~sport.news.example";
        assertTrue(matches(domains, "http://a.example/ads/1", "www.news.example"));
        assertFalse(matches(domains, "http://a.example/ads/1", "sport.news.example"));
        assertFalse(matches(domains, "http://a.example/ads/1", "other.example"));
        assertTrue(matches("||a.example^$~third-party", "http://www.a.example/x", "a.example"));
        assertFalse(matches("||a.example^$~third-party", "http://www.a.example/x", "b.example"));
        // A ## rule hides page elements and never matches a request.
        assertFalse(matches("example.com##.banner", "http://example.com/", "example.com"));
    }

    private static View row(RecyclerView list, int position) {
        // Scrolling first lets a position beyond the first screen get a holder; the list is
        // measured 720 wide, at most 1280 high, then laid out at its measured height.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 720, list.getMeasuredHeight());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // A position that still has no bound holder fails the test with its number rather than
        // throwing later on a null view.
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /** Turns user scripts on and installs one for the news pages, with an @require file and a menu command. */
    private void installNewsScript() {
        // lib.js defines greeting, which the script's menu command later reads, so the @require
        // file must run before the script body.
        server.files.put("/lib.js", "var greeting = 'hello';");
        server.files.put("/news.user.js", "// ==UserScript==\n// @name News\n// @namespace test\n// @version 1\n"
                + "// @match http://127.0.0.1/news/*\n// @require " + server.url("/lib.js") + "\n// ==/UserScript==\n"
                + "GM_registerMenuCommand('Greet', function() { document.title = greeting; });\n");
        // Starts from a screen where the row labelled og opens the script list; the other steps
        // then add the script by its URL through a popup and two dialogs.
        assertTrue(tapRow(shell, s(R.string.og)) instanceof ScriptListFragment);
        tapText(shell, s(R.string.b1));
        pickPopup(1);
        type(server.url("/news.user.js"));
        ok();
        ok();
        tapRow(shell, s(R.string.gb));
        backToPage();
    }

    @Test
    public void userScriptRunsOnceOnMatchingPagesOnly() {
        installNewsScript();
        // A path outside /news/ matches no script, so nothing at all is evaluated in the page.
        WebView page = open("/other/index.html");
        finishLoad(page);
        assertNull(shadowOf(page).getLastEvaluatedJavascript());

        open("/news/today.html");
        finishLoad(page);
        String js = shadowOf(page).getLastEvaluatedJavascript();
        assertNotNull(js);
        int lib = js.indexOf("var greeting = 'hello';");
        // The @require file's code comes first in the injected script, before the body's
        // GM_registerMenuCommand call.
        assertTrue(lib >= 0 && lib < js.indexOf("GM_registerMenuCommand('Greet'"));
        // once per load: a second "finished" of the same load runs nothing
        page.evaluateJavascript("marker", null);
        // The same load reported finished again; if the client injected a second time, the last
        // evaluated script would no longer be "marker".
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertEquals("marker", shadowOf(page).getLastEvaluatedJavascript());
    }

    /**
     * A command registered by the page shows as an extra entry in the options of the records
     * sheet, and tapping it evaluates that command in the page.
     */
    @Test
    public void scriptCommandShowsInTheRecordsSheetAndRuns() {
        installNewsScript();
        WebView page = open("/news/today.html");
        finishLoad(page);
        // what GM_registerMenuCommand does in the page: it calls the bridge with the script's key
        String key = AppServices.getInstance().getScriptRepository().findByKey("test/News").getKey();
        // The shadow WebView runs no JavaScript, so the test makes the bridge call the injected
        // code would make, with the script's key and the command name.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains(".registerCommand(key, String(name))"));
        ((PageScripts) shadowOf(page).getJavascriptInterface(PageScripts.BRIDGE)).registerCommand(key, "Greet");

        MainScreenSupport.pickMenuItem(shell, 27, false);
        // The sheet opened from menu item 27 is a child of BrowserFragment tagged "records".
        RecordsPagerFragment pager = (RecordsPagerFragment) MainScreenSupport.browser(shell)
                .getChildFragmentManager().findFragmentByTag("records");
        // Clicking the first record row brings the OptionsFragment page of the pager into view.
        row(page(pager, RecordListFragment.class).list, 0).performClick();
        OptionsFragment options = page(pager, OptionsFragment.class);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < options.adapter.getItemCount(); i++) {
            titles.add(options.adapter.getItem(i).getTitle());
        }
        // Three fixed entries come first, then the commands the page registered, in the order
        // registered.
        assertEquals(List.of("On", "Edit", "Manage scripts", "Greet"), titles);
        // Position 3 is "Greet" in the titles just checked.
        row(options.list, 3).performClick();
        String js = shadowOf(page).getLastEvaluatedJavascript();
        // The evaluated script names the script, carries the command names as a JSON array and
        // calls command().
        assertTrue(js, js.contains("News") && js.contains("[\"Greet\"]") && js.contains("command()"));
    }

    @Test
    public void scriptCommandRunsFromTheRecordsSheetAfterTheScreenTurns() {
        // A turnable shell replaces the one from setUp, so controller.recreate() can rebuild this
        // activity.
        ActivityController<Shell> controller = MainScreenSupport.startTurnable();
        shell = controller.get();
        // Opens the screen whose rows installNewsScript starts by tapping, on this freshly built
        // shell.
        ShellTestSupport.openSettings(shell);
        installNewsScript();
        WebView page = open("/news/today.html");
        finishLoad(page);
        String key = AppServices.getInstance().getScriptRepository().findByKey("test/News").getKey();
        ((PageScripts) shadowOf(page).getJavascriptInterface(PageScripts.BRIDGE)).registerCommand(key, "Greet");
        MainScreenSupport.pickMenuItem(shell, 27, false);

        // Rebuilds the activity as a turned screen does; the pager is looked up again in the new
        // activity, while the command must still reach the WebView obtained before the turn.
        controller.recreate();
        RecordsPagerFragment pager = (RecordsPagerFragment) MainScreenSupport.browser(controller.get())
                .getChildFragmentManager().findFragmentByTag("records");
        row(page(pager, RecordListFragment.class).list, 0).performClick();
        row(page(pager, OptionsFragment.class).list, 3).performClick();
        String js = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("[\"Greet\"]") && js.contains("command()"));
    }

    private static <T extends Fragment> T page(RecordsPagerFragment pager, Class<T> type) {
        // Idling the main looper first lets pending fragment transactions of the pager commit, so
        // its pages are in the child fragment manager.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        // No child of the requested type after idling fails the test here with the type's name.
        throw new AssertionError("no page " + type.getSimpleName());
    }
}
