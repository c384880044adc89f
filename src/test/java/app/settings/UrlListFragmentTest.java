/*
 * Tests the list of sites that have their own settings. A stored site appears as a row, tapping it
 * opens SiteDetailFragment, and the row's long-press popup removes it from both the list and the
 * store. Adding a URL through the add action's dialog opens its detail page, and going back to a
 * list that is still empty shows the placeholder in place of the RecyclerView.
 */
package app.settings;

import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.browser.env.AppEnvironment;
import app.list.view.SiteDetailFragment;
import browser.centent.com.R;
import browser.centent.com.Shell;
import browser.centent.com.ShellTestSupport;
import lib.support.ui.util.FragmentUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UrlListFragmentTest {
    @Test
    public void listsSitesWithSettingsOpensAndDeletesThem() {
        AppEnvironment.init(org.robolectric.RuntimeEnvironment.getApplication());
        // Stored before the hub opens, so the list is built with this one row.
        AppEnvironment.getSiteStore().put("news.example", AppEnvironment.getSiteStore().edit("news.example"));
        Shell shell = AboutFragmentTest.startAtHub();
        FragmentUtils.open(SettingsTestSupport.top(shell), UrlListFragment.class);
        assertTrue(SettingsTestSupport.top(shell) instanceof UrlListFragment);

        Fragment detail = SettingsTestSupport.tapRow(shell, "news.example");
        assertTrue(detail instanceof SiteDetailFragment);
        ShellTestSupport.back(shell);

        // The long press opens the row's popup; entry 0 is expected to delete the site.
        SettingsTestSupport.findRow(SettingsTestSupport.top(shell).requireView(), "news.example").performLongClick();
        UserAgentFragmentTest.popupPick(0);
        assertNull(SettingsTestSupport.findRow(SettingsTestSupport.top(shell).requireView(), "news.example"));
        // The store itself must be empty, not only the list on screen.
        assertTrue(AppEnvironment.getSiteStore().getDomains().isEmpty());
    }

    @Test
    public void addingAUrlOpensItsDetailPageAndBackShowsTheEmptyList() {
        Shell shell = AboutFragmentTest.startAtHub();
        FragmentUtils.open(SettingsTestSupport.top(shell), UrlListFragment.class);
        // The add action is the view described by a7; the URL then goes into the dialog it opens.
        LogViewerFragmentTest.tapDescribed(SettingsTestSupport.top(shell).requireView(), shell.getString(R.string.a7));
        SettingsTestSupport.type("https://www.example.org/path");
        SettingsTestSupport.ok();
        assertTrue(SettingsTestSupport.top(shell) instanceof SiteDetailFragment);

        // back on the list, still empty: its view is made again and shows the empty view, not the list
        ShellTestSupport.back(shell);
        UrlListFragment list = (UrlListFragment) SettingsTestSupport.top(shell);
        assertEquals(View.GONE, list.recyclerView.getVisibility());
        // Placeholder and list share a parent, so the placeholder takes the list's place in the
        // same layout.
        assertSame(list.recyclerView.getParent(), list.placeholderView.getParent());
        assertEquals(View.VISIBLE, list.placeholderView.getVisibility());
    }
}
