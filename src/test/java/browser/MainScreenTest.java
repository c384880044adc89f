/*
 * Robolectric tests of the main screen built by MainScreenSupport.start. Each test starts a Shell,
 * may store settings through AppEnvironment, presses toolbar slots with pressSlot, and then checks
 * the page, the tab badge, the tabs model or the screen on top. Settings are stored after start()
 * and still change what the next press does. This means a slot's action is read when its button is
 * pressed, not when the toolbar is built. The page is driven through Robolectric's WebView shadow,
 * which records history, go-back calls and JavaScript callbacks.
 */
package browser;

import static browser.MainScreenSupport.browser;
import static browser.MainScreenSupport.loadedUrl;
import static browser.MainScreenSupport.pressSlot;
import static browser.MainScreenSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.browser.env.AppEnvironment;
import app.ui.home.TabBar;
import browser.centent.com.Shell;
import browser.ui.sheets.TabsFragment;

/**
 * The main screen: the current tab's page above the toolbar, whose buttons run the actions stored for slots 0-4.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void newTabOpensHomePageSetting() {
        // init must run before start so the home address is already stored when the first tab
        // opens. That first tab then loads it, and the badge counts one tab.
        AppEnvironment.init(org.robolectric.RuntimeEnvironment.getApplication()).getSettings().setHomeUrl("https://home.test/");
        Shell shell = start();
        assertEquals("https://home.test/", loadedUrl(shell));
        // The badge is the TextView whose id is held in TabBar.countTextId.
        TextView badge = browser(shell).requireView().findViewById(TabBar.countTextId);
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void storedToolbarActionRuns() {
        Shell shell = start();
        AppEnvironment.getSettings().setLineSpacing(5); // slot 0: "New tab"
        pressSlot(shell, 0);
        TextView badge = browser(shell).requireView().findViewById(TabBar.countTextId);
        // One tab from start plus the tab the slot added gives 2, both in the badge text and in
        // the tabs model.
        assertEquals("2", badge.getText().toString());
        assertEquals(2, shell.getTabsModel().size());
    }

    @Test
    public void defaultBackButtonGoesBack() {
        Shell shell = start();
        // Two history entries give the page something to go back to. With no stored action, slot 0
        // must call goBack exactly once.
        org.robolectric.Shadows.shadowOf(MainScreenSupport.page(shell)).pushEntryToHistory("https://a.test/");
        org.robolectric.Shadows.shadowOf(MainScreenSupport.page(shell)).pushEntryToHistory("https://b.test/");
        pressSlot(shell, 0);
        assertEquals(1, org.robolectric.Shadows.shadowOf(MainScreenSupport.page(shell)).getGoBackInvocations());
    }

    @Test
    public void defaultTabsButtonOpensTabsSheet() {
        Shell shell = start();
        // pressSlot returns the fragment the press ends on. With the default actions, slot 3 ends
        // on the tabs sheet.
        assertTrue(pressSlot(shell, 3) instanceof TabsFragment);
    }

    @Test
    public void translateActionOpensTranslatorWithSelection() {
        Shell shell = start();
        AppEnvironment.getSettings().setVolume(18); // slot 2: "Translate"
        pressSlot(shell, 2);
        // The translate action asks the page for its selection through JavaScript. The test
        // answers with the JSON string "bonjour" in quotes, and the app must unquote it before
        // passing it on as the "text" argument.
        org.robolectric.Shadows.shadowOf(MainScreenSupport.page(shell)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"bonjour\"");
        // Runs what the callback posted to the main thread before the top screen is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        androidx.fragment.app.Fragment top = browser.centent.com.ShellTestSupport.top(shell);
        assertTrue(top instanceof browser.ui.sheets.TranslateFragment);
        assertEquals("bonjour", top.requireArguments().getString("text"));
    }

    @Test
    public void toolbarSqueezedToNothingAndBack() {
        Shell shell = start();
        android.view.View root = shell.getWindow().getDecorView();
        // A first layout at the normal size is followed by a measure and layout at width 0. Laying
        // out again afterwards must leave the first tab button, TabBar.tabIdOne, visible.
        MainScreenSupport.layout(root);
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1280, android.view.View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 0, 1280); // a window with no width, as while it is being resized
        MainScreenSupport.layout(root);
        assertEquals(android.view.View.VISIBLE, root.findViewById(TabBar.tabIdOne).getVisibility());
    }

    @Test
    public void fullScreenActionFlipsSetting() {
        Shell shell = start();
        AppEnvironment.getSettings().setFontSizeLevel(2); // slot 4: "Full screen"
        // Two presses of the same slot must turn fullscreen on and then off again.
        pressSlot(shell, 4);
        assertTrue(AppEnvironment.getSettings().isFullscreen());
        pressSlot(shell, 4);
        assertTrue(!AppEnvironment.getSettings().isFullscreen());
    }
}
