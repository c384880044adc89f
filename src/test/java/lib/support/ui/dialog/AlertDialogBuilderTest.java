package lib.support.ui.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import base.kit.ui.cache.CacheStore;
import lib.common.model.text.Crypto;

/**
 * Rules the screens rely on: what a dialog button reports, list ids, the screen-state cache's expiry and URL input.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogBuilderTest {

    private Context activity() {
        return Robolectric.buildActivity(android.app.Activity.class).setup().get();
    }

    @Test
    public void positiveButtonReportsTheTypedTextAndTheCheckBox() {
        AlertDialogBuilder.Result[] got = new AlertDialogBuilder.Result[1];
        AlertDialogBuilder.create(activity()).setTitle("Name")
                .addInput("old", "hint", InputType.TYPE_CLASS_TEXT)
                .addCheckbox("Also rename", false)
                .setPositiveButton(android.R.string.ok, (v, r) -> got[0] = r)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = findFirst(dialog.getWindow().getDecorView(), EditText.class);
        field.setText("new name");
        findFirst(dialog.getWindow().getDecorView(), android.widget.CheckBox.class).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new String[]{"new name"}, got[0].values);
        assertTrue(((AlertDialogBuilder.Choice) got[0]).checked);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void listClicksReportTheItemIdAndMultiChoiceTheCheckedRows() {
        long[] id = {-1};
        AlertDialogBuilder.with(activity())
                .setItems(Arrays.asList(new AlertDialogBuilder.MenuItem(7, "Copy"),
                        new AlertDialogBuilder.MenuItem(9, "Delete")), (p, v, pos, itemId) -> id[0] = itemId)
                .show();
        ListView list = findFirst(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class);
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        assertEquals(9, id[0]);

        int[][] checked = new int[1][];
        AlertDialogBuilder.with(activity()).multiChoiceItems(new String[]{"a", "b", "c"}, new int[]{2})
                .positiveButton(android.R.string.ok, (v, r) -> checked[0] = r.checked).show();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        findFirst(dialog.getWindow().getDecorView(), ListView.class).setItemChecked(0, true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertArrayEquals(new int[]{0, 2}, checked[0]);
    }

    @Test
    public void cachedScreenStateExpiresAfterItsTimeToLive() {
        CacheStore.edit().key("T").ttl(180).putString("query", "abc").commit();
        assertEquals("abc", CacheStore.getInstance().get("T").getString("query"));
        org.robolectric.shadows.ShadowSystemClock.advanceBy(181, TimeUnit.SECONDS);
        assertNull(CacheStore.getInstance().get("T"));
    }

    @Test
    public void typedTextBecomesAUrlOrASearch() {
        assertEquals("http://example.com/a", Crypto.toUrl(" example.com/a ", "https://s.test/?q=%s"));
        assertEquals("https://s.test/?q=two%20words", Crypto.toUrl("two words", "https://s.test/?q=%s"));
        assertEquals("example.com", Crypto.getHost("https://Example.com/x"));
    }

    private static <V> V findFirst(android.view.View root, Class<V> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                V found = findFirst(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
