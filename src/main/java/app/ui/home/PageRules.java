/*
 * Turns stored settings, the Content loading hold mask and a host's site record into WebView
 * state, request answers and dialogs. apply runs before a load, and navigate runs it again for
 * each followed link, so the target host's rules are in place before that page loads. Both resolve
 * the host through siteOf, and a record value wins only where the record says it has one. Camera,
 * microphone and location requests all pass through answer before any dialog is shown. The only
 * per-instance state is the gray switch, which every page applied through this instance shares.
 */
package app.ui.home;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.browser.data.search.engine.SearchEngine;
import app.browser.data.site.SiteRecord;
import app.browser.env.AppEnvironment;
import app.core.common.util.SearchProfiles;
import app.settings2.BrowserSettings;
import app.settings2.FeatureFlags;
import browser.centent.com.R;
import lib.support.ui.dialog.AlertDialogBuilder;

/**
 * What the settings screens, the menu switches and the site rules set for a page: applied to its WebView (settings,
 * cookies, its look), the headers its loads carry, and the answers to what it asks for. For a page whose host has a
 * record in the site store (switched on), each value the record holds wins over the global one, as the site detail
 * page shows them.
 */
public class PageRules {
    /** Text sizes of R.array.g (default, small, large, extra large), in percent. */
    private static final int[] TEXT_SIZES = {100, 75, 150, 200};
    /**
     * Outcomes of answer for one requested resource: refuse it, put it to the user in a dialog, or
     * allow it without asking.
     */
    private static final int DENY = 0;
    private static final int ASK = 1;
    private static final int GRANT = 2;

    /** Gray mode (menu item 33), for every page until switched off. */
    private boolean gray;

    /**
     * Only flips the flag; a page shows the change on its next apply, where applyLook reads it.
     */
    public void toggleGray() {
        gray = !gray;
    }

    /** The switched-on rules of the address's host, or null. */
    static SiteRecord siteOf(String url) {
        // Uri.parse gives no host for an opaque address such as about:home, so such pages get only
        // the global values.
        String host = url == null ? null : Uri.parse(url).getHost();
        SiteRecord site = TextUtils.isEmpty(host) ? null : AppEnvironment.getSiteStore().find(host);
        return site != null && site.isEnabled() ? site : null;
    }

    /** Applies the settings and the rules of the address's host to the page (before it loads the address). */
    public void apply(WebView page, String url) {
        BrowserSettings settings = AppEnvironment.getSettings();
        FeatureFlags flags = settings.getExtendedFlags();
        // Options -> Content loading: 1 images, 2 scripts, 4 videos load only when allowed (the others: hold).
        int held = settings.getFlagMask();
        SiteRecord site = siteOf(url);
        Context context = page.getContext();
        WebSettings web = page.getSettings();
        int size = settings.getZoomLevel();
        float scale = flags.isFontOptionEnabled() ? context.getResources().getConfiguration().fontScale : 1;
        // Text zoom is getSortOrder times the chosen size percentage times the font scale; a size
        // outside 1 to 3 falls back to index 0. Example: getSortOrder 100, size 2 and scale 1.2
        // give round(100 * 150 / 100 * 1.2) = 180.
        web.setTextZoom(Math.round(settings.getSortOrder() * TEXT_SIZES[size > 0 && size < 4 ? size : 0] / 100f * scale));
        web.setUserAgentString(userAgent(context, site));
        // Scripts are off when the JS filter flag is set or bit 2 is held; a site record has no
        // say here.
        web.setJavaScriptEnabled(!flags.isJsFilterEnabled() && (held & 2) == 0);
        // The site's own images value wins when it has one; otherwise images need the global
        // switch on and bit 1 not held.
        web.setLoadsImagesAutomatically(site != null && site.hasImagesSetting() ? site.isImagesEnabled(true)
                : flags.isImagesEnabled() && (held & 1) == 0);
        // Same order for autoplay; the global branch also forces a user gesture while videos (bit
        // 4) are held.
        web.setMediaPlaybackRequiresUserGesture(site != null && site.hasAutoplaySetting() ? !site.isAutoplayAllowed(false)
                : !flags.isAutoplayAllowed() || (held & 4) != 0);
        web.setSupportMultipleWindows(flags.isMultiWindowEnabled());
        web.setJavaScriptCanOpenWindowsAutomatically(!blocksPopups(url));
        web.setGeolocationEnabled(flags.isFeatureC());
        // Saved pages and the home page design (about:home) are written under the app's files folder.
        web.setAllowFileAccess("about:home".equals(url) || url != null && url.startsWith("file://" + context.getFilesDir().getAbsolutePath()));
        // A site cookie mode of 0 means the record has none; mode 2 refuses cookies and any other
        // value accepts them.
        int cookies = site != null && site.getCookieMode() != 0 ? site.getCookieMode() : flags.getCookieMode();
        // The global branch yields only 3 or 2, so third-party cookies are accepted only for a
        // site whose record sets mode 1.
        int thirdParty = site != null && site.getThirdPartyCookieMode() != 0 ? site.getThirdPartyCookieMode()
                : flags.isStrictThirdPartyCookies() ? 3 : 2;
        // CookieManager is one instance for the whole process, so first-party acceptance is
        // whatever the last applied page set.
        CookieManager.getInstance().setAcceptCookie(cookies != 2);
        CookieManager.getInstance().setAcceptThirdPartyCookies(page, thirdParty == 1);
        // Dark pages (the site detail's row on the "location" fields): the site's own value, else always (global
        // "everywhere") or with night mode.
        boolean dark = site != null && site.hasLocationSetting() ? site.isLocationEnabled(false)
                : flags.isAllowedEverywhere() || flags.isAllowedByDefault() && isNight(context, flags);
        applyLook(page, dark);
    }

