/*
 * Each test changes a setting through the UI or the menu sheet, returns to the browser page, and
 * reads the result from that page's WebView, its shadow, its layer paint or its chrome client. The
 * IO scheduler is made synchronous for each test, so stored settings are in place by the next
 * line, and it is reset afterwards. Helpers cover going back, opening a site's detail editor and
 * tapping its rows, reading the page's colour matrix, asking for a new window and sending
 * permission requests. The site tests check that per-site rules win over global values and that
 * the global values return on another host.
 */
package app.settings;

import static app.settings.SettingsTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.browser.base.util.UserAgentUtils;
import app.browser.env.AppEnvironment;
import app.list.view.SiteDetailFragment;
import app.settings2.FeatureFlags;
import browser.MainScreenSupport;
import browser.centent.com.R;
import browser.centent.com.Shell;
import browser.centent.com.ShellTestSupport;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import lib.support.view.item.TextItem;

/**
 * The page follows what the user sets: the settings screens, the menu sheet's switches and the site rules, each
 * seen on the current page's WebView (its settings, look, headers and answers to what it asks for).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PageRulesTest {
    private Shell shell;

    @Before
    public void setUp() {
        // Trampoline runs IO-scheduled work on the calling thread, so saves and lookups finish
        // before the next line. tearDown resets it so other tests keep the real scheduler.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // start leaves the shell on the browser page, whose WebView page() and web() read.
        shell = MainScreenSupport.start();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private WebView page() {
        return MainScreenSupport.page(shell);
    }

    private WebSettings web() {
        return page().getSettings();
    }

    /**
     * Each back pops one screen, so the counts below match how many rows deep each test went.
     */
    private void back(int times) {
        for (int i = 0; i < times; i++) {
            ShellTestSupport.back(shell);
        }
    }

    // ---- General: text zoom, text size, user agent ----

    @Test
    public void textZoomAndTextSizeScaleThePageText() {
        // Menu item 29 opens the zoom screen. Going by the arithmetic, its SeekBar steps by 5 from
        // 50, so progress (150 - 50) / 5 = 20 means 150.
        Fragment zoom = MainScreenSupport.pickMenuItem(shell, 29, false);
        SeekBar bar = find(zoom.requireView(), SeekBar.class);
        bar.setProgress((150 - 50) / 5);
        // Fires the bar's focus loss by hand, as leaving the bar would; the test relies on that to
        // carry the value to the page.
        bar.getOnFocusChangeListener().onFocusChange(bar, false);
        back(1);
        assertEquals(150, web().getTextZoom());

        ShellTestSupport.openSettings(shell);
        tapRow(shell, R.string.od);
        tapRow(shell, R.string.n9);
        pick(1);  // small: three quarters
        back(2);
        // The small size scales the zoom of 150 by three quarters, 112.5, which the page holds as
        // 113.
        assertEquals(113, web().getTextZoom());
    }

    @Test
    public void chosenUserAgentPresetOrOwnIsThePages() {
        // Adds a user-agent entry named Mine with value Mine/1.0, so it appears as a row beside
        // the built-in ones.
        app.data.model.entity.SearchEngine mine = new app.data.model.entity.SearchEngine();
        mine.setName("Mine");
        mine.setValue("Mine/1.0");
        mine.setType(1);
        AppEnvironment.getUserAgents().insert(mine);
        ShellTestSupport.openSettings(shell);
        tapRow(shell, R.string.od);
        tapRow(shell, R.string.b8);
        tapRow(shell, "Desktop");
        back(3);
        // Desktop is built-in entry 1. back(3) leaves settings, so the agent is read after the
        // choice has reached the page.
        assertEquals(UserAgentUtils.getBuiltIn(shell).get(1).getValue(), web().getUserAgentString());

        ShellTestSupport.openSettings(shell);
        tapRow(shell, R.string.od);
        tapRow(shell, R.string.b8);
        tapRow(shell, "Mine");
        back(3);
        assertEquals("Mine/1.0", web().getUserAgentString());
    }

    @Test
    public void userAgentStringRowAndUserAgentListAreOneChoice() {
        ShellTestSupport.openSettings(shell);
        tapRow(shell, R.string.od);
        tapRow(shell, R.string.b6);
        pick(1);  // Desktop
        // Picking through the b6 row changes the b8 row's text, and picking in the b8 list changes
        // the b6 row: both set the same choice.
        assertTrue(rowText(shell, shell.getString(R.string.b8)).contains("Desktop"));
        back(2);
        assertEquals(UserAgentUtils.getBuiltIn(shell).get(1).getValue(), web().getUserAgentString());

        ShellTestSupport.openSettings(shell);
        tapRow(shell, R.string.od);
        tapRow(shell, R.string.b8);
        tapRow(shell, "iPhone");
        back(1);
        assertTrue(rowText(shell, shell.getString(R.string.b6)).contains("iPhone"));
    }

    // ---- Options: full-screen pages, content loading ----

    @Test
    public void fullScreenPagesAndContentLoadingReachThePage() {
        // Images and JavaScript start on. The asserts after back(3) show that the rows tapped
        // turned both off, made media wait for a gesture and made the window full screen.
        assertTrue(web().getLoadsImagesAutomatically() && web().getJavaScriptEnabled());
        ShellTestSupport.openSettings(shell);
        tapRow(shell, R.string.ob);
        tapRow(shell, R.string.nf);
        tapRow(shell, R.string.sm);
        // ok() confirms the dialog raised by the sm row.
        ok();
        tapRow(shell, R.string.pb);
        tapRow(shell, R.string.p7);
        tapRow(shell, R.string.p9);
        back(3);
        assertTrue((shell.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(AppEnvironment.getSettings().isFullscreen());  // what the menu's full screen item shows
        assertFalse(web().getLoadsImagesAutomatically());
        assertFalse(web().getJavaScriptEnabled());
        assertTrue(web().getMediaPlaybackRequiresUserGesture());
        // fonts, style sheets and frames are held by the page's request hook once checked
        assertNull(MainScreenSupport.intercept(shell, "http://127.0.0.1/a.woff2", "*/*"));
        ShellTestSupport.openSettings(shell);
        tapRow(shell, R.string.ob);
        tapRow(shell, R.string.sm);
        tapRow(shell, R.string.p8);
        tapRow(shell, R.string.pa);
        tapRow(shell, R.string.p_);
        back(3);
        // After the second round of rows, fonts, style sheets and frames each get a response from
        // the request hook, while a script still gets null. The requests differ only by path and
        // Accept header.
        assertNotNull(MainScreenSupport.intercept(shell, "http://127.0.0.1/a.woff2", "*/*"));
        assertNotNull(MainScreenSupport.intercept(shell, "http://127.0.0.1/s", "text/css,*/*;q=0.1"));
        assertNotNull(MainScreenSupport.intercept(shell, "http://127.0.0.1/frame", "text/html,*/*"));
        assertNull(MainScreenSupport.intercept(shell, "http://127.0.0.1/app.js", "*/*"));
    }

    // ---- Location and links; menu item 5 (multiple windows) ----

    /** The page asks for a new window, as a link with a target or window.open does; true when one opened. */
    private boolean pageOpensWindow(boolean userGesture, AtomicReference<WebView> opened) {
        // The transport travels in a Message bound to the main looper, as WebView hands it to
        // onCreateWindow. A client that opens a window puts the new WebView into the transport and
        // sends the message.
        WebView.WebViewTransport transport = page().new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        boolean result = shadowOf(page()).getWebChromeClient().onCreateWindow(page(), false, userGesture, message);
        opened.set(transport.getWebView());
        return result;
    }

    @Test
    public void multipleWindowsOpenANewWindowAsATab() {
        assertFalse(web().supportMultipleWindows());
        // Menu item 5 turns on multiple windows; before it the page does not support them.
        MainScreenSupport.pickMenuItem(shell, 5, false);
        assertTrue(web().supportMultipleWindows());
        AtomicReference<WebView> opened = new AtomicReference<>();
        assertTrue(pageOpensWindow(true, opened));
        assertEquals(2, shell.getTabsModel().size());
        // A window opened this way becomes a new tab that is shown at once.
        assertSame(opened.get(), page());  // the new tab is shown
    }

    @Test
    public void popUpBlockingAndLinksInBackground() {
        MainScreenSupport.pickMenuItem(shell, 5, false);
        // Menu item 5 also lets scripts open windows; the of rows tapped next turn that and
        // geolocation off.
        assertTrue(web().getJavaScriptCanOpenWindowsAutomatically());
        ShellTestSupport.openSettings(shell);
        tapRow(shell, R.string.of);
        tapRow(shell, R.string.fc);
        tapRow(shell, R.string.mz);
        tapRow(shell, R.string.fa);
        back(2);
        assertFalse(web().getJavaScriptCanOpenWindowsAutomatically());
        assertFalse(((org.robolectric.fakes.RoboWebSettings) web()).getGeolocationEnabled());
        AtomicReference<WebView> opened = new AtomicReference<>();
        // Without a user gesture the request is refused and no tab is added. With one, a tab opens
        // at index 1 behind the current page.
        assertFalse(pageOpensWindow(false, opened));
        assertEquals(1, shell.getTabsModel().size());
        WebView first = page();
        assertTrue(pageOpensWindow(true, opened));
        assertEquals(2, shell.getTabsModel().size());
        assertSame(first, page());  // opened behind the current tab
        assertSame(opened.get(), shell.getTabsModel().getPage(shell.getTabsModel().getTabs().get(1)));
    }

    // ---- menu sheet switches: JavaScript, night mode, gray mode ----

    @Test
    public void javaScriptSwitchOfTheMenu() {
        // Item 8 flips JavaScript each time it is picked.
        MainScreenSupport.pickMenuItem(shell, 8, false);
        assertFalse(web().getJavaScriptEnabled());
        MainScreenSupport.pickMenuItem(shell, 8, false);
        assertTrue(web().getJavaScriptEnabled());
    }

    /** The colour matrix of the page's layer, or null without one. */
    private float[] look() {
        if (page().getLayerType() == View.LAYER_TYPE_NONE) {
            return null;
        }
        // The layer paint is private to View, so reflection reads it to get the colour filter set
        // on the page's layer. Element 0 of the 4 by 5 matrix is the red-to-red factor.
        Paint paint = ReflectionHelpers.getField(page(), "mLayerPaint");
        ColorMatrix matrix = new ColorMatrix();
        ((ColorMatrixColorFilter) paint.getColorFilter()).getColorMatrix(matrix);
        return matrix.getArray();
    }

    @Test
    public void nightModeDarkensAndGrayModeGraysThePage() {
        assertNull(look());
        // With night mode on, item 17 in the reopened sheet is titled with the id string.
        MainScreenSupport.pickMenuItem(shell, 17, false);
        browser.menu.MenuSheetFragment sheet = MainScreenSupport.openMenu(shell);
        assertEquals(shell.getString(R.string.id), String.valueOf(sheet.items.stream()
                .filter(item -> item.getId() == 17).findFirst().get().getTitle()));
        sheet.dismiss();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // -1 on the red diagonal means the colours are inverted.
        assertEquals(-1, look()[0], 0.001);  // colours inverted
        MainScreenSupport.pickMenuItem(shell, 33, false);
        ColorMatrix gray = new ColorMatrix();
        gray.setSaturation(0);
        // With both modes on, the red factor is the gray one negated, so graying and inverting
        // combine. With night mode off only the gray matrix remains, and with both off the layer
        // is gone.
        assertEquals(-gray.getArray()[0], look()[0], 0.001);
        MainScreenSupport.pickMenuItem(shell, 17, false);
        assertArrayEquals(gray.getArray(), look(), 0.001f);
        MainScreenSupport.pickMenuItem(shell, 33, false);
        assertNull(look());
    }

    // ---- Site settings: the site detail editor, permissions, do not track ----

    /** Taps the site detail's row with this id (the ids its code dispatches on). */
    private void tapSiteRow(int id) {
        SiteDetailFragment detail = (SiteDetailFragment) top(shell);
        RecyclerView list = detail.recyclerView;
        // Finds the TextItem with the id, then scrolls, measures and lays out the list at 720 by
        // 1280 so a view holder exists for that position. Without a layout,
        // findViewHolderForAdapterPosition returns null.
        for (int i = 0; i < detail.adapter.getItems().size(); i++) {
            Object item = detail.adapter.getItems().get(i);
            if (item instanceof TextItem && ((TextItem) item).getId() == id) {
                list.scrollToPosition(i);
                list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 720, 1280);
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no site row " + id);
    }

    private void openSiteDetail(String url) {
        // The URL is loaded first so that item 26 opens the detail editor for that site.
        MainScreenSupport.browser(shell).load(url);
        assertTrue(MainScreenSupport.pickMenuItem(shell, 26, false) instanceof SiteDetailFragment);
    }

    @Test
    public void siteRulesWinOverTheGlobalValues() {
        // The agent before any rule is kept to check that another host returns to it.
        String defaultAgent = web().getUserAgentString();
        openSiteDetail("http://shop.test/");
        tapSiteRow(2);   // user agent
        pick(3);         // iPhone
        tapSiteRow(6);   // images
        pick(2);         // block
        tapSiteRow(9);   // cookies
        pick(2);
        tapSiteRow(7);   // pop-ups
        pick(2);
        tapSiteRow(10);  // autoplay
        pick(1);         // allowed
        tapSiteRow(4);   // dark pages
        pick(1);
        back(1);
        // On shop.test every site row wins: the iPhone agent (built-in entry 2), no images, no
        // cookies, no script pop-ups, autoplay without a gesture and the inverted look.
        assertEquals(UserAgentUtils.getBuiltIn(shell).get(2).getValue(), web().getUserAgentString());
        assertFalse(web().getLoadsImagesAutomatically());
        assertFalse(CookieManager.getInstance().acceptCookie());
        assertFalse(web().getJavaScriptCanOpenWindowsAutomatically());
        assertFalse(web().getMediaPlaybackRequiresUserGesture());
        assertEquals(-1, look()[0], 0.001);

        // Loading another host drops all of shop.test's rules, and every value returns to the
        // global one.
        MainScreenSupport.browser(shell).load("http://other.test/");
        assertEquals(defaultAgent, web().getUserAgentString());
        assertTrue(web().getLoadsImagesAutomatically());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(web().getMediaPlaybackRequiresUserGesture());
        assertNull(look());
    }

    /** A page's request for resources, recording the answer. */
    private static class Request extends PermissionRequest {
        /**
         * Holds what the page asked for and records the answer: granted stays null and denied
         * stays false until the client replies.
         */
        final String origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        Request(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override
        public Uri getOrigin() {
            return Uri.parse(origin);
        }

        @Override
        public String[] getResources() {
            return resources;
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }

    /**
     * Hands the request to the page's chrome client and idles the looper so an answer posted to
     * the main thread lands before returning.
     */
    private Request ask(String origin, String... resources) {
        Request request = new Request(origin, resources);
        shadowOf(page()).getWebChromeClient().onPermissionRequest(request);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return request;
    }

    @Test
    public void microphoneAndCameraRequestsFollowTheSiteRowsElseAsk() {
        openSiteDetail("https://call.test/");
        tapSiteRow(3);  // microphone
        pick(1);        // allowed
        tapSiteRow(5);  // camera
        pick(2);        // not allowed
        back(1);
        Request both = ask("https://call.test/", PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // The site allows the microphone and blocks the camera, so of the two resources only audio
        // is granted.
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, both.granted);

        // another site follows the global values: microphone off, camera on (its page's switch) -> asked
        assertTrue(ask("https://other.test/", PermissionRequest.RESOURCE_AUDIO_CAPTURE).denied);
        // Enabling the global camera flag makes another site's camera request wait for a dialog:
        // nothing is granted until its positive button is clicked.
        FeatureFlags flags = AppEnvironment.getSettings().getExtendedFlags();
        flags.setCameraAllowed(true);
        AppEnvironment.getSettings().setExtendedFlags(flags);
        Request camera = ask("https://other.test/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        assertNull(camera.granted);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, camera.granted);
    }

    @Test
    public void locationRequestIsRefusedOrAskedAsTheLocationSwitchSays() {
        Map<String, Boolean> answers = new HashMap<>();
        shadowOf(page()).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://map.test/",
                (origin, allow, retain) -> answers.put(origin, allow));
        // Before the app holds the location permission, the prompt is answered false at once.
        assertEquals(Boolean.FALSE, answers.get("https://map.test/"));

        // With the permission granted and the jp switch on, the prompt is deferred: there is no
        // answer until the dialog's positive button allows the origin.
        shadowOf(shell.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShellTestSupport.openSettings(shell);
        tapRow(shell, R.string.od);
        tapRow(shell, R.string.or);
        tapRow(shell, R.string.jp);
        tapRow(shell, R.string.jp);  // the switch
        back(4);
        answers.clear();
        shadowOf(page()).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://map.test/",
                (origin, allow, retain) -> answers.put(origin, allow));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(answers.isEmpty());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Boolean.TRUE, answers.get("https://map.test/"));
    }

    @Test
    public void doNotTrackAndPrivacyControlHeadersGoWithThePageLoads() {
        ShellTestSupport.openSettings(shell);
        tapRow(shell, R.string.od);
        tapRow(shell, R.string.or);
        tapRow(shell, R.string.dm);
        tapRow(shell, R.string.dm);  // the switch
        back(4);
        MainScreenSupport.browser(shell).load("http://news.test/");
        // The headers sent with the last load must carry DNT and Sec-GPC set to 1.
        Map<String, String> sent = shadowOf(page()).getLastAdditionalHttpHeaders();
        assertEquals("1", sent.get("DNT"));
        assertEquals("1", sent.get("Sec-GPC"));

        // a link the page follows is loaded with them too
        assertTrue(MainScreenSupport.follow(shell, "http://news.test/story"));
        // Following a link reloads it through the app, so the same headers go with that load too.
        assertEquals("http://news.test/story", shadowOf(page()).getLastLoadedUrl());
        assertEquals("1", shadowOf(page()).getLastAdditionalHttpHeaders().get("DNT"));
    }

    // ---- pages the app writes ----

    @Test
    public void savedPagesMayReadTheirFilesWebPagesMayNot() throws Exception {
        // A page saved under files/offline, with a relative image path, gets file access. A web
        // URL loaded into the same WebView turns file access off again.
        File saved = new File(new File(shell.getFilesDir(), "offline"), "page.html");
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), "<img src=\"page_files/a.png\">".getBytes());
        MainScreenSupport.browser(shell).load(Uri.fromFile(saved).toString());
        assertTrue(web().getAllowFileAccess());
        MainScreenSupport.browser(shell).load("https://web.test/");
        assertFalse(web().getAllowFileAccess());
    }
}
