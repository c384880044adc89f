/*
 * Tests the user agent page reached from the settings hub. The editor saves a named agent into the
 * user agent store, tapping its row makes it the selected agent, and the long-press popup deletes
 * it and sets the selection back to UserAgentUtils.DEFAULT_ID. popupPick is shared with other
 * tests that answer a row's long-press menu. Saving and deleting are followed by waitIdle, since
 * their results reach the screen later than a single idle of the main looper.
 */
package app.settings;


import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.browser.data.search.engine.SearchEngine;
import app.browser.env.AppEnvironment;
import browser.centent.com.R;
import browser.centent.com.Shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserAgentFragmentTest {
    /** Taps entry i of the popup menu the last long press opened. */
    static void popupPick(int index) {
        ShadowLooper.idleMainLooper();
        // The popup is the latest PopupWindow Robolectric recorded for the application; the assert
        // fails when none is showing.
        android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("no popup menu", popup != null && popup.isShowing());
        android.widget.ListView list = SettingsTestSupport.find(popup.getContentView(), android.widget.ListView.class);
        // Clicks by position with no view, as pick does for dialogs.
        list.performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    private static void waitIdle() throws InterruptedException {
        // Twenty rounds of a 20 ms sleep and an idle, about 400 ms in all, let work that finishes
        // off the main thread post its result before the asserts.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private static UaSettingsEditFragment openEditor(Shell shell) {
        // The add action is the view described by a7; the editor must then be on top.
        LogViewerFragmentTest.tapDescribed(SettingsTestSupport.top(shell).requireView(), shell.getString(R.string.a7));
        Fragment editor = SettingsTestSupport.top(shell);
        assertTrue(editor instanceof UaSettingsEditFragment);
        return (UaSettingsEditFragment) editor;
    }

    @Test
    public void addSelectEditAndDeleteAUserAgent() throws Exception {
        Shell shell = AboutFragmentTest.startAtHub();
        SettingsTestSupport.tapRow(shell, R.string.od);
        assertTrue(SettingsTestSupport.tapRow(shell, R.string.b8) instanceof UserAgentFragment);

        UaSettingsEditFragment editor = openEditor(shell);
        editor.nameInput.setText("My agent");
        // The newline is expected to be stored as a space: "Agent/1.0\n(test)" becomes "Agent/1.0
        // (test)".
        editor.valueInput.setText("Agent/1.0\n(test)");
        SettingsTestSupport.tapText(editor.requireView(), shell.getString(R.string.ai));
        waitIdle();
        assertTrue(SettingsTestSupport.top(shell) instanceof UserAgentFragment);
        // listByType(1) is where the saved agent is expected, exactly once.
        List<SearchEngine> stored = AppEnvironment.getUserAgents().listByType(1);
        assertEquals(1, stored.size());
        assertEquals("Agent/1.0 (test)", stored.get(0).getValue());

        SettingsTestSupport.tapRow(shell, "My agent");
        // The id comes from the list read before the tap, so it names the same stored agent.
        int id = stored.get(0).getId();
        assertEquals(id, AppEnvironment.getSettings().getUserAgentId());

        SettingsTestSupport.findRow(SettingsTestSupport.top(shell).requireView(), "My agent").performLongClick();
        popupPick(1);  // Delete
        waitIdle();
        assertTrue(AppEnvironment.getUserAgents().listByType(1).isEmpty());
        assertNull(SettingsTestSupport.findRow(SettingsTestSupport.top(shell).requireView(), "My agent"));
        // Deleting the selected agent puts the selection back to DEFAULT_ID.
        assertEquals(app.browser.base.util.UserAgentUtils.DEFAULT_ID, AppEnvironment.getSettings().getUserAgentId());
    }

    @Test
    public void emptyNameOrValueIsRefused() throws Exception {
        Shell shell = AboutFragmentTest.startAtHub();
        SettingsTestSupport.tapRow(shell, R.string.od);
        SettingsTestSupport.tapRow(shell, R.string.b8);
        UaSettingsEditFragment editor = openEditor(shell);
        // Both fields empty: the save is refused with toast sa.
        SettingsTestSupport.tapText(editor.requireView(), shell.getString(R.string.ai));
        assertEquals(shell.getString(R.string.sa), ShadowToast.getTextOfLatestToast());
        editor.nameInput.setText("Named");
        // A value of only spaces and a newline is treated as empty and gives toast u6 instead.
        editor.valueInput.setText("  \n ");
        SettingsTestSupport.tapText(editor.requireView(), shell.getString(R.string.ai));
        assertEquals(shell.getString(R.string.u6), ShadowToast.getTextOfLatestToast());
        waitIdle();
        // Neither refused save may leave anything in the store.
        assertTrue(AppEnvironment.getUserAgents().listByType(1).isEmpty());
    }
}
