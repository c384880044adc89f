/*
 * Runs the offline-pages screen under Robolectric and swaps RxJava's IO scheduler for a
 * trampoline, so repository saves and loads finish on the test thread before each assertion. Each
 * test first fills the PageRepository. WebView pages go through savePage, whose saveWebArchive
 * override writes a tiny MHT file. PDFs are written into the repository folder and registered with
 * add. openOffline then opens the screen and waits out the search debounce that triggers the first
 * load. Opened pages come back through the fragment-result listener set in setUp. Exports are read
 * back from cache-folder files handed to the create-document picker.
 */
package app.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import app.bookmarks.ui.BookmarksHostFragment;
import app.browser.data.model.OfflineItem;
import app.browser.data.model.OfflinePage;
import app.browser.data.source.page.PageRepository;
import app.browser.env.AppEnvironment;
import app.browser.pdf.PdfViewerFragment;
import browser.centent.com.R;
import browser.centent.com.Shell;
import browser.centent.com.ShellTestSupport;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import static browser.MainScreenSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The offline pages reached from Shell: a page saved from a WebView and a PDF are listed, searched, opened,
 * deleted and exported (one file, or several as a zip); then the store's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflinePagesTest {
    private Shell shell;
    private PageRepository repo;
    /**
     * Every OPEN_URL result bundle, in arrival order, so index 0 is the first page opened in a
     * test.
     */
    private final List<Bundle> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Set before the shell starts, so IO work scheduled during start-up also runs inline.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        shell = ShellTestSupport.startAgreed();
        repo = AppEnvironment.getPageRepository();
        // Clears the process-wide cache entry so a list cached by an earlier test in the same
        // process does not replace this test's pages.
        base.kit.ui.cache.CacheStore.instance().remove("OFFLINE_CACHE");
        // Bound to the shell's lifecycle, so results arrive while the shell is started and every
        // OPEN_URL bundle lands in opened.
        shell.getSupportFragmentManager().setFragmentResultListener(BookmarksHostFragment.RESULT_OPEN_URL, shell,
                (key, result) -> opened.add(result));
    }

    @After
    public void tearDown() {
        // Without the reset, the trampoline handler would stay installed for later test classes in
        // the same process.
        RxJavaPlugins.reset();
    }

    /**
     * Drains tasks already queued, advances the looper clock 300 ms to run delayed ones, then
     * drains whatever those posted. A single idle would miss work posted by a delayed callback.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sleeps in real time before idling because advancing the looper clock alone does not move a
     * wall-clock timer. A debounce timed that way only fires after real time has passed.
     */
    private static void waitForDebounce() throws InterruptedException {
        Thread.sleep(500);
        idle();
    }

    /** A page in a WebView; its archive writer stands in for the engine's (it writes a small MHT file). */
    private WebView page(String url, String title) {
        // getUrl and getTitle return the given values, so savePage can read a URL and title
        // without anything being loaded.
        return new WebView(shell) {
            @Override
            public String getUrl() {
                return url;
            }

            @Override
            public String getTitle() {
                return title;
            }

            @Override
            public void saveWebArchive(String basename, boolean autoname, ValueCallback<String> callback) {
                // basename is used as the full output path. The file holds only a MIME header
                // whose Subject is the title.
                try (FileOutputStream out = new FileOutputStream(basename)) {
                    out.write(("MIME-Version: 1.0\r\nSubject: " + title + "\r\n").getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // A write failure is reported as a null path, like a failed save, and the
                    // early return keeps the success callback from also firing.
                    callback.onReceiveValue(null);
                    return;
                }
                callback.onReceiveValue(basename);
            }
        };
    }

    private OfflinePage savePdf(String title) throws IOException {
        // The file goes inside the repository's own folder, named after the title, so "Manual"
        // becomes Manual.pdf. add then stores the title, a URL and that path.
        File pdf = new File(repo.getFolder(), title + ".pdf");
        Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        return repo.add(title, "http://docs.example/" + title + ".pdf", pdf.getPath());
    }

    private OfflineCacheFragment openOffline() {
        browser.MainScreenSupport.pickMenuItem(shell, 13, true);  // long press on "Saved pages": the list only
        idle();
        // The list loads through the search field's first (debounced) text.
        try {
            waitForDebounce();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // The list sits in the top fragment's child manager under history_host. The cast fails
        // loudly if another fragment is there.
        Fragment host = ShellTestSupport.top(shell);
        return (OfflineCacheFragment) host.getChildFragmentManager().findFragmentById(R.id.history_host);
    }

    private static List<String> titles(OfflineCacheFragment screen) {
        List<String> result = new ArrayList<>();
        // Reads the adapter directly, so the order returned is the order the screen shows.
        for (OfflineItem item : screen.adapter.getItems()) {
            result.add(item.getTitle());
        }
        return result;
    }

    private static void pick(String label) {
        // Chooses the popup entry by its visible label, then idles so the chosen action runs.
        browser.MainScreenSupport.pickPopup(label);
        idle();
    }

    /** Answers the document picker the screen started with a file in the cache folder. */
    private File answerPicker(String name) {
        // Takes the next activity started for a result and checks it is a create-document request,
        // so a wrong picker fails here.
        Intent request = shadowOf(shell).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        File target = new File(shell.getCacheDir(), name);
        // Answers with a file Uri in the cache folder, so the test can read the written bytes
        // straight from disk.
        shadowOf(shell).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        idle();
        return target;
    }

    @Test
    public void savedPagesAreListedSearchedAndOpened() throws Exception {
        List<OfflinePage> saved = new ArrayList<>();
        // saved::add collects the page the callback delivers. Exactly one entry after idle shows
        // the callback fired once.
        repo.savePage(page("http://news.example/", "News of the day"), saved::add);
        idle();
        assertEquals(1, saved.size());
        // The short sleep gives the PDF a later save time. The list is newest first, so Manual
        // comes before News of the day.
        Thread.sleep(5);
        savePdf("Manual");

        OfflineCacheFragment screen = openOffline();
        assertEquals(List.of("Manual", "News of the day"), titles(screen));

        // "news" matches "News of the day" regardless of case and does not match "Manual".
        screen.searchInput.setText("news");
        waitForDebounce();
        assertEquals(List.of("News of the day"), titles(screen));

        // Row 0 of the filtered list is the MHT page. Opening it sends the file Uri of its saved
        // path with mode 0 through the result listener.
        row(screen.recyclerView, 0).performClick();
        idle();
        assertEquals(Uri.fromFile(new File(saved.get(0).getPath())).toString(),
                opened.get(0).getString(BookmarksHostFragment.KEY_URL));
        assertEquals(0, opened.get(0).getInt(BookmarksHostFragment.KEY_MODE));

        // Reopened because opening a page leaves the screen. Clearing the search restores both
        // rows, so row 0 is the PDF, which opens in PdfViewerFragment instead of sending a result
        // bundle.
        screen = openOffline();
        screen.searchInput.setText("");
        waitForDebounce();
        row(screen.recyclerView, 0).performClick();
        idle();
        Fragment top = ShellTestSupport.top(shell);
        assertTrue(top instanceof PdfViewerFragment);
        assertTrue(top.requireArguments().getString("pdfPath").endsWith("Manual.pdf"));
    }

    @Test
    public void deletesAndExportsPages() throws Exception {
        // A null callback is passed, so savePage has to cope with no listener.
        repo.savePage(page("http://a.example/", "Alpha"), null);
        idle();
        // The sleeps give the three pages distinct save times, so the newest-first list reads
        // Gamma, Beta, Alpha.
        Thread.sleep(5);
        OfflinePage pdf = savePdf("Beta");
        Thread.sleep(5);
        repo.savePage(page("http://c.example/", "Gamma"), null);
        idle();
        OfflineCacheFragment screen = openOffline();
        assertEquals(List.of("Gamma", "Beta", "Alpha"), titles(screen));

        // One page exported as its own file.
        row(screen.recyclerView, 1).performLongClick();
        // Row 1 is Beta, the PDF. Its bytes are copied unchanged into the picked file, and a
        // "Saved" toast follows.
        pick("Export");
        File exported = answerPicker("out.pdf");
        assertEquals("%PDF-1.4\n%%EOF\n", new String(Files.readAllBytes(exported.toPath()), StandardCharsets.US_ASCII));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // Deleting a page removes its row and its file.
        row(screen.recyclerView, 1).performLongClick();
        // Delete asks for confirmation first; only the positive button removes the row and its
        // file.
        pick("Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("Gamma", "Alpha"), titles(screen));
        assertFalse(new File(pdf.getPath()).exists());

        // Several selected pages are exported as one zip.
        screen.bottomBar.getActionView(R.id.at).performClick();
        // The three bottom-bar actions are pressed in this order. The last one ends in a single
        // create-document request for a zip.
        screen.bottomBar.getActionView(R.id.dt).performClick();
        idle();
        screen.bottomBar.getActionView(R.id.dp).performClick();
        idle();
        File zip = answerPicker("pages.zip");
        try (ZipFile archive = new ZipFile(zip)) {
            // Two entries, one for each page left after the delete: Gamma and Alpha.
            assertEquals(2, archive.size());
        }
    }

    @Test
    public void storeDropsMissingFilesAndSearchesTitles() throws Exception {
        OfflinePage pdf = savePdf("Report");
        // add refuses a path with no file behind it, returning null and storing nothing.
        assertNull(repo.add("Nothing", "http://x/", new File(repo.getFolder(), "missing.mht").getPath()));
        // "repo" finds "Report" regardless of case. "%" finds nothing, so the percent sign is not
        // a wildcard matching every title.
        assertEquals(1, repo.search("repo").size());
        assertEquals(0, repo.search("%").size());
        // The file is removed behind the store's back, leaving its entry stale.
        assertTrue(new File(pdf.getPath()).delete());
        // load(true) still returns the stale entry. After load(false) the store is empty, and a
        // following load(true) stays empty, so the load(false) pass dropped the entry whose file
        // was gone.
        assertEquals(1, repo.load(true).size());
        assertEquals(0, repo.load(false).size());
        assertEquals(0, repo.load(true).size());
    }
}
