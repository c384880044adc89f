/*
 * Builds the main screen in code: a vertical layout holds the page area on top and, below it, a
 * slider wrapping the toolbar, whose item view is the address text. The tabs model from the host
 * keeps each tab's WebView. This fragment creates pages lazily in pageOf, wires them to itself in
 * join, and shows the current one in showCurrent. Tab events from the model refresh the toolbar or
 * swap the shown page, and the web clients write address, title and favicon changes back into the
 * model and the history store.
 */
package app.ui.home;

import android.content.MutableContextWrapper;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import app.browser.common.proxy.WebViewProxy;
import app.browser.data.search.engine.SearchEngine;
import app.browser.env.AppEnvironment;
import app.browser.ui.homepage.HomepageCssWriter;
import app.browser.web.adblock.AdBlockManager;
import browser.centent.com.R;
import kit.widget.SliderLayout;
import lib.common.model.text.Crypto;
import lib.common.model.tab.TabEventListener;
import lib.common.model.tab.TabItem;
import lib.support.ui.util.DimenUtils;

/**
 * The main screen: the current tab's page (one WebView per tab, kept by the tabs model) above the bottom toolbar
 * {@link TabBar}. The toolbar's address view shows the page and opens the address bar; its five buttons run the
 * actions stored for toolbar slots 0-4 through the host.
 */
public class BrowserFragment extends Fragment implements TabEventListener {

    /** What the activity gives the main screen. */
    public interface Host {
        /**
         * Read once in onViewCreated. The pages live in this model, not in the fragment, so they
         * outlast a rebuilt view.
         */
        TabsModel getTabsModel();

        /** A toolbar button (slot 0-4) was pressed. */
        void onToolbarSlot(int slot);

        /** The address view was tapped (long: the page menu). */
        void onAddressClick(boolean longPress);

        /** No WebView could be created on this device. */
        void onWebViewUnavailable(int code);
    }

    /**
     * Null until onCreateView has run; showCurrent and updateBar check for that before using these
     * views.
     */
    public FrameLayout pageContainer;
    public TabBar tabBar;
    public TextView addressView;
    private TabsModel tabs;
    /**
     * Each fragment instance gets its own PageRules, so state toggled through it, such as gray
     * mode, belongs to this instance.
     */
    private final PageRules rules = new PageRules();

