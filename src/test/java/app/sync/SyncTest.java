/*
 * Runs the WebDAV sync screens against a loopback WebDavServer serving a temporary folder for one
 * user name and password. setUp opens the settings hub, goes through rows od and pn to the
 * SwitchContainerFragment and makes sure its SyncFragment tab is showing. saveAccount fills the
 * account dialog's pages, runAction chooses from the actions list, and waitForResult polls until
 * the background sync answers with a new dialog or a toast. Results are checked in the stored
 * SyncAccount, in files under the server's root and in the sync screen's row texts.
 */
package app.sync;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.browser.data.bookmark.Bookmark;
import app.browser.env.AppEnvironment;
import app.settings.SwitchContainerFragment;
import app.sync.ui.SyncFragment;
import browser.centent.com.R;
import browser.centent.com.Shell;
import browser.centent.com.ShellTestSupport;
import h.a.webdav.model.Account;
import h.a.webdav.model.SyncAccount;
import stubs.WebDavServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sync over WebDAV from the settings hub (general settings, account and sync, sync tab) against the loopback
 * WebDAV server of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SyncTest {
    /**
     * A new folder for each test, which JUnit removes afterwards, so no server files carry from
     * one test to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private WebDavServer server;
    private Shell shell;

    @Before
    public void setUp() throws Exception {
        // Only alice with pw1 is accepted; the tests read the address back with server.getUrl().
        server = new WebDavServer(0, folder.newFolder("dav"), "alice", "pw1").start();
        shell = Robolectric.buildActivity(Shell.class).setup().get();
        ShellTestSupport.click(ShellTestSupport.top(shell), R.id.e3);
        ShellTestSupport.openSettings(shell);
        tapRow(shell.getString(R.string.od));
        Fragment container = tapRow(shell.getString(R.string.pn));
        assertTrue(container instanceof SwitchContainerFragment);
        // The container may open on another tab; showBypassTab switches it, and the idle runs that
        // transaction before any test reads syncScreen.
        if (!(syncScreen() instanceof SyncFragment)) {
            ((SwitchContainerFragment) container).showBypassTab();
            ShadowLooper.idleMainLooper();
        }
    }

    @After
    public void tearDown() {
        // Runs after every test, failed or not, so the server is always stopped.
        server.stop();
    }

    @Test
    public void accountDialogSavesTheAccountAndShowsIt() {
        saveAccount(server.getUrl(), "alice", "pw1", "/browser");
        SyncAccount stored = AppEnvironment.getSyncSource().getAccount();
        // The payload, the sync types and a file in the app's files folder are all checked, so the
        // save must reach both memory and disk.
        Account account = (Account) stored.getPayload();
        assertEquals(server.getUrl(), account.getServer());
        assertEquals("/browser", account.getRemotePath());
        // 113 is the value the test expects for a newly saved account; choosingWhatToSync expects
        // 16 once entries 0 and 2 are unchecked.
        assertEquals(113, stored.getSyncTypes());
        // The row is expected to show q3 with the user name masked as "ali**".
        assertTrue(rowShows(shell.getString(R.string.q3, "ali**")));
        assertTrue(new File(shell.getFilesDir(), "webdav_account.json").exists());

        // Clear in the dialog removes the account.
        openAccountDialog().findViewById(R.id.e9).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(AppEnvironment.getSyncSource().getAccount());
        // Clearing also deletes the json file, and the row goes back to showing l1.
        assertFalse(new File(shell.getFilesDir(), "webdav_account.json").exists());
        assertTrue(rowShows(shell.getString(R.string.l1)));
    }

    @Test
    public void choosingWhatToSyncSyncsOnlyThat() {
        saveAccount(server.getUrl(), "alice", "pw1", "");
        tapRow(shell.getString(R.string.po));
        ListView types = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class);
        types.setItemChecked(0, false);
        types.setItemChecked(2, false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With null, waitForResult takes the types dialog, still the latest, as its starting point
        // and waits for the next dialog or a toast.
        waitForResult(null);
        assertEquals(16, AppEnvironment.getSyncSource().getAccount().getSyncTypes());
        assertEquals(shell.getString(R.string.pp) + ": uploaded", resultText());
        // Only bookmarks.html is expected, at the server's root since the folder is empty.
        assertTrue(new File(server.getRoot(), "bookmarks.html").exists());
        assertFalse(new File(server.getRoot(), "history.json").exists());
        assertTrue(rowShows(shell.getString(R.string.pp)));
    }

    @Test
    public void emptyServerIsNotSaved() {
        // An empty server address leaves no account stored, and the row keeps showing l1.
        saveAccount("", "alice", "pw1", "");
        assertNull(AppEnvironment.getSyncSource().getAccount());
        assertTrue(rowShows(shell.getString(R.string.l1)));
    }

    @Test
    public void uploadDownloadAndMergeBookmarks() throws Exception {
        saveAccount(server.getUrl(), "alice", "pw1", "/browser");
        AppEnvironment.getBookmarkRepository().insertBookmark(Bookmark.create("https://one.example/", "One"));
        // Upload all, confirmed; the remote file lands under browser/ because the folder is
        // "/browser".
        runAction(0, true);
        assertTrue(resultText().contains(shell.getString(R.string.pp) + ": uploaded"));
        File remote = new File(server.getRoot(), "browser/bookmarks.html");
        assertTrue(new String(Files.readAllBytes(remote.toPath()), StandardCharsets.UTF_8).contains("https://one.example/"));

        // This device loses the bookmark and gets another one: download brings the first back (merge).
        Bookmark one = AppEnvironment.getBookmarkRepository().find("https://one.example/");
        AppEnvironment.getBookmarkRepository().deleteBookmark(one.getId());
        AppEnvironment.getBookmarkRepository().insertBookmark(Bookmark.create("https://two.example/", "Two"));
        runAction(1, true);
        // The result message counts the one bookmark taken from the server.
        assertTrue(resultText().contains(shell.getString(R.string.pp) + ": 1 downloaded"));
        assertTrue(AppEnvironment.getBookmarkRepository().isBookmarked("https://one.example/"));

        // Sync changes: the server gets the merged set.
        runAction(2, false);
        assertTrue(resultText().contains(shell.getString(R.string.pp) + ": uploaded"));
        assertTrue(new String(Files.readAllBytes(remote.toPath()), StandardCharsets.UTF_8).contains("https://two.example/"));

        // Nothing left: a toast says so and the account row shows the last sync time.
        runAction(2, false);
        // This toast is what ends waitForResult here.
        assertEquals(shell.getString(R.string.pt), ShadowToast.getTextOfLatestToast());
        long last = AppEnvironment.getSyncSource().getLastModified();
        assertTrue(last > 0);
        // The row shows q4 with the last sync time formatted by TimeFormatter, so the assert
        // rebuilds the same text.
        assertTrue(rowShows(shell.getString(R.string.q4, app.script.rules.TimeFormatter.format(shell, last))));
    }

    @Test
    public void wrongPasswordIsRefusedAndTheScreenSaysSo() {
        // The server accepts only pw1, so this sync is refused and nothing is written to the
        // server.
        saveAccount(server.getUrl(), "alice", "wrong", "");
        runAction(2, false);
        assertTrue(resultText().contains("refused the user name or password"));
        assertFalse(new File(server.getRoot(), "bookmarks.html").exists());
    }

    // ---- what a user does ----

    private Fragment syncScreen() {
        // The sync page is the child in containerId of the container on top, not the top fragment
        // itself.
        Fragment container = ShellTestSupport.top(shell);
        return container.getChildFragmentManager().findFragmentById(SwitchContainerFragment.containerId);
    }

    /** Taps the account row, fills the credentials page and the folder on the options page, saves. */
    private void saveAccount(String host, String user, String password, String path) {
        View pager = openAccountDialog();
        ((EditText) pager.findViewById(R.id.az)).setText(host);
        ((EditText) pager.findViewById(R.id.b0)).setText(user);
        ((EditText) pager.findViewById(R.id.au)).setText(password);
        // Each tap is followed by an idle and a layout, so the pager has built the page that the
        // next findViewById looks in.
        pager.findViewById(R.id.e2).performClick();
        ShadowLooper.idleMainLooper();
        layout(pager);
        ((EditText) pager.findViewById(R.id.av)).setText(path);
        pager.findViewById(R.id.bu).performClick();
        ShadowLooper.idleMainLooper();
        layout(pager);
        pager.findViewById(R.id.ed).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the account row; returns the dialog's pager with its credentials page laid out. */
    private View openAccountDialog() {
        // Laid out first, since a RecyclerView binds no holder before layout; position 0 is the
        // account row.
        RecyclerView rows = find(syncScreen().requireView(), RecyclerView.class);
        layout(rows);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // The dialog is a child of the sync page, found by its tag.
        Fragment dialog = syncScreen().getChildFragmentManager().findFragmentByTag("SyncTabsFragment");
        View pager = dialog.requireView();
        // Laid out so the pager's pages exist before fields are looked up in them.
        layout(pager);
        return pager;
    }

    /** Actions row: 0 upload all, 1 download all (each confirmed), 2 sync changes. */
    private void runAction(int which, boolean confirm) {
        try {
            Thread.sleep(1000); // the screen ignores a second request within one second
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        tapRow(shell.getString(R.string.pv));
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks by position; entries 0 and 1 then show a confirmation dialog.
        find(list.getWindow().getDecorView(), ListView.class).performItemClick(null, which, which);
        ShadowLooper.idleMainLooper();
        if (confirm) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        // The latest dialog here is the one the result must replace: the confirmation when one was
        // shown, otherwise the actions list.
        waitForResult(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Waits for the sync's result: a dialog other than before, or a toast. */
    private void waitForResult(AlertDialog before) {
        if (before == null) {
            // With null, the dialog showing at this moment is what must change.
            before = ShadowAlertDialog.getLatestAlertDialog();
        }
        // Gives up after 20 seconds without failing; the caller's asserts then report the missing
        // result.
        long end = System.currentTimeMillis() + 20000;
        // The latest toast stays recorded, so once any toast has appeared in a test this loop ends
        // at once; a toast must be the last result a test waits for.
        while (ShadowAlertDialog.getLatestAlertDialog() == before && ShadowToast.getLatestToast() == null
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private String resultText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message of the latest dialog; String.valueOf turns a missing message into "null".
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Fails with the screen's class name when no row shows the text; returns the screen on top
     * after the tap.
     */
    private Fragment tapRow(String text) {
        Fragment screen = ShellTestSupport.top(shell);
        View row = findRow(screen.requireView(), text);
        if (row == null) {
            throw new AssertionError("no row \"" + text + "\" on " + screen.getClass().getSimpleName());
        }
        row.performClick();
        ShadowLooper.idleMainLooper();
        return ShellTestSupport.top(shell);
    }

    private boolean rowShows(String text) {
        // Searches the sync page inside the container, not the container itself.
        return findRow(syncScreen().requireView(), text) != null;
    }

    private static View findRow(View root, String text) {
        RecyclerView list = find(root, RecyclerView.class);
        // A missing RecyclerView ends the loop at once and gives null.
        for (int i = 0; list != null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            // Each position is scrolled to and the list laid out so its holder is bound.
            layout(list);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && hasText(holder.itemView, text)) {
                return holder.itemView;
            }
        }
        return null;
    }

    private static void layout(View view) {
        // A fixed 720 by 1280 size; the idle afterwards runs anything posted during layout.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
        ShadowLooper.idleMainLooper();
    }

    private static boolean hasText(View view, String text) {
        // An exact match on the whole text, whether the view is visible or not.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first with the root tested first; the first match wins.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
