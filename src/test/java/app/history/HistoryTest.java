/*
 * Drives the history screen inside a Robolectric Shell and checks what it lists, pages, searches,
 * opens, copies and deletes, then calls the history store directly. Each test plants visits either
 * by loading pages in the browser fragment or through visit(). visit() rewrites the stored time so
 * the order is fixed. openHistory() then opens the screen from the main menu, and the adapter's
 * URLs are compared with the expected order. Opened pages reach the test as bundles sent under
 * BookmarksHostFragment.RESULT_OPEN_URL and collected in opened.
 */
package app.history;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import android.app.AlertDialog;

import app.bookmarks.ui.BookmarksHostFragment;
import app.browser.data.history.HistoryStore;
import app.browser.data.request.BookmarkRequest;
import app.browser.env.AppEnvironment;
import browser.centent.com.R;
import browser.centent.com.Shell;
import browser.centent.com.ShellTestSupport;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import static browser.MainScreenSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The history screen reached from Shell: visited pages newest first, paging, search, open, the row menu, delete by
 * time range and clear; then the store's paging and range rules.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private Shell shell;
    private HistoryStore store;
    /**
     * Holds every bundle sent as RESULT_OPEN_URL during one test, in the order sent. A fresh
     * instance per test starts it empty.
     */
    private final List<Bundle> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Work scheduled on the io scheduler now runs on the calling thread, so store reads and
        // writes finish before the next line.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        shell = ShellTestSupport.startAgreed();
        store = AppEnvironment.getHistoryStore();
        // Clears the screen's cached list, so a list kept by an earlier test cannot be shown in
        // place of the store's rows.
        base.kit.ui.cache.CacheStore.instance().remove(HistoryFragment.CACHE_HISTORY);
        // The main screen's side: it loads what the screens send as RESULT_OPEN_URL.
        shell.getSupportFragmentManager().setFragmentResultListener(BookmarksHostFragment.RESULT_OPEN_URL, shell,
                (key, result) -> opened.add(result));
    }

    @After
    public void tearDown() {
        // Undoes the io scheduler override so it cannot reach test classes that run later.
        RxJavaPlugins.reset();
    }

    /**
     * The first idle runs work that is already posted. The 300 ms advance runs delayed posts that
     * fall due within it. The last idle runs what those posts queued in turn.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper();
    }

    /** The search field's input is debounced on a real-time scheduler. */
    private static void waitForDebounce() {
        try {
            // The debounce counts real time, so only a real sleep lets it fire. idle() then
            // delivers the filtered list on the main looper.
            Thread.sleep(400);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    private void visit(String url, String title, long time) {
        // record() stamps the visit with the current clock. Overwriting time in milliseconds gives
        // each visit a fixed place in the newest-first order.
        store.record(url, title);
        store.getWritableDatabase().execSQL("UPDATE history SET time = ? WHERE url = ?", new Object[]{time, url});
    }

    private HistoryFragment openHistory() {
        browser.MainScreenSupport.pickMenuItem(shell, 24, false);  // the menu item titled "History"
        idle();
        Fragment host = ShellTestSupport.top(shell);
        assertTrue(host instanceof HistoryHostFragment);
        // The list lives in a child fragment of HistoryHostFragment under R.id.history_host, so it
        // is looked up in the host's child manager and not in Shell's.
        return (HistoryFragment) host.getChildFragmentManager().findFragmentById(R.id.history_host);
    }

    private static List<String> urls(HistoryFragment screen) {
        List<String> result = new ArrayList<>();
        // Reads the adapter's items in display order, so comparing the result with a list checks
        // both content and order.
        for (BookmarkRequest r : screen.historyAdapter.getItems()) {
            result.add(r.getUrl());
        }
        return result;
    }

    private static void pick(String label) {
        browser.MainScreenSupport.pickPopup(label);
        idle();
    }

    @Test
    public void listsVisitsNewestFirstSearchesAndOpensInCurrentTab() throws Exception {
        // Pages loaded in the main screen's current tab are recorded.
        app.ui.home.BrowserFragment browser =
                (app.ui.home.BrowserFragment) shell.getSupportFragmentManager().findFragmentByTag("browser");
        for (String site : new String[]{"a", "b", "c"}) {
            browser.load("http://" + site + ".example/");
            idle();
            // The short pause gives each visit a later timestamp than the one before, so c, b, a
            // is the only possible newest-first order.
            Thread.sleep(5);
        }
        HistoryFragment screen = openHistory();
        assertEquals(List.of("http://c.example/", "http://b.example/", "http://a.example/"), urls(screen));
        assertEquals(View.GONE, screen.emptyView.getVisibility());

        screen.headerSearchField.setText("b.example");
        waitForDebounce();
        assertEquals(List.of("http://b.example/"), urls(screen));

        // After the search only b.example is left, so row 0 is that visit.
        row(screen.historyView, 0).performClick();
        idle();
        assertEquals(1, opened.size());
        assertEquals("http://b.example/", opened.get(0).getString(BookmarksHostFragment.KEY_URL));
        // A plain tap sends mode 0. The new-tab menu entry in the next test sends 2.
        assertEquals(0, opened.get(0).getInt(BookmarksHostFragment.KEY_MODE));
        // Opening in the current tab closes the history screen.
        assertTrue(!(ShellTestSupport.top(shell) instanceof HistoryHostFragment));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 70; i++) {
            // Visit i is i seconds older than now, so p0 is newest and p69 is oldest.
            visit("http://p" + i + ".example/", "Page " + i, now - i * 1000L);
        }
        HistoryFragment screen = openHistory();
        // Only the first page is bound when the screen opens.
        assertEquals(app.main.history.HistoryViewModel.PAGE_SIZE, screen.historyAdapter.getItemCount());
        row(screen.historyView, 0);
        // Scrolling far past the end reaches the last loaded row. The assertion expects the
        // remaining rows to be loaded after that, up to all 70.
        screen.historyView.scrollBy(0, 100000);
        idle();
        assertEquals(70, screen.historyAdapter.getItemCount());
    }

    @Test
    public void rowMenuOpensInNewTabCopiesAndDeletes() {
        long now = System.currentTimeMillis();
        // Beta is newer, so it is row 0 and Alpha is row 1.
        visit("http://a.example/", "Alpha", now - 2000);
        visit("http://b.example/", "Beta", now - 1000);
        HistoryFragment screen = openHistory();

        row(screen.historyView, 0).performLongClick();
        pick("Open in new tab");
        assertEquals("http://b.example/", opened.get(0).getString(BookmarksHostFragment.KEY_URL));
        assertEquals(2, opened.get(0).getInt(BookmarksHostFragment.KEY_MODE));

        row(screen.historyView, 1).performLongClick();
        pick("Copy URL");
        ClipboardManager clipboard = (ClipboardManager) shell.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://a.example/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        row(screen.historyView, 0).performLongClick();
        pick("Delete");
        // Deleting row 0 removes Beta from both the screen and the store, leaving only Alpha.
        assertEquals(List.of("http://a.example/"), urls(screen));
        assertEquals(1, store.getAll().size());
    }

    @Test
    public void deletesByTimeRangeWithCountsThenClearsAll() {
        long now = System.currentTimeMillis();
        // One visit is ten days old and one is a minute old. Only the newer one falls within the
        // last hour, and both fall within 30 days.
        visit("http://old.example/", "Old", now - 10 * 86400_000L);
        visit("http://new.example/", "New", now - 60_000L);
        HistoryFragment screen = openHistory();

        screen.actionBar.getActionView(R.id.dn).performClick();
        idle();
        // Widest range first; ranges with the same count as a narrower one are left out.
        pickFromList(List.of("Last 30 days (2)", "Last hour (1)"), "Last hour (1)");
        // Choosing a range opens a confirming dialog, and nothing is deleted until its positive
        // button is pressed.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("http://old.example/"), urls(screen));

        // After this second action, both the store and the list are empty and the empty view is
        // visible.
        screen.actionBar.getActionView(R.id.du).performClick();
        idle();
        assertEquals(0, store.getAll().size());
        assertEquals(View.VISIBLE, screen.emptyView.getVisibility());
    }

    private static void pickFromList(List<String> expected, String label) {
        // Reads the latest popup's items as strings and requires the exact list and order before
        // tapping the wanted label.
        ListPopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        ListView list = popup.getListView();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        assertEquals(expected, shown);
        pick(label);
    }

    @Test
    public void storePagesAndCountsRanges() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 5; i++) {
            // s0 through s4 are 0 to 4 seconds old. Titles alternate "even", "odd", "even", "odd",
            // "even", so only s1 and s3 match "odd".
            visit("http://s" + i + ".example/", i % 2 == 0 ? "even" : "odd", now - i * 1000L);
        }
        // The second argument skips rows: skipping one and taking two gives s1 and s2, and s1
        // comes first.
        assertEquals(2, store.page("", 1, 2).size());
        assertEquals("http://s1.example/", store.page("", 1, 2).get(0).getUrl());
        assertEquals(2, store.page("odd", 0, 10).size());
        // The time is written in milliseconds, but page() is expected to report it divided by
        // 1000: s1's now - 1000 comes back as (now - 1000) / 1000.
        assertEquals((now - 1000L) / 1000L, store.page("odd", 0, 1).get(0).getTime());
        // The bound is inclusive: s0, s1 and s2 are at or after now - 2000, so the count is 3.
        // deleteSince removes those same 3 and leaves s3 and s4.
        assertEquals(3, store.countSince(now - 2000L));
        assertEquals(3, store.deleteSince(now - 2000L));
        assertEquals(2, store.getAll().size());
    }
}
