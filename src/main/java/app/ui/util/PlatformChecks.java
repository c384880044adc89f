/*
 * Reports whether the device runs Android 5.0 (API level 21, LOLLIPOP) or newer.
 */
package app.ui.util;

import android.os.Build;

public final class PlatformChecks {
    private PlatformChecks() {
    }

    /** Whether the WebView can run page scripts the ad-block script rules need (Android 5+). */
    public static boolean isSupportedPlatform() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
