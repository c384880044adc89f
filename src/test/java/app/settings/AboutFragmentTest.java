/*
 * Checks the About screen reached from the settings hub: which rows it shows, what each opens, and
 * how the update row reports against a stub update server. The startAtHub and openAbout helpers
 * drive the shell the way a user would and are reused by the other settings tests. The update
 * tests start a server into a field that @After stops, point UpdateChecker at it, then poll the
 * main looper until the expected toast appears. A last test calls UpdateChecker.compare directly.
 */
package app.settings;

import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.browser.update.UpdateChecker;
import browser.centent.com.R;
import browser.centent.com.Shell;
import stubs.UpdateServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {
    private UpdateServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts Shell and opens the settings hub from the main screen's menu, as a user does. */
    static Shell startAtHub() {
        // Startup may already land on the settings hub; the menu is opened only when it does not,
        // so both starts end at the same assertion.
        Shell shell = SettingsTestSupport.startShell();
        if (!(SettingsTestSupport.top(shell) instanceof SettingsMenuFragment)) {
            browser.centent.com.ShellTestSupport.openSettings(shell);
        }
        assertTrue(SettingsTestSupport.top(shell) instanceof SettingsMenuFragment);
        return shell;
    }

    static Shell openAbout() {
        Shell shell = startAtHub();
        // tapRow returns the fragment on top after the tap, and that must be AboutFragment.
        Fragment about = SettingsTestSupport.tapRow(shell, R.string.oa);
        assertTrue(about instanceof AboutFragment);
        return shell;
    }

    @Test
    public void rowsOpenWhatTheyName() {
        Shell shell = openAbout();
        // paid rows stay hidden
        assertNull(SettingsTestSupport.findRow(SettingsTestSupport.top(shell).requireView(), shell.getString(R.string.ja)));

        SettingsTestSupport.tapRow(shell, R.string.g6);
        // The shadow records the started intent instead of launching it, so the share row shows up
        // as a chooser intent.
        Intent chooser = shadowOf(shell).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        assertTrue(SettingsTestSupport.tapRow(shell, R.string.lk) instanceof DetailFragment);
    }

    @Test
    public void updateRowTellsWhetherANewerVersionExists() throws Exception {
        Shell shell = openAbout();
        server = new UpdateServer(0, "5.4.1").start();
        // The stub reports 5.4.1 as the latest version, and the checker asks this shell's server
        // at the stub's base URL.
        UpdateChecker.setServer(shell, server.getBaseUrl());

        SettingsTestSupport.tapRow(shell, R.string.cz);
        String expected = shell.getString(R.string.update_available, "5.4.1");
        assertEquals(expected, waitForToast(expected));

        // A latest version of 5.3.0 must not count as newer than the app's own, so the same row
        // now reports that no update exists.
        server.setLatestVersion("5.3.0");
        SettingsTestSupport.tapRow(shell, R.string.cz);
        String latest = shell.getString(R.string.update_latest);
        assertEquals(latest, waitForToast(latest));
    }

    @Test
    public void unreachableUpdateServiceIsReported() throws Exception {
        Shell shell = openAbout();
        // The test relies on no update service answering at this address, so the check must end in
        // the failure toast.
        UpdateChecker.setServer(shell, "http://127.0.0.1:9/");
        SettingsTestSupport.tapRow(shell, R.string.cz);
        String failed = shell.getString(R.string.update_failed);
        assertEquals(failed, waitForToast(failed));
    }

    @Test
    public void versionsCompareNumberByNumber() {
        // Parts compare as numbers, not as text: 10 beats 9 in the second place, and a missing
        // part counts as 0, so 5.3 equals 5.3.0.
        assertTrue(UpdateChecker.compare("5.10.0", "5.9.9") > 0);
        assertTrue(UpdateChecker.compare("5.3", "5.3.0") == 0);
        assertTrue(UpdateChecker.compare("5.2.9", "5.3.0") < 0);
    }

    /**
     * Polls up to 100 times, 50 ms apart (about five seconds), idling the main looper each round
     * so a toast posted after a background check gets shown. On timeout it fails only when no
     * toast appeared at all, and otherwise returns the latest text, so the caller's assertEquals
     * reports what appeared instead.
     */
    static String waitForToast(String expected) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Toast toast = ShadowToast.getLatestToast();
            if (toast != null && expected.equals(ShadowToast.getTextOfLatestToast())) {
                return expected;
            }
            Thread.sleep(50);
        }
        assertNotNull("no toast", ShadowToast.getLatestToast());
        return ShadowToast.getTextOfLatestToast();
    }
}
