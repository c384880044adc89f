/*
 * Tests the menu sheet opened from the main screen: which stored ids it shows, checked states
 * taken from settings and repositories, paging by tens, and what single items do. openMenu returns
 * the sheet, and pickMenuItem runs one item and returns the screen on top. The sheet's items,
 * indicator, recyclerView and buttons are read directly. item and listIn are lookup helpers that
 * return null when nothing matches.
 */
package browser.menu;

import browser.centent.com.R;
import static browser.MainScreenSupport.browser;
import static browser.MainScreenSupport.openMenu;
import static browser.MainScreenSupport.pickMenuItem;
import static browser.MainScreenSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.browser.env.AppEnvironment;
import app.main.browser.menuitems.MenuItem;
import app.settings.SettingsMenuFragment;
import browser.centent.com.Shell;
import browser.centent.com.ShellTestSupport;

/**
 * The menu sheet: the items the menu editor keeps, their checked states, paging, and what each item runs.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuSheetTest {

    /**
     * Linear search of the sheet's items by id; null if no item has it.
     */
    private static MenuItem item(MenuSheetFragment sheet, int id) {
        for (MenuItem item : sheet.items) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void showsStoredItemsInPagesWithCheckedStates() {
        Shell shell = start();
        // Seven ids stored in this order. 28 is not among them, so its lookup below returns null.
        AppEnvironment.getSettings().setFilterList(new int[]{16, 9, 10, 2, 3, 6, 7});
        AppEnvironment.getSettings().setFullscreen(true);
        MenuSheetFragment sheet = openMenu(shell);
        // items includes padding, so its size is always checked in whole pages of ten.
        assertEquals(10, sheet.items.size()); // 7 items padded to a page of 2 x 5
        // 16 is checked because fullscreen was just set true; 2 is unchecked.
        assertTrue(item(sheet, 16).isChecked());
        assertFalse(item(sheet, 2).isChecked());
        assertNull(item(sheet, 28));
    }

    @Test
    public void fullScreenItemFlipsSetting() {
        Shell shell = start();
        // Running item 16 turns fullscreen on, and a reopened sheet shows it checked.
        pickMenuItem(shell, 16, false);
        assertTrue(AppEnvironment.getSettings().isFullscreen());
        assertTrue(item(openMenu(shell), 16).isChecked());
    }

    @Test
    public void settingsItemOpensSettingsHub() {
        Shell shell = start();
        assertTrue(pickMenuItem(shell, 10, false) instanceof SettingsMenuFragment);
        ShellTestSupport.back(shell);
        // The browser fragment still has its view after back, so it was kept while the hub was
        // shown.
        assertNotNull(browser(shell).getView());
    }

    @Test
    public void bookmarkItemSavesPageAndStarRemovesIt() throws InterruptedException {
        Shell shell = start();
        browser(shell).load("https://recipes.test/");
        pickMenuItem(shell, 7, false);
        androidx.fragment.app.DialogFragment dialog =
                (androidx.fragment.app.DialogFragment) shell.getSupportFragmentManager().findFragmentByTag("bookmark");
        // Runs 400 ms of main-looper time before the dialog's first child fragment is read and its
        // R.id.ed button clicked.
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        dialog.getChildFragmentManager().getFragments().get(0).requireView().findViewById(R.id.ed).performClick();
        // Up to 100 rounds of 30 ms, about 3 seconds, idling the looper each time.
        for (int i = 0; i < 100 && AppEnvironment.getBookmarkRepository().find("https://recipes.test/") == null; i++) {
            Thread.sleep(30);  // the save runs on a worker thread
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(AppEnvironment.getBookmarkRepository().find("https://recipes.test/"));
        assertTrue(item(openMenu(shell), 7).isChecked());
        MenuSheetFragment sheet = (MenuSheetFragment) shell.getSupportFragmentManager().findFragmentByTag("menu");
        // With the page bookmarked, the sheet's shortcut button removes the bookmark again.
        sheet.shortcutButton.performClick();
        ShadowLooper.idleMainLooper();
        assertNull(AppEnvironment.getBookmarkRepository().find("https://recipes.test/"));
    }

    @Test
    public void copyItemCopiesAddress() {
        Shell shell = start();
        browser(shell).load("https://copy.test/");
        pickMenuItem(shell, 3, false);
        ClipboardManager clipboard = (ClipboardManager) shell.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://copy.test/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void nextPageItemPagesWithoutClosing() {
        Shell shell = start();
        MenuSheetFragment sheet = openMenu(shell);
        // The default items fill four pages of ten.
        assertEquals(4, sheet.items.size() / 10);
        // Position 9, the last cell of the first page, turns to page 1, and the grid must then
        // show position 10 first. The sheet must stay open until its close button is pressed.
        browser.MainScreenSupport.clickItem(sheet, 9, false);
        assertEquals(1, sheet.indicator.getCurrentIndex());
        assertEquals(10, ((androidx.recyclerview.widget.GridLayoutManager) sheet.recyclerView.getLayoutManager())
                .findFirstVisibleItemPosition());  // the second page starts at the sheet's edge
        assertTrue(sheet.isAdded());
        sheet.closeButton.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(sheet.isAdded());
    }

    /**
     * Depth-first search for the first ListView, the root included; null when there is none.
     */
    private static android.widget.ListView listIn(android.view.View view) {
        if (view instanceof android.widget.ListView) {
            return (android.widget.ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.ListView found = listIn(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void orientationItemSetsOrientation() {
        Shell shell = start();
        pickMenuItem(shell, 30, false);
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        android.widget.ListView list = listIn(dialog.getWindow().getDecorView());
        // Row 2 stores format mode 3 and requests portrait.
        list.performItemClick(null, 2, list.getItemIdAtPosition(2));
        ShadowLooper.idleMainLooper();
        assertEquals(3, AppEnvironment.getSettings().getFormatMode());
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, shell.getRequestedOrientation());
    }

    @Test
    public void adBlockItemFlipsAndLongPressOpensItsScreen() {
        Shell shell = start();
        pickMenuItem(shell, 28, false);
        assertTrue(AppEnvironment.getSettings().getExtendedFlags().isAdBlockEnabled());
        // With true as the last argument, item 28 opens AdblockSettingsFragment.
        assertTrue(pickMenuItem(shell, 28, true) instanceof app.filters.AdblockSettingsFragment);
    }
}