    /**
     * Options -> Content loading for what WebSettings has no switch for: 8 fonts, 16 style sheets and 32 frames are
     * answered empty while held; null lets the request through.
     */
    public static WebResourceResponse hold(WebResourceRequest request) {
        int held = AppEnvironment.getSettings().getFlagMask();
        // Lowercasing lets .WOFF2 or .CSS match too; a request without a path is tested as "".
        String path = request.getUrl().getPath() == null ? "" : request.getUrl().getPath().toLowerCase();
        // String.valueOf turns a missing Accept header into "null", which starts with none of the
        // types checked below.
        String accept = String.valueOf(request.getRequestHeaders().get("Accept"));
        // matches needs the whole path and the path excludes the query, so "/f/a.woff2?v=3"
        // matches while "/f/a.woff2x" does not.
        boolean font = path.matches(".*\\.(woff2?|ttf|otf|eot)");
        boolean css = path.endsWith(".css") || accept.startsWith("text/css");
        boolean frame = !request.isForMainFrame() && accept.startsWith("text/html");
        // Example: mask 24 (8 + 16) empties fonts and style sheets while frames still load.
        if (font && (held & 8) != 0 || css && (held & 16) != 0 || frame && (held & 32) != 0) {
            return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
        }
        return null;
    }

    /** Night mode as the menu's night mode item shows it: on, or following a dark system. */
    static boolean isNight(Context context, FeatureFlags flags) {
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return flags.isNightMode() || flags.isFollowSystem() && mode == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Dark pages invert the page's colours and gray mode takes them out, through a colour filter on its layer. */
    private void applyLook(WebView page, boolean dark) {
        if (!dark && !gray) {
            page.setLayerType(View.LAYER_TYPE_NONE, null);
            return;
        }
        ColorMatrix matrix = new ColorMatrix();
        if (gray) {
            matrix.setSaturation(0);
        }
        if (dark) {
            // postConcat applies this after the gray step: each of R, G, B becomes 255 minus
            // itself and alpha stays, so 255 turns to 0 and 200 to 55.
            matrix.postConcat(new ColorMatrix(new float[]{-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255,
                    0, 0, 0, 1, 0}));
        }
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        page.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
    }

    /** The user agent chosen for the site, else the one chosen in the user agents list; null is the WebView's. */
    public static String userAgent(Context context, SiteRecord site) {
        // A site id of ENGINE_DEFAULT defers to the global user agent choice; any other site id
        // wins.
        int id = site == null || site.getSearchEngineId() == SiteRecord.ENGINE_DEFAULT
                ? AppEnvironment.getSettings().getUserAgentId() : site.getSearchEngineId();
        if (id == SiteRecord.ENGINE_CUSTOM) {
            return site.getSearchUrl(null);
        }
        // Other ids are looked up in the list SearchProfiles loads; an entry with an empty value,
        // or an id not in the list, gives null.
        for (SearchEngine entry : SearchProfiles.loadAll(context)) {
            if (entry.getId() == id) {
                return TextUtils.isEmpty(entry.getValue()) ? null : entry.getValue();
            }
        }
        return null;
    }

    /** Whether the address's page may not open windows by itself. */
    public boolean blocksPopups(String url) {
        SiteRecord site = siteOf(url);
        FeatureFlags flags = AppEnvironment.getSettings().getExtendedFlags();
        // Site popup mode 0 means none set, 1 allows and any other value blocks; globally
        // isFeatureOmicron blocks regardless, else only mode 1 allows.
        return site != null && site.getPopupMode() != 0 ? site.getPopupMode() != 1
                : flags.isFeatureOmicron() || flags.getPopupMode() != 1;
    }

    /** The request headers of the page's loads: do not track, and global privacy control with it. */
    public static Map<String, String> headers() {
        FeatureFlags flags = AppEnvironment.getSettings().getExtendedFlags();
        Map<String, String> headers = new HashMap<>();
        if (flags.isPrivacyEnabled()) {
            headers.put("DNT", "1");
            if (!flags.isSecondaryOptionDisabled()) {
                headers.put("Sec-GPC", "1");
            }
        }
        return headers;
    }

    /**
     * A link the page follows: the rules of its host apply, and a plain web page load is made again with the headers
     * when there are any. True when it was.
     */
    public boolean navigate(WebView page, WebResourceRequest request) {
        String url = request.getUrl().toString();
        apply(page, url);
        Map<String, String> headers = headers();
        // With no headers the WebView keeps its own load; subframes, redirects, non-GET and
        // non-http(s) loads are also left alone, since loadUrl would reissue them as a plain
        // top-level GET. The "http" prefix also covers https.
        if (headers.isEmpty() || !request.isForMainFrame() || request.isRedirect() || !"GET".equals(request.getMethod())
                || !url.startsWith("http")) {
            return false;
        }
        page.loadUrl(url, headers);
        return true;
    }

    /** The page asks for the microphone or the camera. */
    public void onPermissionRequest(WebView page, PermissionRequest request) {
        SiteRecord site = siteOf(request.getOrigin().toString());
        FeatureFlags flags = AppEnvironment.getSettings().getExtendedFlags();
        List<String> granted = new ArrayList<>();
        List<String> asked = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (String resource : request.getResources()) {
            boolean audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource);
            boolean video = PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource);
            // Example: microphone with no site value and the global microphone switch on gives
            // ASK; camera whose record allows it gives GRANT; any other resource is DENY and lands
            // in neither list.
            int answer = audio ? answer(site != null && site.hasMicrophoneSetting(), site != null && site.isMicrophoneAllowed(false), flags.isMicrophoneAllowed(), flags)
                    : video ? answer(site != null && site.hasCameraSetting(), site != null && site.isCameraAllowed(false), flags.isCameraAllowed(), flags)
                    : DENY;
            if (answer == GRANT) {
                granted.add(resource);
            } else if (answer == ASK) {
                asked.add(resource);
                labels.add(page.getContext().getString(audio ? R.string.page_microphone : R.string.page_camera));
            }
        }
        // With nothing to ask, the request is answered at once with whatever was granted, possibly
        // nothing.
        if (asked.isEmpty()) {
            finish(request, granted);
            return;
        }
        // One dialog covers every asked resource and its answer applies to all of them; resources
        // granted outright stay granted either way.
        ask(page, request.getOrigin().getHost(), TextUtils.join(", ", labels), allowed -> {
            if (allowed) {
                granted.addAll(asked);
            }
            finish(request, granted);
        });
    }

    private static void finish(PermissionRequest request, List<String> granted) {
        if (granted.isEmpty()) {
            request.deny();
        } else {
            request.grant(granted.toArray(new String[0]));
        }
    }

    /** The page asks for the location: with the location switch on the user answers, else it is refused. */
    public void onGeolocation(WebView page, String origin, GeolocationPermissions.Callback callback) {
        FeatureFlags flags = AppEnvironment.getSettings().getExtendedFlags();
        // With no own value passed the result is never GRANT: ASK with the location switch on and
        // requests not disabled, else DENY.
        if (answer(false, false, flags.isLocationEnabled(), flags) == ASK) {
            ask(page, Uri.parse(origin).getHost(), page.getContext().getString(R.string.page_location),
                    allowed -> callback.invoke(origin, allowed, false));
        } else {
            callback.invoke(origin, false, false);
        }
    }

    /** The site's own answer when it has one, else asked when the global switch is on; none with requests off. */
    private static int answer(boolean own, boolean allowed, boolean global, FeatureFlags flags) {
        if (flags.isGlobalPermissionDisabled()) {
            return DENY;
        }
        // Disabled requests override even a site's own allow; own true with allowed false gives
        // DENY, own false with global true gives ASK.
        return own ? allowed ? GRANT : DENY : global ? ASK : DENY;
    }

    private static void ask(WebView page, String host, String what, ValueCallback<Boolean> done) {
        // Not cancelable, so the dialog ends only through one of its two buttons and done is
        // called once.
        AlertDialogBuilder.create(page.getContext()).setTitle(host)
                .setMessage(page.getContext().getString(R.string.page_asks, what)).setCancelable(false)
                .setPositiveButton(R.string.bo, (view, result) -> done.onReceiveValue(true))
                .setNegativeButton(R.string.c9, (view, result) -> done.onReceiveValue(false)).show();
    }
}
