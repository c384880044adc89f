/*
 * Reapplies the privacy screen's shade and screenshot protection to a BrowserFragment from stored
 * settings; it keeps no state, so it can run any number of times.
 */
package app.ui.home;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

import app.browser.env.AppEnvironment;
import app.settings2.BrowserSettings;

/**
 * The privacy screen's two settings (PrivacyFragment) on the main screen, applied each time it shows (so also when
 * the user comes back from settings): the night filter lays a black shade over the page, its alpha the stored slider
 * value (0-154, as the slider's preview shows it), and "secure screen" sets or clears the window's FLAG_SECURE.
 */
final class PrivacyScreen {
    private PrivacyScreen() {
    }

    static void apply(BrowserFragment screen) {
        BrowserSettings settings = AppEnvironment.getSettings();
        int alpha = settings.getNightFilterAlpha();
        // Alpha 0 clears the foreground; 154 gives black at 154/255, about 60 percent.
        screen.pageContainer.setForeground(alpha > 0 ? new ColorDrawable(Color.argb(alpha, 0, 0, 0)) : null);
        Window window = screen.requireActivity().getWindow();
        if (settings.isSecureScreen()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
