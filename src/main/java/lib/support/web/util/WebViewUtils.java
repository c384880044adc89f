/*
 * Null-tolerant WebView calls for the life of an embedded page: applyDefaults once after creation,
 * pause and resume along with the host, and destroy when the page goes away.
 */
package lib.support.web.util;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Small WebView helpers; every method accepts a null WebView and then does nothing.
 */
public final class WebViewUtils {
    private WebViewUtils() {
    }

    public static void pause(WebView webView) {
        if (webView != null) {
            webView.onPause();
        }
    }

    public static void resume(WebView webView) {
        if (webView != null) {
            webView.onResume();
        }
    }

    /** The settings every embedded page gets: DOM storage, zoom without on-screen buttons, no file access. */
    public static void applyDefaults(WebView webView) {
        if (webView == null) {
            return;
        }
        WebSettings settings = webView.getSettings();
        // JavaScript is not switched on here, unlike WebViewHelper.setup.
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(false);
        settings.setUseWideViewPort(true);
    }

    /** Stops and frees a WebView that is no longer shown (detached from its parent first). */
    public static void destroy(WebView webView) {
        if (webView == null) {
            return;
        }
        // Removing it from its parent first keeps a destroyed WebView out of the view hierarchy;
        // after destroy() the view must not be used again.
        if (webView.getParent() instanceof android.view.ViewGroup) {
            ((android.view.ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.stopLoading();
        webView.destroy();
    }
}
