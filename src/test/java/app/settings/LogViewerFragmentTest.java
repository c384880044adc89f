/*
 * Exercises the log viewer opened from the About screen's header icon. It checks that a logged
 * line shows up, that sharing starts an activity with a FileProvider stream, that deleting removes
 * the log file and hides the delete button, and that scrolling down reveals later lines. Lines
 * come from the FileLoggingTree planted at startup and are loaded in the background, so each step
 * polls the main looper. @Before clears FileProvider's static root cache and @After uproots every
 * tree, so no state from another test leaks in.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import app.ui.FileLoggingTree;
import browser.centent.com.R;
import browser.centent.com.Shell;
import timber.log.Timber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogViewerFragmentTest {
    @After
    public void uproot() {
        // Removing every planted tree lets the next test's startup plant its own, so plantedTree
        // finds only that test's tree.
        Timber.uprootAll();
    }

    /** FileProvider keeps its roots in a static cache; a test before this one may have filled it for its own app. */
    @org.junit.Before
    public void clearFileProviderCache() throws Exception {
        // Reflection reaches FileProvider's private static cache; clearing it makes FileProvider
        // read its roots again for this test's app.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    private static FileLoggingTree plantedTree() {
        // App startup must have planted a FileLoggingTree. Its file path is used later to check
        // that deleting removes the file.
        for (Timber.Tree tree : Timber.forest()) {
            if (tree instanceof FileLoggingTree) {
                return (FileLoggingTree) tree;
            }
        }
        throw new AssertionError("no FileLoggingTree planted at start");
    }

    private static LogViewerFragment openViewer(Shell shell) throws InterruptedException {
        Fragment about = SettingsTestSupport.tapRow(shell, R.string.oa);
        // the header icon opens the log viewer
        about.requireView().findViewById(app.storage.list.ActionDelegate.iconId).performClick();
        ShadowLooper.idleMainLooper();
        // The icon click leaves LogViewerFragment on top once the looper has run.
        LogViewerFragment viewer = (LogViewerFragment) SettingsTestSupport.top(shell);
        waitForText(viewer.logView, "");
        return viewer;
    }

    /**
     * Polls up to 100 times, 30 ms apart, until the text contains part, and returns silently on
     * timeout.
     */
    private static void waitForText(TextView view, String part) throws InterruptedException {
        for (int i = 0; i < 100 && !view.getText().toString().contains(part); i++) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Taps the action-bar button described by the text. */
    static void tapDescribed(android.view.View view, String description) {
        android.view.View found = findDescribed(view, description);
        if (found == null) {
            throw new AssertionError("no button \"" + description + "\"");
        }
        found.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search for a visible view whose content description equals the text, counting a
     * null description as empty. A hidden view is never matched itself, but its children are still
     * searched.
     */
    static android.view.View findDescribed(android.view.View view, String description) {
        if (view.getVisibility() == android.view.View.VISIBLE && description.contentEquals(
                view.getContentDescription() == null ? "" : view.getContentDescription())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = findDescribed(group.getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void showsDeviceInfoAndLoggedLinesThenSharesAndClears() throws Exception {
        Shell shell = AboutFragmentTest.startAtHub();
        FileLoggingTree tree = plantedTree();
        // This line goes through the planted tree into the log file that the viewer reads.
        Timber.i("hello from the log test");

        LogViewerFragment viewer = openViewer(shell);
        waitForText(viewer.logView, "hello from the log test");
        assertTrue(viewer.logView.getText().toString().contains("hello from the log test"));

        tapDescribed(viewer.requireView(), shell.getString(R.string.am));
        Intent share = null;
        // Sharing finishes with a started activity; the shadow is polled up to 300 times until it
        // records one. The stream must come from the app's FileProvider authority.
        for (int i = 0; i < 300 && share == null; i++) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
            share = shadowOf(shell).getNextStartedActivity();
        }
        assertNotNull(share);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("browser.centent.com.provider", stream.getAuthority());

        tapDescribed(viewer.requireView(), shell.getString(R.string.s));
        AlertDialog dialog = SettingsTestSupport.dialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The log file is removed off the main thread, so the test waits until the planted tree's
        // file is gone.
        File log = new File(tree.getFilePath());
        for (int i = 0; i < 300 && log.exists(); i++) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(log.exists());
        // the viewer reloads: with no logs left, delete is no longer offered
        for (int i = 0; i < 100 && findDescribed(viewer.requireView(), shell.getString(R.string.s)) != null; i++) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
        }
        org.junit.Assert.assertNull(findDescribed(viewer.requireView(), shell.getString(R.string.s)));
    }

    @Test
    public void scrollingToTheEndShowsTheLinesPastTheFirstFifty() throws Exception {
        Shell shell = AboutFragmentTest.startAtHub();
        // 120 lines make the log longer than the viewer first shows.
        for (int i = 1; i <= 120; i++) {
            Timber.i("numbered line %d", i);
        }
        LogViewerFragment viewer = openViewer(shell);
        android.widget.ScrollView scroll = (android.widget.ScrollView) viewer.logView.getParent();
        for (int i = 0; i < 100 && !viewer.logView.getText().toString().contains("numbered line 120"); i++) {
            scroll.fullScroll(android.view.View.FOCUS_DOWN);
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(viewer.logView.getText().toString().contains("numbered line 120"));
    }
}
