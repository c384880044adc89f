/*
 * Tests the site settings screens reached from Shell: the settings hub, the per-setting list
 * pages, the per-site detail page and the location switch. They are checked against
 * AppEnvironment's site store and global settings. Each test opens SettingsFragment from the top
 * screen and moves by tapping RecyclerView rows whose text equals a string resource. It fills in
 * the latest AlertDialog through input, positive, neutral or a list choice, then reads the store
 * back. The io scheduler is run on the calling thread, and the main looper is idled after every
 * tap. Together these let each assertion see the finished write.
 */
package app.list.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

import app.browser.data.site.SiteEditor;
import app.browser.data.site.SiteRecord;
import app.browser.data.site.store.SiteStore;
import app.browser.env.AppEnvironment;
import app.settings2.BrowserSettings;
import app.settings2.FeatureFlags;
import browser.centent.com.R;
import browser.centent.com.Shell;
import browser.centent.com.ShellTestSupport;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import lib.support.ui.util.FragmentUtils;

/**
 * Site settings as a user reaches them from Shell: the hub, the list pages, the per-site detail page
 * and the location permission switch, all on the one site store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SiteSettingsTest {
    private Shell shell;

    @Before
    public void setUp() {
        // With io work run on the calling thread, store writes started by dialogs have finished
        // when the click returns.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // The environment and its agreement state must exist before Shell is built, because the
        // activity reads them during setup.
        AppEnvironment.init(RuntimeEnvironment.getApplication()).setAgreementState(1);
        shell = Robolectric.buildActivity(Shell.class).setup().get();
        // Settles work posted during activity setup before any test starts tapping.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        // Removes the io override so it does not leak into other test classes.
        RxJavaPlugins.reset();
    }

    // ---- jobs ----

    @Test
    public void hubShowsGlobalValuesAndOpensEveryPage() {
        BrowserSettings settings = AppEnvironment.getSettings();
        FeatureFlags flags = settings.getExtendedFlags();
        flags.setBlockListEnabled(true);
        // The flags are written back through setExtendedFlags before the hub is opened, so the hub
        // shows the changed value when it builds its rows.
        settings.setExtendedFlags(flags);
        openHub();
        assertTrue(rowText(s(R.string.j7)).contains(s(R.string.bu)));

        // Each pair links a hub row's label resource to the fragment class that tapping it must
        // show.
        Object[][] pages = {
                {R.string.ig, SiteSettingsFragment.class}, {R.string.b8, ListSelectionFragment.class},
                {R.string.d7, SitePermissionFragment.class}, {R.string.jp, PermissionSwitchFragment.class},
                {R.string.cl, ChoiceListFragment.class}, {R.string.kj, TriStateFragment.class},
                {R.string.j7, BlockListFragment.class}, {R.string.dm, PrivacySettingsFragment.class},
                {R.string.mm, GlobalPermissionFragment.class}, {R.string.ld, MarkerListFragment.class},
                {R.string.site_camera, FlagListFragment.class}, {R.string.m_, SwitchListFragment.class},
                {R.string.bm, app.settings.UrlListFragment.class}};
        for (Object[] page : pages) {
            Fragment opened = tapRow(s((Integer) page[0]));
            assertEquals(page[1], opened.getClass());
            // Going back must land on the hub again, so the next row is tapped from the same list.
            ShellTestSupport.back(shell);
            assertTrue(top() instanceof SettingsFragment);
        }
    }

    @Test
    public void imagesPageKeepsSwitchAndSites() {
        openHub();
        // The first tap opens the page. The second tap on the same label, now on that page, flips
        // the global flag.
        tapRow(s(R.string.j7));
        boolean before = AppEnvironment.getSettings().getExtendedFlags().isBlockListEnabled();
        tapRow(s(R.string.j7));
        assertEquals(!before, AppEnvironment.getSettings().getExtendedFlags().isBlockListEnabled());

        addSite("  WWW.Example.com ", false);
        SiteRecord record = store().getRecord("www.example.com");
        assertNotNull(record);
        // isImagesEnabled returns the stored value and falls back to its argument only when
        // nothing is stored. Passing !before and getting before shows the new site stored the
        // opposite of the current switch: if the switch went from off to on, the site stores off.
        assertEquals(before, record.isImagesEnabled(!before));
        assertNotNull(findRow("www.example.com"));

        tapRow("www.example.com");
        // The dialog position is chosen so the site's stored value flips to !before.
        chooseInDialog(before ? 1 : 0); // the other value
        assertEquals(!before, store().getRecord("www.example.com").isImagesEnabled(before));

        tapRow("www.example.com");
        // The neutral button removes the site's value. With no other value left, the whole record
        // goes, and so does the row.
        neutral();
        assertNull(store().getRecord("www.example.com"));
        assertNull(findRow("www.example.com"));
    }

    @Test
    public void listPagesStoreTheirOwnValue() {
        openHub();
        tapRow(s(R.string.kj));
        // Each page below adds the same host and writes its own field onto that one record. The
        // final checks therefore show that every page stored something and none wiped another.
        addSite("a.example.com", false);
        ShellTestSupport.back(shell);
        tapRow(s(R.string.ld));
        addSite("a.example.com", false);
        ShellTestSupport.back(shell);
        tapRow(s(R.string.d7));
        addSite("a.example.com", false);
        ShellTestSupport.back(shell);
        tapRow(s(R.string.cl));
        addSite("a.example.com", false);
        ShellTestSupport.back(shell);
        tapRow(s(R.string.m_));
        addSite("a.example.com", false);
        ShellTestSupport.back(shell);
        tapRow(s(R.string.site_camera));
        addSite("a.example.com", false);
        ShellTestSupport.back(shell);
        tapRow(s(R.string.ig));
        addSite("a.example.com", false);

        SiteRecord r = store().getRecord("a.example.com");
        assertTrue(r.getThirdPartyCookieMode() != 0);
        assertTrue(r.getCookieMode() != 0);
        assertTrue(r.getPopupMode() != 0);
        assertTrue(r.getAdsMode() != 0);
        assertTrue(r.hasAutoplaySetting());
        assertTrue(r.hasLocationSetting());
        // The same answer for both fallbacks proves a camera value is actually stored, not
        // defaulted.
        assertTrue(r.isCameraAllowed(true) == r.isCameraAllowed(false));
    }

    @Test
    public void detailPageShowsAndSavesEveryFieldAndReportsTheChange() {
        // A record stored up front lets the detail page open on existing values.
        SiteEditor seed = store().edit("shop.example.com");
        seed.setEnabled(true);
        seed.setImagesEnabled(false);
        store().put("shop.example.com", seed);

        openHub();
        Fragment hub = top();
        AtomicReference<Bundle> result = new AtomicReference<>();
        // The listener is registered on the hub's parent manager before the detail page opens, so
        // a result sent when the page closes is caught.
        hub.getParentFragmentManager().setFragmentResultListener("result", hub, (k, b) -> result.set(b));
        FragmentUtils.openWithArgs(hub, SiteDetailFragment.class, SiteDetailFragment.createArgs("shop.example.com"));
        ShadowLooper.idleMainLooper();
        assertTrue(top() instanceof SiteDetailFragment);
        assertTrue(rowText(s(R.string.j7)).contains(s(R.string.ce)));

        int[] rows = {R.string.site_microphone, R.string.ig, R.string.site_camera, R.string.site_sensors, R.string.j7, R.string.m_};
        for (int row : rows) {
            tapRow(s(row));
            // Position 1 is chosen in each of these rows' dialogs. The checks after back expect
            // every one of these values to read true even with a false fallback.
            chooseInDialog(1);
        }
        int[] modeRows = {R.string.kj, R.string.cl, R.string.d7, R.string.ld};
        for (int row : modeRows) {
            tapRow(s(row));
            // Position 3 in each mode dialog is expected to store mode 3.
            chooseInDialog(3);
        }
        tapRow(s(R.string.b8));
        // On this page, position 1 is expected to store built-in entry 0. The user agent page
        // below maps position 1 to entry 1.
        chooseInDialog(1);
        // The changed result is asserted only after back, once the detail page has closed.
        ShellTestSupport.back(shell);

        SiteRecord r = store().getRecord("shop.example.com");
        assertTrue(r.isMicrophoneAllowed(false) && r.isLocationEnabled(false) && r.isCameraAllowed(false));
        assertTrue(r.isSensorAllowed(false) && r.isImagesEnabled(false) && r.isAutoplayAllowed(false));
        assertEquals(3, r.getThirdPartyCookieMode());
        assertEquals(3, r.getAdsMode());
        assertEquals(3, r.getPopupMode());
        assertEquals(3, r.getCookieMode());
        assertEquals(app.browser.base.util.UserAgentUtils.getBuiltIn(shell).get(0).getId(), r.getSearchEngineId());
        assertNotNull(result.get());
        assertTrue(result.get().getBoolean("changed"));

        // the list pages show what the detail page saved
        tapRow(s(R.string.ld));
        assertNotNull(findRow("shop.example.com"));
    }

    @Test
    public void userAgentPageAssignsAndRemovesASiteAgent() {
        openHub();
        tapRow(s(R.string.b8));
        tapRow(s(R.string.b3));
        // Adding a site here takes two dialogs: one to type the host, then a list to pick the
        // agent from.
        input("ua.example.com");
        positive();
        chooseInDialog(1);
        SiteRecord r = store().getRecord("ua.example.com");
        // The value is read through getSearchEngineId and compared with built-in user agent entry
        // 1, matching list position 1.
        assertEquals(app.browser.base.util.UserAgentUtils.getBuiltIn(shell).get(1).getId(), r.getSearchEngineId());
        assertNotNull(findRow("ua.example.com"));

        tapRow("ua.example.com");
        neutral();
        assertNull(store().getRecord("ua.example.com"));
    }

    @Test
    public void locationSwitchAsksForThePermissionAndFollowsTheAnswer() {
        openHub();
        FeatureFlags flags = AppEnvironment.getSettings().getExtendedFlags();
        // Starting with the flag off means the switch tap must ask for the permission before it
        // turns on.
        flags.setLocationEnabled(false);
        AppEnvironment.getSettings().setExtendedFlags(flags);
        tapRow(s(R.string.jp));
        // The first tap opens the page. The second tap hits the switch row there and triggers the
        // permission request.
        tapRow(s(R.string.jp));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(shell).getLastRequestedPermission().requestedPermissions[0]);
        int code = shadowOf(shell).getLastRequestedPermission().requestCode;
        // The grant is recorded in the shadow application, and the answer is then delivered with
        // the request code Shell actually used. That way Shell's own handling decides the final
        // state.
        shadowOf(shell.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shell.onRequestPermissionsResult(code, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertTrue(AppEnvironment.getSettings().getExtendedFlags().isLocationEnabled());
        assertTrue(rowText(s(R.string.jp)).contains(s(R.string.jq)));
    }

    // ---- rules ----
    @Test
    public void refusedLocationPermissionKeepsTheSwitchOff() {
        // A site with location enabled is stored first. The denied answer must still leave the
        // global flag false.
        SiteEditor e = store().edit("maps.example.com");
        e.setLocationEnabled(true);
        store().put("maps.example.com", e);
        openHub();
        tapRow(s(R.string.jp));
        tapRow(s(R.string.jp));
        int code = shadowOf(shell).getLastRequestedPermission().requestCode;
        shell.onRequestPermissionsResult(code, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertFalse(AppEnvironment.getSettings().getExtendedFlags().isLocationEnabled());
        assertTrue(rowText(s(R.string.jp)).contains(s(R.string.ce)));
    }


    @Test
    public void emptyOrInvalidHostIsRefused() {
        openHub();
        tapRow(s(R.string.j7));
        addSite("", false);
        // Neither the empty entry nor one containing spaces may create a record.
        addSite("not a host", false);
        assertTrue(store().getDomains().isEmpty());
    }

    @Test
    public void removingOneValueKeepsTheOthers() {
        SiteEditor e = store().edit("keep.example.com");
        // Two values are stored, but only the images page's value is removed below. The record
        // must survive holding only the cookie mode.
        e.setCookieMode(2);
        e.setImagesEnabled(false);
        store().put("keep.example.com", e);
        openHub();
        tapRow(s(R.string.j7));
        tapRow("keep.example.com");
        neutral();
        SiteRecord r = store().getRecord("keep.example.com");
        assertNotNull(r);
        assertFalse(r.hasImagesSetting());
        assertEquals(2, r.getCookieMode());
    }

    // ---- helpers ----

    private SiteStore store() {
        return AppEnvironment.getSiteStore();
    }

    private String s(int res) {
        return shell.getString(res);
    }

    private Fragment top() {
        return ShellTestSupport.top(shell);
    }

    private void openHub() {
        // Opens the hub from whatever fragment is on top and checks that it became the top.
        FragmentUtils.open(top(), SettingsFragment.class);
        ShadowLooper.idleMainLooper();
        assertTrue(top() instanceof SettingsFragment);
    }

    /** Add row, type the site, tick the box when asked, OK. */
    private void addSite(String site, boolean tick) {
        tapRow(s(R.string.b3));
        input(site);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Only some pages ask with a check box, so a dialog without one is simply left as it is.
        CheckBox box = find(d.getWindow().getDecorView(), CheckBox.class);
        if (box != null) {
            box.setChecked(tick);
        }
        positive();
    }

    private void input(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Writes into the first EditText of the latest dialog.
        find(d.getWindow().getDecorView(), EditText.class).setText(text);
    }

    private void positive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void neutral() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void chooseInDialog(int position) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = find(d.getWindow().getDecorView(), ListView.class);
        // The row view is passed as null and the id is set equal to the position.
        list.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    private Fragment tapRow(String text) {
        View row = findRow(text);
        if (row == null) {
            throw new AssertionError("no row \"" + text + "\" on " + top().getClass().getSimpleName());
        }
        row.performClick();
        ShadowLooper.idleMainLooper();
        // Returns the fragment on top after the click's posted work has run, which may be a newly
        // opened page.
        return top();
    }

    /**
     * Joins the visible TextView texts of the row whose text equals the title, each followed by
     * '|'. A row showing a title and a summary gives "Title|Summary|", and the tests check it with
     * contains.
     */
    private String rowText(String title) {
        View row = findRow(title);
        StringBuilder out = new StringBuilder();
        collect(row, out);
        return out.toString();
    }

    private View findRow(String text) {
        RecyclerView list = find(top().requireView(), RecyclerView.class);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            // The list is laid out at a fixed size after each scroll, because Robolectric does not
            // do this unprompted. Without it, positions beyond the first screen never get a bound
            // holder.
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 1280);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && hasText(holder.itemView, text)) {
                return holder.itemView;
            }
        }
        return null;
    }

    private static void collect(View view, StringBuilder out) {
        // Visibility is checked only on each TextView itself, so text inside a hidden parent group
        // is still collected.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static boolean hasText(View view, String text) {
        // Matches on exact text only, ignoring visibility and content description, unlike
        // UiSupport.findText.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Depth-first, returning the first view of the type and including the root itself, or null
     * when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
