/*
 * Exercises the ad block settings under Robolectric at SDK 35, with both the IO and main
 * schedulers replaced by trampoline so Rx work runs inline on the test thread. setUp starts the
 * shell and taps two settings rows, found by their string titles, to reach
 * AdblockSettingsFragment, so every test begins on that screen. Tests then drive rows, dialogs and
 * popups through the UiSupport helpers. They check the outcome in BrowserSettings, the filter
 * Store and the custom filter file, usually after flushBackground. A local TextServer serves
 * subscription text for the update test, and filterRules calls FilterParser directly.
 */
package app.filters;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.browser.env.AppEnvironment;
import app.script.rules.PathUtils;
import app.settings.SettingsFragment2;
import app.settings2.BrowserSettings;
import browser.centent.com.R;
import browser.centent.com.Shell;
import browser.centent.com.ShellTestSupport;
import core.data.Store;
import core.data.filter.FilterParser;
import core.data.model.Subscription;
import io.reactivex.rxjava3.android.plugins.RxAndroidPlugins;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import static app.filters.UiSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Ad block from Shell: settings hub, general settings row "Ad block", then its rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AdblockFiltersTest {
    private Shell shell;
    private BrowserSettings settings;
    private Store store;

    @Before
    public void setUp() {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // With both handlers set to trampoline, subscribeOn and observeOn run their work
        // immediately on the calling thread.
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        shell = startShell();
        settings = AppEnvironment.getSettings();
        store = AppEnvironment.getFilterStore();
        // Each step asserts the screen type, so a renamed row fails here rather than in a later
        // test.
        assertTrue(tapRow(shell, shell.getString(R.string.od)) instanceof SettingsFragment2);
        assertTrue(tapRow(shell, shell.getString(R.string.ca)) instanceof AdblockSettingsFragment);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        // Both plugin hooks are reset so the trampolines do not reach other test classes.
        RxAndroidPlugins.reset();
    }

    private String s(int id) {
        return shell.getString(id);
    }

    /**
     * Reads the rules stored in the shell's custom filter file; the tests compare the result with
     * an empty list or a single rule.
     */
    private List<String> customFile() {
        return PathUtils.readFilters(PathUtils.getFilePath(shell));
    }

    @Test
    public void switchesAreKeptAndRowsOpenTheirScreens() throws Exception {
        // The current value is read first and the tap is expected to flip it, so the test does not
        // depend on the default.
        boolean adblock = settings.getExtendedFlags().isAdBlockEnabled();
        tapRow(shell, s(R.string.ca));
        assertEquals(!adblock, settings.getExtendedFlags().isAdBlockEnabled());
        boolean privateMode = settings.isPrivateMode();
        tapRow(shell, s(R.string.g_));
        assertEquals(!privateMode, settings.isPrivateMode());

        assertTrue(tapRow(shell, s(R.string.dx)) instanceof CustomFiltersFragment);
        // Lets the pending work from leaving the previous screen finish before the store is read.
        flushBackground();
        // leaving the screen handed the row-2 value to the filter store
        assertEquals(settings.isPrivateMode(), store.isPrivateMode());
        // Goes back to the ad block screen, because the next row is on it.
        ShellTestSupport.back(shell);
        assertTrue(tapRow(shell, s(R.string.hb)) instanceof FilterSubscriptionsFragment);
    }

    @Test
    public void customFiltersAreAddedEditedAndDeleted() throws Exception {
        tapRow(shell, s(R.string.dx));
        // an empty rule is refused
        tapText(shell, s(R.string.a7));
        // An empty string goes through the same dialog path as a real rule.
        type("");
        ok();
        flushBackground();
        assertEquals(Collections.emptyList(), customFile());

        tapText(shell, s(R.string.a7));
        // Two lines in one entry: the first parses as a rule, the second does not, so only the
        // first is saved.
        type("||ads.example.com^\nnot a rule");
        ok();
        assertEquals(s(R.string.t1), shadowTitle());
        flushBackground();
        // flushBackground runs first, so the file is read after the write.
        assertEquals(Arrays.asList("||ads.example.com^"), customFile());

        tapRow(shell, "||ads.example.com^");
        type("||track.example.com^");
        ok();
        flushBackground();
        assertEquals(Arrays.asList("||track.example.com^"), customFile());
        // an edit to a rejected line keeps the rule
        tapRow(shell, "||track.example.com^");
        // FilterParser.parse returns null for "two words" (see filterRules), so the edit is
        // dropped.
        type("two words");
        ok();
        flushBackground();
        assertEquals(Arrays.asList("||track.example.com^"), customFile());

        longPressRow(shell, "||track.example.com^");
        // Popup index 1 removes the rule, both from the file and from the list.
        pickPopup(1);
        flushBackground();
        assertEquals(Collections.emptyList(), customFile());
        assertNull(row(shell, "||track.example.com^"));
    }

    private static String shadowTitle() {
        // String.valueOf turns a missing title into the text "null", so the comparison fails
        // instead of throwing.
        return String.valueOf(org.robolectric.Shadows.shadowOf(dialog()).getTitle());
    }

    @Test
    public void subscriptionIsAddedUpdatedOverHttpAndKept() throws Exception {
        // try-with-resources closes the server even when an assertion fails.
        try (TextServer server = new TextServer()) {
            // Of the five lines, the header and the "! Title:" line are not rules, which leaves 3
            // rules.
            server.files.put("/list.txt", "[Adblock Plus 2.0]\n! Title: Test List\n||ads.example.com^\n"
                    + "||track.example.com^\nexample.com##.banner\n");
            String url = server.url("/list.txt");
            tapRow(shell, s(R.string.hb));
            // nothing left to recommend: the URL dialog opens
            tapText(shell, s(R.string.a7));
            type(url);
            ok();
            tapText(shell, s(R.string.tu));
            flushBackground();
            // Looked up by URL, ignoring case.
            Subscription saved = find(store.getSavedSubscriptions(), url);
            assertNotNull(saved);
            assertEquals(3, saved.getCount());
            // The title comes from the list's "! Title:" line.
            assertEquals("Test List", saved.getTitle());
            assertTrue(saved.isEnabled());
            assertNotNull(row(shell, "Test List"));

            tapRow(shell, s(R.string.tw));
            pick(3);
            // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. The 7L makes the expected value a long, so
            // assertEquals compares two longs.
            assertEquals(7L * 24 * 60 * 60 * 1000, settings.getStoredLong("filter_subscriptions"));

            longPressRow(shell, "Test List");
            pickPopup(0);
            // Popup index 0 opens the list of the subscription's rules.
            assertTrue(top(shell) instanceof PathListFragment);
            assertNotNull(row(shell, "||track.example.com^"));
            ShellTestSupport.back(shell);

            tapRow(shell, "Test List");
            ShellTestSupport.back(shell);
            flushBackground();
            // The tap on the row switched the subscription off, and leaving the screen saved that
            // state.
            assertFalse(find(store.getSavedSubscriptions(), url).isEnabled());

            // the saved list loads back
            tapRow(shell, s(R.string.hb));
            longPressRow(shell, "Test List");
            // Popup index 4 brings up a dialog that ok() confirms; afterwards the subscription is
            // no longer saved.
            pickPopup(4);
            ok();
            ShellTestSupport.back(shell);
            flushBackground();
            assertNull(find(store.getSavedSubscriptions(), url));
        }
    }

    @Test
    public void invalidSubscriptionUrlIsRefused() throws Exception {
        tapRow(shell, s(R.string.hb));
        tapText(shell, s(R.string.a7));
        type("not a url");
        ok();
        ShellTestSupport.back(shell);
        flushBackground();
        // No saved subscription may carry the refused text as its URL.
        for (Subscription saved : store.getSavedSubscriptions()) {
            assertFalse("not a url".equals(saved.getUrl()));
        }
    }

    @Test
    public void failedUpdatesAreNotShownAsDoneAndLetTheNextOneRun() throws Exception {
        tapRow(shell, s(R.string.hb));
        // An update against this address is expected to fail.
        addSubscription("http://127.0.0.1:1/list.txt");
        ShellTestSupport.back(shell);
        tapRow(shell, s(R.string.hb));
        tapText(shell, s(R.string.tu));
        assertEquals(s(R.string.fv), ShadowToast.getTextOfLatestToast());
        // a mistyped port fails the run with an error
        addSubscription("http://127.0.0.1:99999/list.txt");
        tapText(shell, s(R.string.tu));
        // Clearing the toasts means the next assertion sees only the toast from the following run.
        ShadowToast.reset();
        tapText(shell, s(R.string.tu));
        assertEquals(s(R.string.fv), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the add dialog, types the URL and confirms, without flushing background work.
     */
    private void addSubscription(String url) {
        tapText(shell, s(R.string.a7));
        type(url);
        ok();
    }

    @Test
    public void filterRules() {
        // A network rule with an option, an exception rule and an element-hiding rule all parse to
        // a value.
        assertNotNull(FilterParser.parse("||ads.example.com^$third-party"));
        assertNotNull(FilterParser.parse("@@||example.com^"));
        assertNotNull(FilterParser.parse("example.com##.banner"));
        // Comments, the list header, blank lines, an empty selector, free text and an unclosed
        // regex all parse to null.
        assertNull(FilterParser.parse("! comment"));
        assertNull(FilterParser.parse("[Adblock Plus 2.0]"));
        assertNull(FilterParser.parse("   "));
        assertNull(FilterParser.parse("example.com##"));
        assertNull(FilterParser.parse("two words"));
        assertNull(FilterParser.parse("/unclosed(/"));
        // The URL points at loopback port 1, and the second constructor argument is null.
        Subscription failed = new Subscription("http://127.0.0.1:1/none.txt", null);
        failed.setPath(PathUtils.createFile(shell, "none.txt"));
        // The load fails, and the rule count stays at 0.
        assertFalse(FilterParser.loadSubscription(failed));
        assertEquals(0, failed.getCount());
    }

    /**
     * Matches ignoring case and returns null when nothing matches; url itself must not be null,
     * because equalsIgnoreCase is called on it.
     */
    private static Subscription find(List<Subscription> list, String url) {
        for (Subscription s : list) {
            if (url.equalsIgnoreCase(s.getUrl())) {
                return s;
            }
        }
        return null;
    }
}
