/*
 * Applies the app's proxy config to its WebViews when the installed WebView allows an override,
 * and does nothing otherwise. apply() checks support, asks toWebConfig for the WebView form, and
 * then either sets that form or clears any override. It passes toWebConfig whether reverse bypass
 * is supported. No state is kept between calls, so each call fully replaces what the previous one
 * set.
 */
package app.browser.common.proxy;

import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import java.util.concurrent.Executor;

/**
 * The pages' side of the proxy: puts the config in force on the app's WebViews through androidx.webkit's
 * {@link ProxyController}, where the installed WebView lets an app set one ({@link WebViewFeature#PROXY_OVERRIDE});
 * elsewhere pages go direct. The app's own connections take the same config from {@link ProxyConfigStore}.
 */
public final class WebViewProxy {
    /**
     * Runs the controller's completion callback inline on whichever thread reports it. The
     * callbacks here are empty, so no particular thread is needed.
     */
    private static final Executor DIRECT = Runnable::run;

    private WebViewProxy() {
    }

    /** Sets the WebViews' proxy to the config (or clears it when the config is off or cannot be expressed). */
    public static void apply(ProxyConfig config) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            return;
        }
        androidx.webkit.ProxyConfig web = toWebConfig(config,
                WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE_REVERSE_BYPASS));
        if (web == null) {
            // A null form clears any earlier override, so turning the proxy off undoes what a
            // previous apply set.
            ProxyController.getInstance().clearProxyOverride(DIRECT, () -> { });
        } else {
            ProxyController.getInstance().setProxyOverride(web, DIRECT, () -> { });
        }
    }

    /**
     * The WebView form of the config: the proxy url as the one proxy rule and the rules as bypass rules (in proxy
     * mode reversed, so only they use the proxy); null when the proxy is off, has no url, or is in proxy mode where
     * the WebView cannot reverse the rules. The WebView itself keeps this device's own addresses direct.
     */
    static androidx.webkit.ProxyConfig toWebConfig(ProxyConfig config, boolean canReverse) {
        // Example: proxy mode with rules ["a.com"] on a WebView without reverse bypass returns
        // null. Plain bypass rules would send everything except a.com through the proxy, the
        // opposite of proxy mode.
        if (!config.isEnabled() || config.getUrl().isEmpty() || (config.isProxyMode() && !canReverse)) {
            return null;
        }
        androidx.webkit.ProxyConfig.Builder builder = new androidx.webkit.ProxyConfig.Builder()
                .addProxyRule(config.getUrl());
        for (String rule : config.getRules()) {
            builder.addBypassRule(rule);
        }
        if (config.isProxyMode()) {
            builder.setReverseBypassEnabled(true);
        }
        return builder.build();
    }
}
