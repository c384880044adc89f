/*
 * Tests the menu editor, reached as menu item 35 from the main screen. A tap on an entry moves it
 * between the shown and hidden lists, and after back the stored lists and the menu sheet must
 * agree. Reset asks for confirmation and then restores the default list.
 */
package browser.menu;

import static browser.MainScreenSupport.findByText;
import static browser.MainScreenSupport.layout;
import static browser.MainScreenSupport.openMenu;
import static browser.MainScreenSupport.pickMenuItem;
import static browser.MainScreenSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import app.browser.env.AppEnvironment;
import browser.centent.com.R;
import browser.centent.com.Shell;
import browser.centent.com.ShellTestSupport;

/**
 * The menu editor: a tap moves an item between shown and hidden; what it saves is what the sheet shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuEditTest {

    @Test
    public void tapHidesItemAndSheetFollows() {
        Shell shell = start();
        MenuEditFragment editor = (MenuEditFragment) pickMenuItem(shell, 35, false);
        // Lays out the window so the editor's RecyclerView binds the view holders that are
        // clicked.
        layout(shell.getWindow().getDecorView());
        // the first entry after the "shown" header is menu item 1
        editor.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // The stored lists are checked only after back has left the editor.
        ShellTestSupport.back(shell);
        int[] shown = AppEnvironment.getSettings().getHiddenMenus();
        // After the tap, id 1 is missing from getHiddenMenus and present in getGestureCodes, and
        // the sheet no longer lists it. The array is printed in the failure message.
        assertFalse(Arrays.toString(shown), contains(shown, 1));
        assertTrue(contains(AppEnvironment.getSettings().getGestureCodes(), 1));
        MenuSheetFragment sheet = openMenu(shell);
        for (app.main.browser.menuitems.MenuItem item : sheet.items) {
            assertFalse(item.getId() == 1);
        }
    }

    @Test
    public void resetRestoresDefaults() {
        Shell shell = start();
        // A custom three-id list gives the reset something to undo.
        AppEnvironment.getSettings().setFilterList(new int[]{10, 2, 35});
        MenuEditFragment editor = (MenuEditFragment) pickMenuItem(shell, 35, false);
        // The reset button is found by its R.string.ah text in the editor's window, and the dialog
        // it opens is confirmed.
        findByText(editor.requireView().getRootView(), shell.getString(R.string.ah)).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShellTestSupport.back(shell);
        // After reset, getHiddenMenus holds 33 ids.
        assertEquals(33, AppEnvironment.getSettings().getHiddenMenus().length);
    }

    /**
     * Linear search; returns false for an empty array.
     */
    private static boolean contains(int[] ids, int id) {
        for (int i : ids) {
            if (i == id) {
                return true;
            }
        }
        return false;
    }
}
