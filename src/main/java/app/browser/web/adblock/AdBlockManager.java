/*
 * Decides for each request whether a page's subresource is blocked, and gives the WebView an empty
 * response when it is. intercept calls shouldBlock, which first asks canBlock (the ad-block flag
 * is on and the page's site has not been allowed ads). Only after that does it walk the active
 * filter rules twice: once for a blocking rule, then for an exception. One shared instance holds
 * the Settings view of the flag; all other state is read from AppEnvironment.
 */
package app.browser.web.adblock;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.util.List;

import app.browser.env.AppEnvironment;
import core.data.filter.FilterParser;

/**
 * The ad-block engine's entry point. Its settings read the same ad-block flag the ad-block screen
 * writes (FeatureFlags), so both agree.
 */
public final class AdBlockManager {
    /**
     * Created when the class loads; the constructor is private, so this is the only instance.
     */
    private static final AdBlockManager INSTANCE = new AdBlockManager();
    private final Settings settings = new Settings();

    private AdBlockManager() {
    }

    public static AdBlockManager getInstance() {
        return INSTANCE;
    }

    public Settings getSettings() {
        return settings;
    }

    public static final class Settings {
        /** Whether ad blocking is on. */
        public boolean isEnabled() {
            // False while no environment exists, so the settings are never read then.
            return AppEnvironment.getInstance() != null
                    && AppEnvironment.getSettings().getExtendedFlags().isAdBlockEnabled();
        }
    }

    /**
     * Whether the user allowed ads on this page's site (its site record's ads mode is "allow").
     */
    public boolean isWhitelisted(String url) {
        String host = lib.common.model.text.Crypto.getHost(url);
        // With no host or no environment no site record can be looked up, so the page is not
        // excepted.
        if (host == null || host.isEmpty() || AppEnvironment.getInstance() == null) {
            return false;
        }
        app.browser.data.site.SiteRecord record = AppEnvironment.getSiteRecords().find(host);
        return record != null && record.isEnabled() && record.getAdsMode() == app.browser.data.site.SiteRecord.ALLOW;
    }

    /** The same as isWhitelisted: ad blocking leaves this page alone. */
    public boolean isExcluded(String url) {
        return isWhitelisted(url);
    }

    /** Whether ads can be blocked on this page: ad blocking is on and the site is not excepted. */
    public boolean canBlock(String url) {
        return settings.isEnabled() && !isWhitelisted(url);
    }

    /**
     * The page's answer to one of its requests: an empty response when the request is blocked, else null (it
     * loads as usual). The page's own address (a main-frame request) is not blocked.
     */
    public WebResourceResponse intercept(String pageUrl, WebResourceRequest request) {
        // A null return lets the WebView load the request itself; for main frames shouldBlock is
        // not even asked.
        if (request.isForMainFrame() || !shouldBlock(pageUrl, request.getUrl().toString())) {
            return null;
        }
        // Zero bytes as plain text: the page gets an answer with no content instead of the
        // resource.
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Whether the request for url, made by the page at pageUrl, is blocked: ads can be blocked on the page,
     * an active rule matches the request and no "@@" exception rule does.
     */
    public boolean shouldBlock(String pageUrl, String url) {
        // canBlock is asked before the filter store is touched, so no rules are read while
        // blocking is off or no environment exists.
        if (url == null || !canBlock(pageUrl)) {
            return false;
        }
        String pageHost = lib.common.model.text.Crypto.getHost(pageUrl);
        List<FilterParser.Filter> rules = AppEnvironment.getFilterStore().getActiveRules();
        boolean blocked = false;
        for (FilterParser.Filter rule : rules) {
            if (rule.type == FilterParser.Filter.BLOCK && rule.matches(url, pageHost)) {
                blocked = true;
                break;
            }
        }
        // Exceptions are scanned only after a block rule matched, and rule order does not change
        // the result. Example: a block rule and an exception rule that both match url give false.
        if (blocked) {
            for (FilterParser.Filter rule : rules) {
                if (rule.type == FilterParser.Filter.ALLOW && rule.matches(url, pageHost)) {
                    return false;
                }
            }
        }
        return blocked;
    }
}
