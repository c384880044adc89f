/*
 * One-call WebView configuration, plus pause and resume wrappers that do nothing for a null view.
 */
package lib.support.web.util;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Common WebView set-up and lifecycle calls.
 */
public final class WebViewHelper {
    private WebViewHelper() {
    }

    /** Turns on JavaScript, DOM storage and zoom controls (without the on-screen buttons). */
    public static void setup(WebView webView) {
        WebSettings settings = webView.getSettings();
        // Unlike WebViewUtils.applyDefaults, setup enables JavaScript and leaves file access at
        // the WebView default.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Together with setUseWideViewPort, pages are laid out at their viewport width and first
        // shown zoomed out to fit the screen.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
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
}
