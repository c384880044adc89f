/*
 * Drives several settings pages end to end under Robolectric. Each test starts a fresh Shell at
 * the settings list, taps rows by their string resources through SettingsTestSupport, and checks
 * what BrowserSettings holds afterwards. Toggle rows are checked by reading the flag before the
 * tap and expecting its negation after, so a test passes whatever the stored starting value is.
 * Dialogs, the slider and the text editor are answered as a user would, and the main looper is
 * idled after each step so transactions and dialogs have run before the next lookup.
 */
package app.settings;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.browser.env.AppEnvironment;
import app.settings2.BrowserSettings;
import app.sync.ui.SyncFragment;
import browser.centent.com.R;
import browser.centent.com.Shell;
import lib.support.ui.util.FragmentUtils;

import static app.settings.SettingsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The smaller settings pages, each reached from Shell as the program reaches it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SettingsPagesTest {
    /**
     * setUp recreates this for every test, so no screen state carries from one test to the next.
     */
    private Shell shell;
    /**
     * Read after startShell has initialised AppEnvironment; the asserts read through this same
     * object after each tap.
     */
    private BrowserSettings settings;

    @Before
    public void setUp() {
        shell = startShell();
        settings = AppEnvironment.getSettings();
    }

    @Test
    public void optionsPageSwitchesAndFlagPicker() {
        assertTrue(tapRow(shell, R.string.ob) instanceof SettingsFragment);
        boolean page = settings.getFeatureFlags().isPageOptionEnabled();
        tapRow(shell, R.string.nf);
        assertEquals(!page, settings.getFeatureFlags().isPageOptionEnabled());
        // The assert expects the option to be on after this tap, not merely changed.
        tapRow(shell, R.string.ok);
        assertTrue(settings.isGlobalOptionEnabled());
        // no flag chosen yet: the explanation comes first
        tapRow(shell, R.string.sm);
        // Accepts the explanation dialog; only after that does the flag picker come to the top.
        ok();
        assertTrue(top(shell) instanceof FlagSelectFragment);
        // The asserts trace the mask as pb adding bit 1, p9 adding bit 4 (1 | 4 = 5), then pb
        // again removing bit 1 to leave 4, so each row toggles only its own bit.
        tapRow(shell, R.string.pb);
        tapRow(shell, R.string.p9);
        assertEquals(1 | 4, settings.getFlagMask());
        tapRow(shell, R.string.pb);
        assertEquals(4, settings.getFlagMask());
        // Leaves the picker so the next tap on sm happens on the options page again, this time
        // with a flag chosen.
        browser.centent.com.ShellTestSupport.back(shell);
        // a chosen flag skips the explanation
        assertTrue(tapRow(shell, R.string.sm) instanceof FlagSelectFragment);
    }

    @Test
    public void locationPageSavesEachRowsOwnBit() {
        assertTrue(tapRow(shell, R.string.of) instanceof LocationFragment);
        // Each row is checked against its own getter, so a row that wrote another row's bit would
        // fail one of the three asserts.
        boolean popups = settings.getExtendedFlags().isFeatureOmicron();
        tapRow(shell, R.string.fc);
        assertEquals(!popups, settings.getExtendedFlags().isFeatureOmicron());
        boolean location = settings.getExtendedFlags().isFeatureC();
        tapRow(shell, R.string.fa);
        assertEquals(!location, settings.getExtendedFlags().isFeatureC());
        boolean background = settings.getExtendedFlags().isFeatureBetaTwo();
        tapRow(shell, R.string.mz);
        assertEquals(!background, settings.getExtendedFlags().isFeatureBetaTwo());
    }

    @Test
    public void privacyPageDimSliderAndSwitch() {
        tapRow(shell, R.string.od);
        assertTrue(tapRow(shell, R.string.a9) instanceof PrivacyFragment);
        tapRow(shell, R.string.ky);
        SeekBar bar = find(content(dialog()), SeekBar.class);
        // Setting progress from code does not call onStopTrackingTouch the way a real drag does,
        // so the listener is invoked by hand; the test expects the value to be saved by then, 100
        // here.
        bar.setProgress(100);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(100, settings.getNightFilterAlpha());
        // Closes the slider dialog before the switch row is tapped.
        dialog().dismiss();
        boolean on = settings.isSecureScreen();
        tapRow(shell, R.string.hl);
        assertEquals(!on, settings.isSecureScreen());
    }

    @Test
    public void permissionsPageTextSizeAndZoomSwitch() {
        // Leaves settings for the main screen, where the page menu item is.
        browser.centent.com.ShellTestSupport.back(shell);
        browser.MainScreenSupport.pickMenuItem(shell, 18, true);  // long press on "Page menu": the page settings
        assertTrue(top(shell) instanceof PermissionsFragment);
        tapRow(shell, R.string.n9);
        // Picks entry 3 of the dialog's list; the summary check below uses the same index into
        // array g, so the saved level and the shown text come from one position.
        pick(3);
        assertEquals(3, settings.getZoomLevel());
        // rowText joins every visible text of the row, so contains matches the chosen entry
        // whether it appears as title or as summary.
        assertTrue(rowText(shell, shell.getString(R.string.n9)).contains(shell.getResources().getStringArray(R.array.g)[3]));
        boolean zoom = settings.getPageFlags().isOptionH();
        tapRow(shell, R.string.ol);
        assertEquals(!zoom, settings.getPageFlags().isOptionH());
    }

    @Test
    public void textEditReturnsTrimmedText() {
        // A one-element array, so the lambda can store the bundle it receives.
        Bundle[] result = new Bundle[1];
        // Registered on the activity's fragment manager before the editor opens, under the key the
        // editor's result is expected to use.
        shell.getSupportFragmentManager().setFragmentResultListener("edit_text_result", shell, (key, bundle) -> result[0] = bundle);
        FragmentUtils.launch(top(shell), TextEditFragment.class, TextEditFragment.buildArguments("Logo text", "old", "hint"));
        Fragment editor = top(shell);
        assertTrue(editor instanceof TextEditFragment);
        EditText edit = find(editor.requireView(), EditText.class);
        assertEquals("old", edit.getText().toString());
        // The spaces around the words are expected to be removed before the result is sent, while
        // the inner space stays.
        edit.setText("  new text ");
        tapText(editor.requireView(), shell.getString(R.string.ai));
        assertEquals("new text", result[0].getString("text"));
        // The editor is expected to close itself once it has delivered the result.
        assertNotEquals(editor, top(shell));
    }

    @Test
    public void accountAndSyncTabsSwitch() {
        tapRow(shell, R.string.od);
        Fragment container = tapRow(shell, R.string.pn);
        assertTrue(container instanceof SwitchContainerFragment);
        // AccountFragment is the tab shown first; the child is looked up in the container's own
        // fragment manager by SwitchContainerFragment.containerId.
        assertTrue(container.getChildFragmentManager().findFragmentById(SwitchContainerFragment.containerId) instanceof AccountFragment);
        tapText(container.requireView(), shell.getString(R.string.q2));
        // The asserts tie settings.getPort() to the tab shown: 1 after q2, 0 after oc.
        assertEquals(1, settings.getPort());
        assertTrue(container.getChildFragmentManager().findFragmentById(SwitchContainerFragment.containerId) instanceof SyncFragment);
        tapText(container.requireView(), shell.getString(R.string.oc));
        assertEquals(0, settings.getPort());
    }
}
