/*
 * Tests of Shell's first start and its privacy agreement. A fresh Shell shows
 * PrivacyAgreementFragment in the main container, its links open WebPageFragment, confirming an
 * exit after rejecting finishes the activity, and accepting shows BrowserFragment. Acceptance is
 * stored, so a second Shell built in the same test opens straight on the browser. The last test
 * stores the agreement state before start and then walks every row of the settings hub. Screens
 * are read with ShellTestSupport.top, which runs the main looper first.
 */
package browser.centent.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import app.browser.env.AppEnvironment;
import app.design.HomeFragment;
import app.privacy.ui.PrivacyAgreementFragment;
import app.script.ScriptListFragment;
import app.settings.AboutFragment;
import app.settings.LocationFragment;
import app.settings.ProxySettingsFragment;
import app.settings.SettingsFragment;
import app.settings.SettingsFragment2;
import app.privacy.ui.WebPageFragment;
import app.settings.SettingsMenuFragment;
import app.ui.home.BrowserFragment;

@RunWith(RobolectricTestRunner.class)
public class ShellStartTest {

    @Test
    public void policyLinkOpensWebPageAndBackReturns() {
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        PrivacyAgreementFragment agreement = (PrivacyAgreementFragment) ShellTestSupport.top(shell);
        // The agreement text sits in the view with id R.id.e5 and carries its links as
        // ClickableSpans; exactly two are expected.
        TextView text = agreement.requireView().findViewById(R.id.e5);
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);

        // The second link opens the terms page from the app's assets and passes its address to
        // WebPageFragment as the "url" argument.
        links[1].onClick(text);
        WebPageFragment page = (WebPageFragment) ShellTestSupport.top(shell);
        assertEquals("file:///android_asset/terms.html", page.requireArguments().getString("url"));

        // Back must return to the agreement, so the web page was added above it rather than in its
        // place.
        ShellTestSupport.back(shell);
        assertTrue(ShellTestSupport.top(shell) instanceof PrivacyAgreementFragment);
    }

    @Test
    public void rejectThenExitClosesShell() {
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        // R.id.ec opens a confirmation dialog. Its negative button exits, and once the looper has
        // run, the activity is finishing.
        ShellTestSupport.click(ShellTestSupport.top(shell), R.id.ec);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shell.isFinishing());
    }

    @Test
    public void acceptShowsMainScreenAndRestartSkipsAgreement() {
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        // R.id.e3 accepts the agreement and puts the browser screen in the main container.
        ShellTestSupport.click(ShellTestSupport.top(shell), R.id.e3);
        assertTrue(ShellTestSupport.top(shell) instanceof BrowserFragment);
        assertTrue(ShellTestSupport.openSettings(shell) instanceof SettingsMenuFragment);

        // A new Shell in the same test reads the stored acceptance and skips the agreement.
        Shell again = Robolectric.buildActivity(Shell.class).setup().get();
        assertTrue(ShellTestSupport.top(again) instanceof BrowserFragment);
    }

    @Test
    public void settingsHubRowsOpenTheirScreensAndBackReturns() {
        // Storing state 1 before start lets Shell open on the main screen, from which the hub is
        // reached.
        AppEnvironment.init(RuntimeEnvironment.getApplication()).setAgreementState(1);
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        SettingsMenuFragment hub = (SettingsMenuFragment) ShellTestSupport.openSettings(shell);
        // The expected screen for each hub row, in adapter order. The count check below keeps this
        // array and the hub's rows in step. app.list.view.SettingsFragment is written out in full
        // because it shares its simple name with app.settings.SettingsFragment.
        Class<?>[] screens = {SettingsFragment2.class, HomeFragment.class, LocationFragment.class,
                SettingsFragment.class, ScriptListFragment.class, app.list.view.SettingsFragment.class,
                ProxySettingsFragment.class, AboutFragment.class};
        assertEquals(screens.length, hub.recyclerView.getAdapter().getItemCount());
        for (int i = 0; i < screens.length; i++) {
            // The list is read afresh from the container each round, then measured and laid out at
            // 720 by 1280. A RecyclerView binds view holders only during layout, so
            // findViewHolderForAdapterPosition would otherwise return null.
            RecyclerView list = ((SettingsMenuFragment) ShellTestSupport.top(shell)).recyclerView;
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 1280);
            list.findViewHolderForAdapterPosition(i).itemView.performClick();
            assertEquals(screens[i], ShellTestSupport.top(shell).getClass());
            // Back must return to the hub before the next row is tried.
            ShellTestSupport.back(shell);
            assertTrue(ShellTestSupport.top(shell) instanceof SettingsMenuFragment);
        }
    }
}
