/*
 * Opens the R.string.od settings page from Shell's hub before every test, then works each row the
 * way a user would. Each test checks the value stored in BrowserSettings, the row summary, the
 * toast or the started intent. Rx io and main schedulers are swapped for trampoline in setUp so
 * background work finishes inside the tap, and tearDown puts them back. File jobs go through
 * answerPicker, which returns the picker request and feeds a cache-dir file URI back. This is how
 * export, backup and restore write and read real files.
 */
package app.settings;

import android.content.Intent;
import android.net.Uri;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import app.browser.env.AppEnvironment;
import app.settings2.BrowserSettings;
import browser.centent.com.R;
import browser.centent.com.Shell;
import io.reactivex.rxjava3.android.plugins.RxAndroidPlugins;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import static app.settings.SettingsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * General settings (hub row 1): each job from Shell's settings hub.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SettingsFragment2Test {
    private Shell shell;
    private BrowserSettings settings;

    @Before
    public void setUp() {
        // Trampoline runs scheduled work on the calling thread, so assertions right after ok() or
        // answerPicker already see the saved results.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        shell = startShell();
        settings = AppEnvironment.getSettings();
        assertTrue(tapRow(shell, R.string.od) instanceof SettingsFragment2);
    }

    @After
    public void tearDown() {
        // Resetting keeps the synchronous schedulers from leaking into other test classes in the
        // same JVM.
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    private File file(String name) throws Exception {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }

    @Test
    public void homePageChoiceAndTypedUrl() {
        tapRow(shell, R.string.ia);
        // Position 1 stores "about:blank"; position 3 asks for a typed address.
        pick(1);
        assertEquals("about:blank", settings.getHomeUrl());
        tapRow(shell, R.string.ia);
        pick(3);
        type("https://example.org/start");
        ok();
        assertEquals("https://example.org/start", settings.getHomeUrl());
        assertTrue(rowText(shell, shell.getString(R.string.ia)).contains("https://example.org/start"));
        // a text without "://" is dropped
        tapRow(shell, R.string.ia);
        pick(3);
        // An empty entry is rejected and the previous home URL stays stored.
        type("");
        ok();
        assertEquals("https://example.org/start", settings.getHomeUrl());
    }

    @Test
    public void searchEngineAndCustomUrl() {
        tapRow(shell, R.string.np);
        pick(1);
        int first = settings.getSearchEngineId();
        // After a choice, the row text must be longer than its title plus one character, so a
        // summary is shown next to it.
        assertTrue(rowText(shell, shell.getString(R.string.np)).length() > shell.getString(R.string.np).length() + 1);
        tapRow(shell, R.string.np);
        android.widget.ListView list = find(content(dialog()), android.widget.ListView.class);
        int custom = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (shell.getString(R.string.dz).equals(list.getItemAtPosition(i))) {
                custom = i;
            }
        }
        // The custom entry is found by its R.string.dz text, not by position, so the test does not
        // depend on how many built-in engines come before it.
        pick(custom);
        type("https://search.example/?q=%s");
        ok();
        // Choosing custom stores the engine id -999, which differs from the id picked from
        // position 1.
        assertEquals(-999, settings.getSearchEngineId());
        assertTrue(first != -999);
        // opened again on the same screen, the dialog checks Custom
        tapRow(shell, R.string.np);
        list = find(content(dialog()), android.widget.ListView.class);
        assertEquals(shell.getString(R.string.dz), list.getItemAtPosition(list.getCheckedItemPosition()));
    }

    @Test
    public void singleChoiceRowsAndSwitch() {
        tapRow(shell, R.string.m2);
        pick(2);
        // Stored values are not list positions: position 2 stores format mode 3, and the
        // activity's requested orientation becomes 1.
        assertEquals(3, settings.getFormatMode());
        assertEquals(1, shell.getRequestedOrientation());
        tapRow(shell, R.string.n9);
        pick(2);
        assertEquals(2, settings.getZoomLevel());
        // Changing the zoom level also shows the R.string.na toast.
        assertEquals(shell.getString(R.string.na), ShadowToast.getTextOfLatestToast());
        tapRow(shell, R.string.u2);
        pick(1);
        assertEquals(1, settings.getIndex());
        boolean debug = settings.isDebug();
        tapRow(shell, R.string.df);
        // R.string.df is a switch row: each tap flips isDebug.
        assertEquals(!debug, settings.isDebug());
        tapRow(shell, R.string.sw);
        check(0, 4);
        ok();
        // Checked box i sets bit 1 << i, so boxes 0 and 4 give 1 | 16 = 17.
        assertEquals(1 | 16, settings.getAdvancedFlags());
    }

    @Test
    public void iconPickersAndHighlightSwitch() {
        tapRow(shell, R.string.ho);
        // The picker index is stored as the theme mode as is: index 2 gives 2.
        find(content(dialog()), support.kit.ui.view.ItemPicker.class).select(2);
        assertEquals(2, settings.getThemeMode());
        // the switch needs a colour first: it says so and opens the colour picker
        tapRow(shell, R.string.gd);
        assertEquals(shell.getString(R.string.t6), ShadowToast.getTextOfLatestToast());
        find(content(dialog()), support.kit.ui.view.ItemPicker.class).select(1);
        assertEquals(1, settings.getHighlightColor());
        // Picking a colour both stores it and turns on option I, the switch whose tap opened the
        // picker.
        assertTrue(settings.getPageFlags().isOptionI());
    }

    @Test
    public void downloadFolderPickedAndReset() {
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMine");
        tapRow(shell, R.string.fg);
        // The folder row asks the system for a document tree, and the returned tree URI is stored
        // as a string.
        Intent request = answerPicker(shell, tree);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        assertEquals(tree.toString(), settings.getDownloadPath());
        // After a tree is chosen, the row shows the device name from settings rather than the raw
        // URI.
        assertTrue(rowText(shell, shell.getString(R.string.fg)).contains(settings.getDeviceName(shell)));
        tapRow(shell, R.string.fg);
        pick(0);
        // Position 0 resets the path to the standard Downloads directory name.
        assertEquals(android.os.Environment.DIRECTORY_DOWNLOADS, settings.getDownloadPath());
    }

    @Test
    public void videoAppChoiceFallsBackWhenTheAppIsGone() {
        Intent video = app.script.rules.ShareUtils.buildViewIntent(
                "https://file-examples.com/wp-content/uploads/2017/04/file_example_MP4_480_1_5MG.mp4", null);
        android.content.pm.ResolveInfo player = new android.content.pm.ResolveInfo();
        player.activityInfo = new android.content.pm.ActivityInfo();
        player.activityInfo.packageName = "org.example.player";
        player.activityInfo.name = "org.example.player.Play";
        player.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        player.activityInfo.applicationInfo.packageName = "org.example.player";
        player.activityInfo.nonLocalizedLabel = "Example player";
        // Registering a resolver for the video intent makes the fake player appear as a second
        // choice.
        shadowOf(shell.getPackageManager()).addResolveInfoForIntent(video, player);
        tapRow(shell, R.string.a9);
        browser.centent.com.ShellTestSupport.back(shell);
        tapRow(shell, R.string.gw);
        // Position 1 is the registered player, and its package name is what gets stored.
        pick(1);
        assertEquals("org.example.player", settings.getVideoApp());
        // the app is uninstalled while a sub-page is open; back on the list the row falls back to the built-in player
        tapRow(shell, R.string.a9);
        // Removing the resolver while a sub-page covers the list means the list has to check again
        // when it is shown.
        shadowOf(shell.getPackageManager()).removeResolveInfosForIntent(video, "org.example.player");
        browser.centent.com.ShellTestSupport.back(shell);
        // The stored app no longer resolves, so the row shows the R.string.ml label instead.
        assertTrue(rowText(shell, shell.getString(R.string.gw)).contains(shell.getString(R.string.ml)));
    }

    @Test
    public void clearBrowsingDataStoresKinds() {
        tapRow(shell, R.string.d3);
        check(1, 2);
        ok();
        // Boxes 1 and 2 give bits 2 | 4 = 6, and saving shows the R.string.e4 toast.
        assertEquals(2 | 4, settings.getClearDataFlags());
        assertEquals(shell.getString(R.string.e4), ShadowToast.getTextOfLatestToast());
        tapRow(shell, R.string.d4);
        check(0);
        ok();
        // The first box in the R.string.d4 dialog is read back through getMargin as 1.
        assertEquals(1, settings.getMargin());
    }

    @Test
    public void exportBookmarksToHtmlAndImportBack() throws Exception {
        app.data.bookmark.BookmarkRepository store = AppEnvironment.getBookmarkRepository();
        store.insertBookmark(app.browser.data.bookmark.Bookmark.create("https://example.org/page", "Example page"));
        File html = file("bookmarks.html");
        tapRow(shell, R.string.is);
        // Position 0 exports and asks for a text/html document; the written file must contain the
        // bookmark's URL.
        pick(0);
        Intent request = answerPicker(shell, Uri.fromFile(html));
        assertEquals("text/html", request.getType());
        assertTrue(new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8).contains("https://example.org/page"));

        store.deleteBookmark(store.getBookmarks().get(0).getId());
        assertEquals(0, store.getBookmarks().size());
        tapRow(shell, R.string.is);
        // Position 1 imports the same file into the now empty store. The toast reports the count,
        // formatted from R.string.cj with 1.
        pick(1);
        answerPicker(shell, Uri.fromFile(html));
        assertEquals("https://example.org/page", store.getBookmarks().get(0).getUrl());
        assertEquals(shell.getString(R.string.cj, 1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backupZipAndRestore() throws Exception {
        // The value set with setTabCount is later read back through getSortOrder after the
        // restore.
        settings.setTabCount(150);
        // whole-number floats and longs come back from the backup's JSON as ints; they are read back in their own type
        settings.setZoomFactorValue(1.0f);
        settings.setCheckInterval("https://example.org/list.txt", 86_400_000L);
        app.data.bookmark.BookmarkRepository store = AppEnvironment.getBookmarkRepository();
        store.insertBookmark(app.browser.data.bookmark.Bookmark.create("https://example.org/kept", "Kept"));
        File zip = file("backup.zip");
        tapRow(shell, R.string.gs);
        Intent request = answerPicker(shell, Uri.fromFile(zip));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        try (ZipFile z = new ZipFile(zip)) {
            // The backup is a zip that must hold a settings.json entry.
            assertNotNull(z.getEntry("settings.json"));
        }
        // Changing the value and deleting the bookmark before restoring proves the restore writes
        // both back.
        settings.setTabCount(80);
        store.deleteBookmark(store.getBookmarks().get(0).getId());
        tapRow(shell, R.string.io);
        answerPicker(shell, Uri.fromFile(zip));
        assertEquals(150, AppEnvironment.getSettings().getSortOrder());
        assertEquals(1.0f, AppEnvironment.getSettings().getZoomFactor(), 0f);
        assertEquals(86_400_000L, AppEnvironment.getSettings().getCheckInterval("https://example.org/list.txt"));
        assertEquals("https://example.org/kept", store.getBookmarks().get(0).getUrl());
    }

    @Test
    public void restoreRefusesBadFilesThenReadsSettingsText() throws Exception {
        File garbage = file("notes.txt");
        Files.write(garbage.toPath(), "just words".getBytes(StandardCharsets.UTF_8));
        tapRow(shell, R.string.io);
        // A file with plain words is refused with the R.string.ip toast.
        answerPicker(shell, Uri.fromFile(garbage));
        assertEquals(shell.getString(R.string.ip), ShadowToast.getTextOfLatestToast());

        File big = file("big.zip");
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            // 33554433 is 2^25 + 1 bytes; this all-zero file is refused with a different toast,
            // R.string.iq.
            raf.setLength(33554433L);
        }
        tapRow(shell, R.string.io);
        answerPicker(shell, Uri.fromFile(big));
        assertEquals(shell.getString(R.string.iq), ShadowToast.getTextOfLatestToast());
        big.delete();

        File text = file("settings.txt");
        // A bare JSON text file, not a zip, is accepted. Its "textzoom" key is read back through
        // getSortOrder, and R.string.ir confirms the restore.
        Files.write(text.toPath(), "{\n\"textzoom\": 130\n}".getBytes(StandardCharsets.UTF_8));
        tapRow(shell, R.string.io);
        answerPicker(shell, Uri.fromFile(text));
        assertEquals(130, AppEnvironment.getSettings().getSortOrder());
        assertEquals(shell.getString(R.string.ir), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void textZoomPageSavesPercentShownInRow() {
        Fragment page = tapRow(shell, R.string.ou);
        assertTrue(page instanceof FontSettingsFragment);
        SeekBar bar = find(page.requireView(), SeekBar.class);
        // Progress 20 stands for 150 percent: (150 - 50) / 5 = 20, one step per 5 percent from 50.
        bar.setProgress((150 - 50) / 5);
        // The value is saved when the bar loses focus, so the test calls that listener directly
        // instead of dragging.
        bar.getOnFocusChangeListener().onFocusChange(bar, false);
        assertEquals(150, settings.getSortOrder());
        browser.centent.com.ShellTestSupport.back(shell);
        // Back on the list, the row shows the saved value as a percentage.
        assertTrue(rowText(shell, shell.getString(R.string.ou)).contains("150%"));
    }

    @Test
    public void rateAndHomePageLinksStartIntents() {
        tapRow(shell, R.string.je);
        // Position 1 followed by OK starts a VIEW intent and leaves a non-empty search name
        // stored.
        pick(1);
        ok();
        Intent rate = shadowOf(shell).getNextStartedActivity();
        assertNotNull(rate);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(settings.getSearchName() != null && !settings.getSearchName().isEmpty());
        tapRow(shell, R.string.o9);
        Intent home = shadowOf(shell).getNextStartedActivity();
        // The R.string.o9 link targets this app's own package, whether it is set as the package or
        // through the component.
        assertEquals(shell.getPackageName(), home.getPackage() != null ? home.getPackage() : home.getComponent().getPackageName());
    }

    @Test
    public void rowsOpenTheirPages() {
        // Each row opens its own page class; going back between taps keeps the next tap on this
        // list.
        assertTrue(tapRow(shell, R.string.a9) instanceof PrivacyFragment);
        browser.centent.com.ShellTestSupport.back(shell);
        assertTrue(tapRow(shell, R.string.pn) instanceof SwitchContainerFragment);
        browser.centent.com.ShellTestSupport.back(shell);
        assertTrue(tapRow(shell, R.string.b8) instanceof UserAgentFragment);
        browser.centent.com.ShellTestSupport.back(shell);
        assertTrue(tapRow(shell, R.string.oe) instanceof ClearDataFragment);
        browser.centent.com.ShellTestSupport.back(shell);
        assertTrue(tapRow(shell, R.string.ca) instanceof app.filters.AdblockSettingsFragment);
        browser.centent.com.ShellTestSupport.back(shell);
        assertTrue(tapRow(shell, R.string.or) instanceof app.list.view.SettingsFragment);
        browser.centent.com.ShellTestSupport.back(shell);
        assertTrue(tapRow(shell, R.string.e1) instanceof browser.menu.MenuEditFragment);
    }
}
