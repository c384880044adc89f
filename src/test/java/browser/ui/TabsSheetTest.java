/*
 * Exercises the tabs sheet opened from slot 3 against the Shell's TabsModel. It covers adding,
 * selecting and closing tabs through the sheet's rows, keeping the list across activity
 * recreation, the long-press popup, the list height following the item count, and moving tabs in
 * the model. Rows are HomeTabBar views reached through RecyclerView view holders, so the decor
 * view is laid out again after changes that add or rebind rows.
 */
package browser.ui;

import static browser.MainScreenSupport.layout;
import static browser.MainScreenSupport.page;
import static browser.MainScreenSupport.pickPopup;
import static browser.MainScreenSupport.pressSlot;
import static browser.MainScreenSupport.start;
import static browser.MainScreenSupport.startTurnable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.ui.home.HomeTabBar;
import app.ui.home.TabsModel;
import browser.centent.com.R;
import browser.centent.com.Shell;
import browser.centent.com.ShellTestSupport;
import browser.ui.sheets.TabsFragment;

/**
 * The tabs sheet: lists the open tabs, tap selects, the close view closes, add opens a tab, long-press actions.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsSheetTest {

    /**
     * Layout is needed before rows are fetched, because view holders are only found for children
     * that have been laid out.
     */
    private static TabsFragment openSheet(Shell shell) {
        TabsFragment sheet = (TabsFragment) pressSlot(shell, 3);
        layout(shell.getWindow().getDecorView());
        return sheet;
    }

    /**
     * Throws NullPointerException when no holder is bound at pos, for example before layout.
     */
    private static HomeTabBar row(TabsFragment sheet, int pos) {
        RecyclerView.ViewHolder holder = sheet.recyclerView.findViewHolderForAdapterPosition(pos);
        return (HomeTabBar) holder.itemView;
    }

    @Test
    public void addSelectAndCloseTabs() {
        Shell shell = start();
        TabsModel tabs = shell.getTabsModel();
        TabsFragment sheet = openSheet(shell);
        // The a_ view adds a tab and selects it: the single starting tab becomes two, and the
        // current index moves to 1.
        sheet.requireView().findViewById(R.id.a_).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, tabs.size());
        assertEquals(1, tabs.getCurrentIndex());
        tabs.getTabs().get(0).setTitle("First page");
        // The changed call is what notifies the sheet after setTitle. The following layout rebinds
        // row 0 with the new title.
        tabs.changed(tabs.getTabs().get(0));
        layout(shell.getWindow().getDecorView());
        assertEquals("First page", ((TextView) row(sheet, 0).getTextView()).getText().toString());

        row(sheet, 0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, tabs.getCurrentIndex());
        assertTrue(tabs.getTabs().get(0).isActive());

        // Closing row 1 while tab 0 is current leaves one tab, and the WebView that page returns
        // must be that tab's page.
        row(sheet, 1).getCloseView().performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, tabs.size());
        assertEquals(page(shell), tabs.getPage(tabs.getCurrent()));
    }

    @Test
    public void sheetOpenWhenTheScreenTurnsListsAndAddsTabs() {
        ActivityController<Shell> controller = startTurnable();
        // The second tab is added before the sheet opens, so after recreation both rows must be
        // rebuilt from the model.
        controller.get().getTabsModel().onAddClick();
        openSheet(controller.get());
        controller.recreate();
        Shell shell = controller.get();
        TabsFragment sheet = (TabsFragment) ShellTestSupport.top(shell);
        layout(shell.getWindow().getDecorView());
        assertEquals(2, sheet.recyclerView.getChildCount()); // both rows shown
        sheet.requireView().findViewById(R.id.a_).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, shell.getTabsModel().size());
        // The model and the adapter both count 3, which shows the recreated sheet still receives
        // the model's updates.
        assertEquals(3, sheet.adapter.getItemCount());
    }

    @Test
    public void longPressClosesOtherTabs() {
        Shell shell = start();
        TabsModel tabs = shell.getTabsModel();
        tabs.onAddClick();
        tabs.onAddClick();
        TabsFragment sheet = openSheet(shell);
        // With three tabs, a long press on the middle row and the popup entry j must leave a
        // single tab.
        row(sheet, 1).performLongClick();
        pickPopup(shell.getString(R.string.j));
        assertEquals(1, tabs.size());
    }

    @Test
    public void newItemsForTheOpenSheetResizeItsList() {
        Shell shell = start();
        TabsModel tabs = shell.getTabsModel();
        tabs.onAddClick();
        tabs.onAddClick();
        TabsFragment sheet = openSheet(shell);
        // The list height is set from its row count. If three rows give a height h, one row must
        // give h / 3; for example, 600 becomes 200. The one-second idle lets delayed resize work
        // run.
        int threeRows = sheet.recyclerView.getLayoutParams().height;
        sheet.setItems(new ArrayList<>(tabs.getTabs().subList(0, 1)), 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(threeRows / 3, sheet.recyclerView.getLayoutParams().height);
    }

    @Test
    public void moveSwapsTabsAndKeepsCurrent() {
        Shell shell = start();
        TabsModel tabs = shell.getTabsModel();
        tabs.onAddClick();
        int firstId = tabs.getTabs().get(0).getId();
        // onMoveTab returns true for the move, the tab that was at index 0 must now be at index 1,
        // and the current index must still be 0.
        assertTrue(tabs.onMoveTab(0, 1));
        assertEquals(firstId, tabs.getTabs().get(1).getId());
        assertEquals(0, tabs.getCurrentIndex());
    }
}