    private Host host() {
        // Casts the activity, so this throws if the activity does not implement Host or the
        // fragment is not attached.
        return (Host) requireActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        pageContainer = new FrameLayout(requireContext());
        // A height of 0 with weight 1 gives the page area all the space left after the toolbar.
        root.addView(pageContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        tabBar = new TabBar(requireContext());
        tabBar.setBackgroundColor(0xFFF1F3F4);
        // A strong slide on the toolbar runs the gesture slots 5 (one way) and 6 (the other), as the toolbar
        // settings page shows them.
        SliderLayout slider = new SliderLayout(requireContext());
        slider.setInterceptTouchEvent(true);
        slider.setSliderListener((value, released) -> {
            // Fires only on release, and only when the slide value reaches a magnitude of 0.8:
            // 0.85 gives slot 5, -0.9 gives slot 6, and 0.5 does nothing.
            if (released && Math.abs(value) >= 0.8) {
                host().onToolbarSlot(value > 0 ? 5 : 6);
            }
        });
        slider.addView(tabBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(slider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DimenUtils.getPixelSize(requireContext(), R.dimen.b)));
        addressView = new TextView(requireContext());
        addressView.setSingleLine(true);
        addressView.setEllipsize(TextUtils.TruncateAt.END);
        addressView.setGravity(Gravity.CENTER_VERTICAL);
        // These padding values are raw pixels, not dp.
        addressView.setPadding(24, 0, 24, 0);
        addressView.setTextColor(0xFF202124);
        addressView.setHint(R.string.nx);
        addressView.setOnClickListener(v -> host().onAddressClick(false));
        addressView.setOnLongClickListener(v -> {
            host().onAddressClick(true);
            // Returning true consumes the long press, so the click listener does not also fire.
            return true;
        });
        tabBar.setItemView(addressView);
        tabBar.setOnItemClickListener(this::onToolbarClick);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabs = host().getTabsModel();
        tabs.addTabEventListener(this);
        applyFullscreen();
        PrivacyScreen.apply(this);
        // Applies the stored proxy setting before any page is created or joined on this screen.
        WebViewProxy.apply(AppEnvironment.getProxyConfigStore().getAppliedConfig());
        // An empty model gets one tab for the home page. Otherwise the pages that already exist
        // are wired again and the current one is shown.
        if (tabs.size() == 0) {
            tabs.open(homePage(), true);
        } else {
            // after the screen that was closed has saved its values
            view.post(this::applySettings);
            // pages kept while the screen was made again (it turned) load, download and ask through this one now
            for (TabItem tab : tabs.getTabs()) {
                if (tabs.getPage(tab) != null) {
                    // join points the page's context wrapper at this fragment and replaces its
                    // clients, so callbacks no longer reach the screen that was closed.
                    join(tab, tabs.getPage(tab));
                }
            }
            // currentPage creates the current tab's WebView if that tab had none yet.
            showCurrent();
        }
    }

    /** Applies the settings and site rules again to every open page (a settings screen or a switch changed them). */
    public void applySettings() {
        // Guards against calls that arrive before onViewCreated or after the fragment has left its
        // activity.
        if (tabs == null || getActivity() == null) {
            return;
        }
        applyFullscreen();
        for (TabItem tab : tabs.getTabs()) {
            if (tabs.getPage(tab) != null) {
                // The tab's kept address is passed, so the designed page is matched as about:home
                // rather than as its file URL.
                rules.apply(tabs.getPage(tab), tab.getUrl());
            }
        }
    }

    /** Menu item 33: gray mode on or off for every page. */
    public void toggleGray() {
        rules.toggleGray();
        applySettings();
    }

    @Override
    public void onDestroyView() {
        // Pages are taken out of the container but stay in the model, so a rebuilt screen finds
        // them and joins them again in onViewCreated.
        tabs.removeTabEventListener(this);
        pageContainer.removeAllViews();
        super.onDestroyView();
    }

    /** The address a new tab opens: the home page setting. */
    public static String homePage() {
        String home = AppEnvironment.getSettings().getHomeUrl();
        // A null or empty setting gives about:blank.
        return TextUtils.isEmpty(home) ? "about:blank" : home;
    }

    /**
     * What the WebView loads for an address: about:home is the home page design's page, written from the design
     * settings as the design preview loads it.
     */
    static String pageUrl(String url) {
        // Only the exact string about:home is rewritten; every other address passes through
        // unchanged.
        if (!"about:home".equals(url)) {
            return url;
        }
        try {
            // Writes the designed page from the settings and loads the address that write returns;
            // nameOf later maps that file URL back to about:home. If writing fails, the page is
            // blank.
            return HomepageCssWriter.write(AppEnvironment.getInstance().getContext(), AppEnvironment.getSettings());
        } catch (IOException e) {
            return "about:blank";
        }
    }

    private void onToolbarClick(View view) {
        int id = view.getId();
        // Maps toolbar view ids to slots 0 to 4, with the tab counter's id as slot 3. Any other id
        // gives -1 and is ignored.
        int slot = id == TabBar.tabIdOne ? 0 : id == TabBar.tabIdTwo ? 1 : id == TabBar.tabIdThree ? 2
                : id == TabBar.countTextId ? 3 : id == TabBar.tabIdFive ? 4 : -1;
        if (slot >= 0) {
            host().onToolbarSlot(slot);
        }
    }

    /** The current tab's WebView, created (and loaded) on first use; null when none can be made. */
    public WebView currentPage() {
        // Null before onViewCreated, when no tab is current, or when the WebView cannot be
        // created.
        TabItem tab = tabs == null ? null : tabs.getCurrent();
        return tab == null ? null : pageOf(tab);
    }

    /** The address shown and kept for a page the WebView loaded: the designed page is about:home. */
    private String nameOf(String url) {
        File designed = new File(requireContext().getFilesDir(), HomepageCssWriter.HTML_FILE);
        // Only the exact file URL of the designed HTML in the files directory matches. Any other
        // URL is returned unchanged, so history and the address view show about:home for that page
        // alone.
        return ("file://" + designed.getAbsolutePath()).equals(url) ? "about:home" : url;
    }

    private WebView pageOf(TabItem tab) {
        // A page already kept in the model is reused and not loaded again.
        WebView page = tabs.getPage(tab);
        if (page != null) {
            return page;
        }
        try {
            // The wrapper lets join swap the base context to a later fragment's context without
            // rebuilding the page.
            page = new WebView(new MutableContextWrapper(requireContext()));
        } catch (RuntimeException e) {
            // Creating a WebView can throw at runtime on a device with no usable WebView. The code
            // passed is 1 when the message mentions webview in any case, and 0 otherwise.
            host().onWebViewUnavailable(
                    e.getMessage() != null && e.getMessage().toLowerCase(Locale.ROOT).contains("webview") ? 1 : 0);
            return null;
        }
        // join runs before putPage, so the page already has its clients when the model first hands
        // it out.
        join(tab, page);
        tabs.putPage(tab, page);
        // A tab with an empty address is not loaded. openWindow relies on this, because the opener
        // fills the new page through the transport.
        if (!TextUtils.isEmpty(tab.getUrl())) {
            page.loadUrl(pageUrl(tab.getUrl()), PageRules.headers());
        }
        return page;
    }

    /** Gives a tab's page, new or kept from the screen made before this one, this screen's context and clients. */
    private void join(TabItem tab, WebView page) {
        ((MutableContextWrapper) page.getContext()).setBaseContext(requireContext());
        rules.apply(page, tab.getUrl());
        // The same PageScripts object is exposed to the page's JavaScript under PageScripts.BRIDGE
        // and is told when each load starts and finishes.
        PageScripts scripts = PageScripts.of(page);
        page.addJavascriptInterface(scripts, PageScripts.BRIDGE);
        page.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.startsWith("about:search?")) {
                    // the designed home page's search box (its one field, q)
                    load(Crypto.decode(url.substring(url.indexOf('=') + 1)));
                    return true;
                }
                // Every other navigation is left to the page rules.
                return rules.navigate(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                rules.apply(view, url);
                // nameOf keeps the designed page as about:home in the tab, the history and the
                // address view.
                tab.setUrl(nameOf(url));
                tab.setFavicon(favicon);
                tabs.changed(tab);
                // The history entry is written as the load starts, with the title the tab holds at
                // that moment; onReceivedTitle later sets the title for this address.
                AppEnvironment.getHistoryStore().record(tab.getUrl(), tab.getTitle());
                scripts.onPageStarted();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // WebView calls this off the main thread. PageRules.hold answers first, and only
                // requests it does not hold go to the ad blocker, checked against the tab's kept
                // address.
                WebResourceResponse held = PageRules.hold(request);
                return held != null ? held : AdBlockManager.getInstance().intercept(tab.getUrl(), request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                scripts.onPageFinished(view, url);
            }
        });
        page.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                tab.setTitle(title);
                tabs.changed(tab);
                AppEnvironment.getHistoryStore().setTitle(tab.getUrl(), title);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                return openWindow(view, isUserGesture, resultMsg);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // The tab's page is looked up from the model rather than taken from a view
                // argument, so the rules get the page this tab currently owns.
                rules.onPermissionRequest(tabs.getPage(tab), request);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                rules.onGeolocation(tabs.getPage(tab), origin, callback);
            }
        });
        // Each download creates a repository from the current context and saves into the current
        // path held by AppEnvironment.
        page.setDownloadListener((url, userAgent, disposition, mime, length) -> lib.support.download.RepositoryFactory
                .create(requireContext()).download(url, disposition, mime, AppEnvironment.getInstance().getCurrentPath()));
    }

    /** A page opens a new window (multiple windows on): it opens as a tab, behind the current one with links in
     * background; a pop-up the user did not ask for is refused where pop-ups are blocked. */
    private boolean openWindow(WebView view, boolean userGesture, Message resultMsg) {
        // Only a window the user did not trigger is checked against the pop-up rule; a user
        // gesture always gets a tab.
        if (!userGesture && rules.blocksPopups(view.getUrl())) {
            return false;
        }
        // The new tab has an empty address, so pageOf creates and joins its WebView without
        // loading anything. The second argument is the negated isFeatureBetaTwo flag.
        WebView page = pageOf(tabs.open("", !AppEnvironment.getSettings().getExtendedFlags().isFeatureBetaTwo()));
        if (page == null) {
            // Returning false tells WebView that no window was created.
            return false;
        }
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(page);
        resultMsg.sendToTarget();
        return true;
    }

    private void showCurrent() {
        if (pageContainer == null) {
            return;
        }
        // The page is fetched, and created if needed, before the container is cleared.
        WebView page = currentPage();
        pageContainer.removeAllViews();
        if (page != null) {
            // A view that already has a parent cannot be added elsewhere, so the page is first
            // detached from any parent it still has.
            if (page.getParent() instanceof ViewGroup) {
                ((ViewGroup) page.getParent()).removeView(page);
            }
            pageContainer.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        updateBar();
    }

    private void updateBar() {
        if (tabBar == null) {
            return;
        }
        tabBar.setTabSize(tabs.size());
        TabItem tab = tabs.getCurrent();
        // Shows the title, or the address while the title is empty; with no current tab it shows
        // nothing.
        String text = tab == null ? "" : TextUtils.isEmpty(tab.getTitle()) ? tab.getUrl() : tab.getTitle();
        // about:blank is shown as empty text, so the hint appears instead.
        addressView.setText("about:blank".equals(text) ? "" : text);
    }

    /** Loads an address or, for other text, the search engine's results for it into the current tab. */
    public void load(String input) {
        TabItem tab = tabs.getCurrent();
        // Null, empty and whitespace-only input, and calls with no current tab, do nothing.
        if (tab == null || TextUtils.isEmpty(input) || TextUtils.isEmpty(input.trim())) {
            return;
        }
        // Crypto.toUrl builds the address to load from the trimmed input and the engine's search
        // URL.
        String url = Crypto.toUrl(input.trim(), searchUrl());
        tab.setUrl(url);
        tab.setTitle("");
        tabs.changed(tab);
        // The history entry starts with an empty title; onReceivedTitle fills it in later.
        AppEnvironment.getHistoryStore().record(url, "");
        WebView page = currentPage();
        if (page != null) {
            rules.apply(page, url);
            // The address goes through pageUrl, so typing about:home loads the designed page.
            page.loadUrl(pageUrl(url), PageRules.headers());
        }
    }

    /** The search URL of the chosen engine (the first built-in one, after the custom entry, when none is). */
    private static String searchUrl() {
        int engineId = AppEnvironment.getSettings().getSearchEngineId();
        List<SearchEngine> engines = AppEnvironment.getInstance().getSearchEngines();
        // The fallback is the entry at index 1, so the list needs at least two entries. A setting
        // that matches no id uses that entry, and when several engines share the id, the last
        // match wins.
        SearchEngine engine = engines.get(1);
        for (SearchEngine candidate : engines) {
            if (candidate.getId() == engineId) {
                engine = candidate;
            }
        }
        return engine.getValue();
    }

    /** Applies the full screen setting to the window. */
    public void applyFullscreen() {
        if (AppEnvironment.getSettings().isFullscreen()) {
            // Adds or clears only the fullscreen flag and leaves every other window flag as it
            // was.
            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onTabAdded(TabItem data, int pos) {
        updateBar();
        // The badge animates only when a tab is added, not when one is removed or changed.
        tabBar.animateBadge();
    }

    @Override
    public void onTabRemoved(int pos) {
        updateBar();
    }

    @Override
    public void onTabChanged(TabItem data, int pos) {
        updateBar();
    }

    @Override
    public void onTabMoved(int position, int offset) {
    }

    @Override
    public void onCurrentTabChanged(int position, int offset, int selectedPosition) {
        // A different current tab means a different page, so the page area is rebuilt and not just
        // the toolbar text.
        showCurrent();
    }
}
