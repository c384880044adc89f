/*
 * Static helpers the Shell tests share for driving the activity in step with the test. Each helper
 * acts and then runs Robolectric's main looper, so posted fragment transactions and click handlers
 * have finished before the caller checks the result. top reads whatever fragment sits in the
 * container with id ContainerIds.main.
 */
package browser.centent.com;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import app.browser.env.AppEnvironment;
import lib.kit.ui.util.ContainerIds;

/**
 * Helpers the tests share: the screen shown in Shell's main container, and clicks on views by id.
 */
public final class ShellTestSupport {
    private ShellTestSupport() {
    }

    public static Fragment top(FragmentActivity activity) {
        // Idling first applies pending fragment commits; otherwise the fragment found could be the
        // one about to be replaced.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(ContainerIds.main);
    }

    public static void click(Fragment fragment, int id) {
        View view = fragment.requireView().findViewById(id);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    public static void back(FragmentActivity activity) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the settings hub as a user does from the main screen: menu button, then the settings item (10). */
    public static Fragment openSettings(FragmentActivity activity) {
        // Delegates to MainScreenSupport.pickMenuItem with item 10 and false, and returns the
        // screen it ends on.
        return browser.MainScreenSupport.pickMenuItem((Shell) activity, 10, false);
    }

    /** Shell started on a fresh app environment (this test's application), past the agreement as a user accepts it. */
    public static Shell startAgreed() throws ReflectiveOperationException {
        // Clears AppEnvironment's private static field "instance" by reflection, so the next Shell
        // builds a new environment instead of reusing state from an earlier test. The field name
        // must match the one declared in AppEnvironment.
        Field instance = AppEnvironment.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        // R.id.e3 is the agreement's accept button.
        click(top(shell), R.id.e3);
        return shell;
    }
}
