/*
 * Checks list building blocks on their own: FolderListAdapter sending rows by item class to
 * registered binders and delegates, MenuAdapter's switch rows, SelectionManager's selection
 * arithmetic, and DecorAdapter's grouping of rows by day. Adapters are shown in a RecyclerView
 * inside a plain Activity and laid out at 1080 by 1920 so their children exist before the
 * assertions. The selection and grouping checks use no views.
 */
package lib.common.ui.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.browser.common.decor.DecorAdapter;
import app.browser.common.decor.DecorStyle;
import kit.support.ui.item.HeaderItem;
import lib.base.ui.selection.SelectionManager;
import lib.common.ui.item.ListItem;
import lib.common.ui.item.ListItemDelegate;
import lib.support.ui.list.MenuAdapter;
import lib.support.ui.list.SettingItem;
import support.kit.ui.item.HeaderItemBinder;

/** The list family: multi-type rows and taps, the settings menu's switch rows, selection and grouping rules. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FolderListAdapterTest {

    /**
     * Content and measure sizes are fixed at 1080 by 1920, so every row of these short lists is
     * bound at once, and getChildAt indices equal adapter positions.
     */
    private RecyclerView showList(RecyclerView.Adapter<?> adapter) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list, new FrameLayout.LayoutParams(1080, 1920));
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void rowsAreBoundByTheirDelegateAndTapsReachTheListener() {
        // The header sits at position 0 and the list item at 1, so the tap must report position 1.
        List<Object> items = new ArrayList<>(Arrays.asList(new HeaderItem("Sites"), new ListItem(7, "example.com")));
        FolderListAdapter adapter = new FolderListAdapter(items);
        List<String> taps = new ArrayList<>();
        ListItemDelegate<ListItem> rows = new ListItemDelegate<>();
        rows.setItemClickListener((view, position, item) -> taps.add(position + ":" + item.getName()));
        // Each item class needs a binder or delegate before the list is shown; a class without one
        // is refused.
        adapter.register(HeaderItem.class, new HeaderItemBinder());
        adapter.registerDelegate(ListItem.class, rows);
        RecyclerView list = showList(adapter);

        assertEquals("Sites", ((TextView) list.getChildAt(0)).getText().toString());
        TextView title = list.getChildAt(1).findViewById(ListItemDelegate.titleId);
        assertEquals("example.com", title.getText().toString());
        list.getChildAt(1).performClick();
        assertEquals(Arrays.asList("1:example.com"), taps);
    }

    @Test(expected = IllegalStateException.class)
    public void anUnregisteredRowClassIsRefused() {
        // A String item with nothing registered for its class must make getItemViewType throw
        // IllegalStateException.
        new FolderListAdapter(Arrays.asList("plain text")).getItemViewType(0);
    }

    @Test
    public void aSwitchRowIsFlippedBeforeTheListenerHearsOfIt() {
        SettingItem item = new SettingItem(1, "Desktop mode", "Wide pages", false);
        MenuAdapter adapter = new MenuAdapter(new ArrayList<>(Arrays.asList(item)));
        List<Boolean> seen = new ArrayList<>();
        // The listener reads isChecked at click time. Seeing true from an item created unchecked
        // proves the flip happens before the callback.
        adapter.setOnItemClickListener((view, position, clicked) -> seen.add(clicked.isChecked()));
        RecyclerView list = showList(adapter);
        list.getChildAt(0).performClick();
        assertEquals(Arrays.asList(true), seen);
        assertTrue(item.isChecked());
    }

    @Test
    public void selectingEverythingTwiceClearsAndDeletionOrderIsDescending() {
        SelectionManager selection = new SelectionManager();
        selection.setSelectMode(true);
        // selectRange(1, 4) selects 1, 2 and 3, so the end is exclusive. getSelectedIds(true)
        // returns them in descending order, the order for deleting by index without shifting the
        // ones still to delete.
        selection.selectRange(1, 4);
        assertArrayEquals(new int[]{3, 2, 1}, selection.getSelectedIds(true));
        // Moving the item at 3 to 0 shifts positions 0 to 2 up by one. Selected 1 and 2 become 2
        // and 3, and selected 3 becomes 0, giving 0, 2, 3 in ascending order.
        selection.moveSelection(3, 0);
        assertArrayEquals(new int[]{0, 2, 3}, selection.getSelectedIds(false));
        // The first call selects all of 0 to 3. The second, over a fully selected range, clears
        // it, leaving zero.
        selection.selectAllRange(0, 4);
        selection.selectAllRange(0, 4);
        assertEquals(0, selection.getSelectedCount());
        // Leaving select mode drops the selection, so the toggled 2 is no longer selected.
        selection.toggle(2);
        selection.setSelectMode(false);
        assertFalse(selection.isSelected(2));
    }

    @Test
    public void rowsOfOneDayFormOneGroup() {
        DecorAdapter decor = new DecorAdapter();
        decor.setStyle(new DecorStyle(Robolectric.buildActivity(Activity.class).get()));
        // Times are milliseconds. noon is the middle of day 20,000 from the epoch, and noon minus
        // one second falls on the same day while noon minus three days does not. The time -> time
        // mapper gives each value as its own time, so rows 0 and 1 form one group and row 2 starts
        // another.
        long day = 86_400_000L;
        long noon = 20_000 * day + day / 2;
        decor.setItems(Arrays.asList(noon, noon - 1000, noon - 3 * day), time -> time);
        assertTrue(decor.getInfo(0).isHeader());
        assertFalse(decor.getInfo(0).isLastInGroup());
        assertTrue(decor.getDecor(1).isLastInGroup());
        assertTrue(decor.getDecorAt(2).isHeader());
        // Removing row 1 leaves row 0 alone in its group, so it must now be the group's last row.
        decor.remove(1);
        assertTrue(decor.getInfo(0).isLastInGroup());
    }
}
