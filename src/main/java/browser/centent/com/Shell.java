/*
 * Runs the browser as one activity with one frame container: the agreement or the main browser
 * screen is its root, other screens replace it with back stack, and sheets are added over it. The
 * tab model lives in a retained view model, and a fragment lifecycle callback registered before
 * restoration hands tabs, script commands and listeners to each sheet as it attaches. Toolbar
 * slots resolve to stored or default action numbers for runAction. Menu sheet results arrive as
 * fragment results for onMenuItem, which reuses runAction for several items, and each action looks
 * up the current page again because it may be absent.
 */
package browser.centent.com;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.address.UrlInputFragment;
import app.browser.data.bookmark.Bookmark;
import app.browser.data.request.BookmarkRequest;
import app.browser.env.AppEnvironment;
import app.bookmark.edit.BookmarkPagerFragment;
import app.bookmarks.FolderPickerDialog;
import app.bookmarks.ui.BookmarksHostFragment;
import app.filters.AdblockSettingsFragment;
import app.history.HistoryHostFragment;
import app.list.view.SiteDetailFragment;
import app.privacy.ui.PrivacyAgreementFragment;
import app.records.ui.RecordsPagerFragment;
import app.scan.QrScanFragment;
import app.script.ScriptListFragment;
import app.script.rules.ShareUtils;
import app.settings.FontSettingsFragment;
import app.settings.PermissionsFragment;
import app.settings.SettingsFragment2;
import app.settings.SettingsMenuFragment;
import app.settings.UserAgentFragment;
import app.settings2.BrowserSettings;
import app.settings2.FeatureFlags;
import app.ui.home.AutoScroller;
import app.ui.home.BrowserFragment;
import app.ui.home.TabsModel;
import app.webview.WebViewErrorFragment;
import browser.menu.MenuEditFragment;
import browser.menu.MenuSheetFragment;
import browser.ui.sheets.ControlBarFragment;
import browser.ui.sheets.HostFragment;
import browser.ui.sheets.MenuFragment;
import browser.ui.sheets.TabsFragment;
import h.a.v.readaloud.ReadAloudLauncher;
import lib.common.model.tab.TabItem;
import lib.kit.ui.util.ContainerIds;
import lib.support.ui.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The main activity: shows the agreement on first run, then the main screen; every screen opens in its main
 * container with back stack. It runs the toolbar actions (0-20, ActionTitles) and the menu sheet's items
 * (1-35, MenuItemFactory): each opens its screen or sheet, flips its setting, or acts on the current tab.
 */
public class Shell extends FragmentActivity implements BrowserFragment.Host {

    /** Internal action of toolbar slot 3 by default: the tabs sheet. */
    private static final int ACTION_TABS = 100;
    /** What toolbar slots 0-6 do while their stored action is 0 ("default"): back, forward, home, tabs, menu; the
     * two slide gestures nothing. */
    private static final int[] DEFAULT_ACTIONS = {12, 13, 19, ACTION_TABS, 4, 0, 0};

    /**
     * Shared with the retained KeptTabs view model; set in onCreate before any fragment can attach
     * and ask for it.
     */
    private TabsModel tabs;
    /**
     * Gets the page through a method reference, so each scroll step acts on whatever page is
     * current at that moment.
     */
    private final AutoScroller autoScroller = new AutoScroller(this::currentPage);
    /**
     * Kept per activity instance; it stops repeated unavailability calls from stacking error
     * screens.
     */
    private boolean webViewErrorShown;

    /** The open tabs, kept while the activity is made again (rotation, menu item 30's orientations). */
    public static class KeptTabs extends ViewModel {
        /**
         * Built once per view model, with its home page supplied by BrowserFragment.homePage.
         */
        final TabsModel tabs = new TabsModel(BrowserFragment::homePage);
    }

    /** Back on the main screen goes back in the page while it can; then it leaves as before. */
    private final OnBackPressedCallback pageBack = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // The page is asked only while nothing is on the back stack; otherwise page is null
            // and back goes on to the dispatcher.
            WebView page = getSupportFragmentManager().getBackStackEntryCount() == 0 ? currentPage() : null;
            if (page != null && page.canGoBack()) {
                page.goBack();
            } else {
                // Disabled during the nested dispatch so that it reaches the next callback or the
                // activity's default instead of this callback again, then enabled right after for
                // the next press.
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first, because the settings, repositories and agreement state read below come from
        // it.
        AppEnvironment.init(this);
        // The provider returns the same KeptTabs after a configuration change, so the tabs are not
        // opened again.
        tabs = new ViewModelProvider(this).get(KeptTabs.class).tabs;
        // before super.onCreate, which brings back the sheets that were open when the activity was made again
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment fragment, Context context) {
                // Registered as recursive, so sheets added to child fragment managers, such as the
                // records sheet in the browser's child manager, are joined too.
                joinSheet(fragment);
            }
        }, true);
        super.onCreate(savedInstanceState);
        // Bound to this activity's lifecycle, so the callback is dropped when the activity is
        // destroyed.
        getOnBackPressedDispatcher().addCallback(this, pageBack);
        FrameLayout container = new FrameLayout(this);
        // Every screen and sheet goes into this id, so the container must carry it on each
        // creation for restored fragments to find it.
        container.setId(ContainerIds.main);
        setContentView(container);
        // These listeners follow this activity's lifecycle and are registered again on each
        // creation; a result set while the activity is stopped is delivered once it starts again.
        getSupportFragmentManager().setFragmentResultListener("menu_result", this,
                (key, result) -> onMenuItem(result.getInt("id"), result.getBoolean("long_pressed")));
        getSupportFragmentManager().setFragmentResultListener("input", this,
                (key, result) -> onInput(result.getString("input")));
        // QR scan results take the same path as typed input.
        getSupportFragmentManager().setFragmentResultListener("qrcode", this,
                (key, result) -> onInput(result.getString("qrcode")));
        getSupportFragmentManager().setFragmentResultListener(BookmarksHostFragment.RESULT_OPEN_URL, this,
                (key, result) -> openUrl(result.getString(BookmarksHostFragment.KEY_URL),
                        result.getInt(BookmarksHostFragment.KEY_MODE)));
        // The stored orientation setting is applied on every creation.
        applyOrientation();
        app.browser.download.NotificationPermission.askOnFirstDownload(this);
        // Only on a fresh start: after a recreation the fragment manager restores the screens and
        // sheets on its own, and showing them here again would duplicate them.
        if (savedInstanceState == null) {
            // Agreement state 1 shows the main screen at once; any other value shows the agreement
            // first, and the launch intent is then not handled.
            if (AppEnvironment.getInstance().getAgreementState() == 1) {
                showMainScreen();
                handleIntent(getIntent());
            } else {
                showRoot(new PrivacyAgreementFragment());
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents that arrive before the agreement is accepted are ignored.
        if (AppEnvironment.getInstance().getAgreementState() == 1) {
            handleIntent(intent);
        }
    }

    /** The download notifications reach the downloads screen through Trampoline. */
    private void handleIntent(Intent intent) {
        // Comparing from the constant's side also copes with an intent that has no such extra.
        if (intent != null && Trampoline.OPEN_DOWNLOADS.equals(intent.getStringExtra(Trampoline.EXTRA_OPEN))) {
            open(HostFragment.class, null);
        }
    }

    /**
     * Called by the agreement screen once the user accepts it.
     */
    public void onAgreementAccepted() {
        showMainScreen();
    }

    private void showMainScreen() {
        showRoot(new BrowserFragment());
    }

    /**
     * commitNow makes the browser findable by its tag right after this call. Replacing without
     * back stack makes this the screen that back leaves from, and it drops the agreement screen.
     */
    private void showRoot(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(ContainerIds.main, fragment, fragment instanceof BrowserFragment ? "browser" : null)
                .commitNow();
    }

    /** A screen in place of the current one, with back stack. */
    private void open(Class<? extends Fragment> screen, Bundle args) {
        // Replacing removes the main screen while this screen is open, and popping the back stack
        // brings it back. The commit is asynchronous, so the screen exists only after the
        // transaction has run.
        getSupportFragmentManager().beginTransaction().setReorderingAllowed(true)
                .replace(ContainerIds.main, screen, args).addToBackStack(null).commit();
    }

    /** A sheet or bar over the main screen, with back stack. */
    private void showOver(Fragment fragment) {
        // Added on top, so the main screen stays underneath and keeps its state; back removes only
        // the sheet.
        getSupportFragmentManager().beginTransaction().setReorderingAllowed(true)
                .add(ContainerIds.main, fragment).addToBackStack(null).commit();
    }

    private BrowserFragment browser() {
        // Null before the main screen is shown, for example while the agreement is up.
        return (BrowserFragment) getSupportFragmentManager().findFragmentByTag("browser");
    }

    private WebView currentPage() {
        BrowserFragment browser = browser();
        // A browser fragment without a context is not attached, so it is not asked for its page.
        return browser == null || browser.getContext() == null ? null : browser.currentPage();
    }

    private String currentUrl() {
        TabItem tab = tabs.getCurrent();
        // Null while no tab is current; callers pass that on or skip their work.
        return tab == null ? null : tab.getUrl();
    }

    private String currentTitle() {
        TabItem tab = tabs.getCurrent();
        return tab == null ? null : tab.getTitle();
    }

    // ---------------- BrowserFragment.Host ----------------

    @Override
    public TabsModel getTabsModel() {
        return tabs;
    }

    @Override
    public void onToolbarSlot(int slot) {
        BrowserSettings settings = AppEnvironment.getSettings();
        // Slot n's stored action comes from the n-th getter here, in this fixed order, so slot
        // must be 0 to 6.
        int[] stored = {settings.getProxyPort(), settings.getWindowHeight(), settings.getLoadCount(),
                settings.getMenuOrder(), settings.getTimeout(), settings.getSavedPosition(), settings.getTotal()};
        // Zero means the slot's default. A slot 3 stored as 0 runs DEFAULT_ACTIONS[3], which is
        // ACTION_TABS and opens the tabs sheet, while a stored 7 pages up whatever the slot.
        runAction(stored[slot] != 0 ? stored[slot] : DEFAULT_ACTIONS[slot]);
    }

    @Override
    public void onAddressClick(boolean longPress) {
        if (longPress) {
            showPageMenu();
        } else {
            showAddressBar();
        }
    }

    @Override
    public void onWebViewUnavailable(int code) {
        // Called while the main screen is being shown (inside its commitNow): the error screen replaces it after that.
        if (!webViewErrorShown) {
            // Set before the transaction, so a second call made before the transaction runs does
            // nothing.
            webViewErrorShown = true;
            Fragment error = new WebViewErrorFragment();
            error.setArguments(WebViewErrorFragment.createArgs(code));
            // A plain commit, queued to run after the commitNow in progress has finished.
            getSupportFragmentManager().beginTransaction().replace(ContainerIds.main, error).commit();
        }
    }

    // ---------------- results ----------------

    /** The address bar's result: an address or search text for the current tab, or a tab to switch to. */
    private void onInput(String input) {
        if (input == null) {
            return;
        }
        // A prefixed tab id switches tabs: "VIA-SWITCH-TAB:42" selects the tab with id 42 if it is
        // still open. The part after the prefix must be an integer, or parseInt throws.
        if (input.startsWith("VIA-SWITCH-TAB:")) {
            TabItem tab = tabs.findById(Integer.parseInt(input.substring("VIA-SWITCH-TAB:".length())));
            if (tab != null) {
                tabs.select(tabs.getTabs().indexOf(tab));
            }
        } else if (browser() != null) {
            // All other input loads in the current tab, and it is dropped while there is no
            // browser screen.
            browser().load(input);
        }
    }

    /** A page opened from bookmarks, history or saved pages: mode 0 current tab, 1 background tab, 2 new tab. */
    private void openUrl(String url, int mode) {
        if (url == null) {
            return;
        }
        if (mode == 0) {
            onInput(url);
        } else {
            // Every mode other than 0 opens a new tab. The flag passed is true only for mode 2, so
            // unknown modes act like 1.
            tabs.open(url, mode == 2);
        }
    }

    // ---------------- toolbar actions (ActionTitles 1-20) ----------------

    public void runAction(int action) {
        // Looked up once. It may be null, and page actions then do nothing.
        WebView page = currentPage();
        switch (action) {
            case 1:
                open(HistoryHostFragment.class, HistoryHostFragment.createArgs(HistoryHostFragment.PAGE_HISTORY));
                break;
            case 2: // full screen
                // Flips the stored setting first, then has the browser apply it.
                AppEnvironment.getSettings().setFullscreen(!AppEnvironment.getSettings().isFullscreen());
                if (browser() != null) {
                    browser().applyFullscreen();
                }
                break;
            case 3: // night mode
                flipFlag(16);
                break;
            case 4:
                showMenuSheet();
                break;
            case 5:
                tabs.onAddClick();
                break;
            case 6:
                addBookmark();
                break;
            case 7:
                if (page != null) {
                    page.pageUp(true);
                }
                break;
            case 8:
                if (page != null) {
                    page.pageDown(true);
                }
                break;
            case 9:
                tabs.close(tabs.getCurrentIndex());
                break;
            case 10:
                // Wraps from the first tab to the last: index 0 of 4 tabs selects (0 - 1 + 4) % 4
                // = 3.
                tabs.select((tabs.getCurrentIndex() - 1 + tabs.size()) % tabs.size());
                break;
            case 11:
                // Wraps forward: index 3 of 4 tabs selects 0.
                tabs.select((tabs.getCurrentIndex() + 1) % tabs.size());
                break;
            case 12:
                if (page != null && page.canGoBack()) {
                    page.goBack();
                }
                break;
            case 13:
                if (page != null && page.canGoForward()) {
                    page.goForward();
                }
                break;
            case 15:
                if (page != null) {
                    page.reload();
                }
                break;
            case 16:
                tabs.onTabAction(tabs.getCurrentIndex(), 4);
                break;
            case 17:
                share();
                break;
            case 18:
                // The page is passed on even when it is null.
                browser.ui.sheets.TranslateLauncher.openForPage(this, page);
                break;
            case 19:
                if (browser() != null) {
                    browser().load(BrowserFragment.homePage());
                }
                break;
            case 20:
                open(HostFragment.class, null);
                break;
            case 14:
                findInPage(page);
                break;
            case ACTION_TABS:
                showTabsSheet();
                break;
            // The 0 of the default slots 5 and 6 lands here and does nothing, as does any unknown
            // value.
            default:
                break;
        }
    }

    // ---------------- menu sheet items (MenuItemFactory 1-35, 21 = star) ----------------

    private void onMenuItem(int id, boolean longPressed) {
        switch (id) {
            case 1:
                // While auto scroll runs, this item stops it; otherwise the control bar opens, and
                // joining the bar starts the scroll.
                if (AppEnvironment.getSettings().isRunning()) {
                    autoScroller.stop();
                } else {
                    showControlBar();
                }
                break;
            case 2:
                // A long press shows the bookmarks in a picker dialog over the page instead of
                // opening the bookmarks screen.
                if (longPressed) {
                    showBookmarkBrowser();
                } else {
                    open(BookmarksHostFragment.class, null);
                }
                break;
            case 3:
                ToastUtils.copy(this, currentUrl(), R.string.t5);
                break;
            case 4:
                open(HostFragment.class, null);
                break;
            case 5:
                flipFlag(4);
                break;
            case 6:
                share();
                break;
            case 7:
            // The star item shares the toggle: the current page's bookmark is deleted, or else the
            // add dialog opens.
            case 21:
                toggleBookmark();
                break;
            case 8:
                flipFlag(65536);
                break;
            case 10:
                open(SettingsMenuFragment.class, null);
                break;
            case 11:
                // Several menu items reuse a toolbar action: 11 finds in page (14), 14 reloads
                // (15), 15 opens downloads (20), 16 toggles full screen (2), 17 night mode (3) and
                // 24 history (1).
                runAction(14);
                break;
            case 12:
                savePage();
                break;
            case 13:
                // A long press, or no page, just opens the saved pages. A tap saves the page first
                // and opens the list from the save callback, so the new entry can already be in
                // it.
                if (longPressed || currentPage() == null) {
                    open(HistoryHostFragment.class, HistoryHostFragment.createArgs(HistoryHostFragment.PAGE_OFFLINE));
                } else {
                    AppEnvironment.getPageRepository().savePage(currentPage(), saved -> open(HistoryHostFragment.class,
                            HistoryHostFragment.createArgs(HistoryHostFragment.PAGE_OFFLINE)));
                }
                break;
            case 14:
                runAction(15);
                break;
            case 15:
                runAction(20);
                break;
            case 16:
                runAction(2);
                break;
            case 17:
                runAction(3);
                break;
            case 18:
                if (longPressed) {
                    open(PermissionsFragment.class, null);
                } else {
                    showPageMenu();
                }
                break;
            case 19:
                open(UserAgentFragment.class, null);
                break;
            case 20:
                showTabsSheet();
                break;
            case 24:
                runAction(1);
                break;
            case 25:
                open(QrScanFragment.class, null);
                break;
            case 26:
                // The site screen needs a host; a URL without one, such as about:blank, or no URL
                // at all opens the general list settings instead.
                String host = currentUrl() == null ? null : Uri.parse(currentUrl()).getHost();
                if (host == null || host.isEmpty()) {
                    open(app.list.view.SettingsFragment.class, null);
                } else {
                    open(SiteDetailFragment.class, SiteDetailFragment.createArgs(host));
                }
                break;
            case 27:
                if (longPressed || browser() == null) {
                    open(ScriptListFragment.class, null);
                } else {
                    // Shown in the browser's child fragment manager; the recursive lifecycle
                    // callback still joins it with the page's script commands.
                    RecordsPagerFragment records = RecordsPagerFragment.newInstance(currentUrl());
                    records.show(browser().getChildFragmentManager(), "records");
                }
                break;
            case 28:
                // A long press opens the ad-block settings, and a tap flips flag value 524288.
                if (longPressed) {
                    open(AdblockSettingsFragment.class, null);
                } else {
                    flipFlag(524288);
                }
                break;
            case 29:
                open(FontSettingsFragment.class, null);
                break;
            case 30:
                chooseOrientation();
                break;
            case 31:
                showClearDataChoice();
                break;
            case 32:
                showReaderMode(currentPage());
                break;
            case 33:
                if (browser() != null) {
                    browser().toggleGray();
                }
                break;
            case 34:
                app.settings.SettingsFragment2.clearData(this, AppEnvironment.getSettings(),
                        AppEnvironment.getSettings().getMargin());
                // The activity is finished right after the clear-data call.
                finish();
                break;
            case 35:
                open(MenuEditFragment.class, null);
                break;
            default:
                // 0 closed without a choice; 23 element picker (disabled unless a flag nothing sets is on)
                break;
        }
    }

    /** Toolbar action 14 and menu item 11: the typed text's matches are highlighted in the page. */
    private void findInPage(WebView page) {
        if (page != null) {
            // The dialog's single text input is values[0]; all of its matches are highlighted
            // asynchronously.
            lib.support.ui.dialog.AlertDialogBuilder.create(this).setTitleRes(R.string.z)
                    .addInput(null, R.string.z, InputType.TYPE_CLASS_TEXT)
                    .setPositiveButton(android.R.string.ok, (view, result) -> page.findAllAsync(result.values[0]))
                    .setNegativeButton(android.R.string.cancel, null).show();
        }
    }

    /** Menu item 12: saves the page to the saved pages, staying on it. */
    private void savePage() {
        if (currentPage() != null) {
            AppEnvironment.getPageRepository().savePage(currentPage(), saved -> {
                // A null result means nothing was saved, so no toast is shown.
                if (saved != null) {
                    ToastUtils.show(this, R.string.gv);
                }
            });
        }
    }

    /** Menu item 31: the settings' clear-data choice (SettingsFragment2's dialog), over the main screen. */
    private void showClearDataChoice() {
        // Reuses the settings fragment without a view if one is already attached under this tag.
        Fragment found = getSupportFragmentManager().findFragmentByTag("clear_data");
        if (found instanceof SettingsFragment2) {
            ((SettingsFragment2) found).showCleanupDialog();
        } else {
            SettingsFragment2 settings = new SettingsFragment2();
            // Added without a container and held at CREATED, so it never builds a view or resumes.
            // runOnCommit shows the dialog only once the fragment is attached.
            getSupportFragmentManager().beginTransaction().add(settings, "clear_data")
                    .setMaxLifecycle(settings, Lifecycle.State.CREATED).runOnCommit(settings::showCleanupDialog).commit();
        }
    }

    /** Menu item 32: the page's title and text alone, in a plain readable page; Back returns to the page. */
    private void showReaderMode(WebView page) {
        String url = currentUrl();
        // A missing title becomes an empty heading.
        String title = currentTitle() == null ? "" : currentTitle();
        if (page != null) {
            // The script result is decoded first. Title and text are HTML-escaped, so page text
            // shows as text and never as markup, and the current URL serves as both base URL and
            // history URL.
            page.evaluateJavascript(ReadAloudLauncher.PAGE_TEXT_SCRIPT, value -> page.loadDataWithBaseURL(url,
                    "<meta name=\"viewport\" content=\"width=device-width\"><body style=\"margin:16px;"
                            + "font:18px/1.6 serif;white-space:pre-wrap\"><h2>" + TextUtils.htmlEncode(title) + "</h2>"
                            + TextUtils.htmlEncode(ReadAloudLauncher.decodeScriptResult(value)) + "</body>",
                    "text/html", "utf-8", url));
        }
    }

    private void flipFlag(int bit) {
        BrowserSettings settings = AppEnvironment.getSettings();
        FeatureFlags flags = settings.getExtendedFlags();
        // Read, flip one bit, write back: flipFlag(16) clears flag value 16 if it was set and sets
        // it if it was not, and other bits stay as they were.
        flags.setFlag(bit, !flags.hasFlags(bit));
        settings.setExtendedFlags(flags);
        if (browser() != null) {
            // The browser applies the settings again so the change shows at once.
            browser().applySettings();
        }
    }

    /** The add-bookmark dialog for the current page (edit page and folder list). */
    private void addBookmark() {
        String url = currentUrl();
        // about: pages are never offered, and an empty or missing title falls back to the URL.
        if (url != null && !url.startsWith("about:")) {
            String title = currentTitle();
            BookmarkPagerFragment.newInstanceWithUrlAndTitle(url, title == null || title.isEmpty() ? url : title)
                    .show(getSupportFragmentManager(), "bookmark");
        }
    }

    private void toggleBookmark() {
        // Matches on the exact current URL through the repository; with no URL it goes to adding,
        // which then does nothing.
        Bookmark existing = currentUrl() == null ? null : AppEnvironment.getBookmarkRepository().find(currentUrl());
        if (existing != null) {
            AppEnvironment.getBookmarkRepository().deleteBookmark(existing.getId());
        } else {
            addBookmark();
        }
    }

    /** Menu item 30: the screen orientation (R.array.h: follow system, auto-rotate, portrait, landscape). */
    private void chooseOrientation() {
        BrowserSettings settings = AppEnvironment.getSettings();
        lib.support.ui.dialog.AlertDialogBuilder.create(this).setTitleRes(R.string.m2)
                .setSingleChoiceRes(R.array.h, settings.getFormatMode() - 1, (parent, view, which, id) -> {
                    settings.setFormatMode(which + 1);
                    applyOrientation();
                }).show();
    }

    /** Applies the orientation setting (modes 1-4) to this activity. */
    public void applyOrientation() {
        int mode = AppEnvironment.getSettings().getFormatMode();
        // Mode 2 requests 10, 3 requests 1, 4 requests 0, and any other stored mode, 1 included,
        // requests 2.
        setRequestedOrientation(mode == 2 ? 10 : mode == 3 ? 1 : mode == 4 ? 0 : 2);
    }

    private void share() {
        String url = currentUrl();
        if (url != null && !url.isEmpty()) {
            ShareUtils.share(this, url);
        }
    }

    // ---------------- sheets ----------------

    /** Joins a sheet as it is attached, new or made again with the activity (the screen turned): the tabs sheet
     * and the address bar get the open tabs, the records sheet the commands of the current page's scripts, the page
     * menu its actions, the control bar the auto scroll (started under it). */
    private void joinSheet(Fragment fragment) {
        if (fragment instanceof TabsFragment) {
            ((TabsFragment) fragment).setItems(tabs.getTabs(), tabs.getCurrentIndex());
            ((TabsFragment) fragment).setListener(tabs);
        } else if (fragment instanceof RecordsPagerFragment) {
            app.ui.home.PageScripts.bindCommands((RecordsPagerFragment) fragment, tabs.getPage(tabs.getCurrent()));
        } else if (fragment instanceof UrlInputFragment) {
            List<BookmarkRequest> open = new ArrayList<>();
            for (TabItem tab : tabs.getTabs()) {
                BookmarkRequest request = new BookmarkRequest(tab.getUrl(), tab.getTitle());
                // Each open tab becomes a request that carries its URL, title and tab id, in tab
                // order.
                request.setTabId(tab.getId());
                open.add(request);
            }
            ((UrlInputFragment) fragment).setPendingItems(open);
        } else if (fragment instanceof MenuFragment) {
            joinPageMenu((MenuFragment) fragment);
        } else if (fragment instanceof ControlBarFragment) {
            joinControlBar((ControlBarFragment) fragment);
        }
    }

    /** The bookmarks in a dialog: the one picked opens as the dialog's "result" says. */
    private void showBookmarkBrowser() {
        // Registering again for the same key replaces the previous listener, so repeated long
        // presses do not stack handlers.
        getSupportFragmentManager().setFragmentResultListener("result", this,
                (key, result) -> openUrl(result.getString("url"), result.getInt("mode")));
        FolderPickerDialog.newInstance("").show(getSupportFragmentManager(), "bookmark_browser");
    }

    private void showMenuSheet() {
        MenuSheetFragment.newInstance(currentUrl(), currentTitle(), -1, Gravity.BOTTOM)
                .show(getSupportFragmentManager(), "menu");
    }

    private void showAddressBar() {
        UrlInputFragment input = new UrlInputFragment();
        input.setArguments(UrlInputFragment.createArguments(null, currentUrl(), false, 0));
        showOver(input);
    }

    private void showTabsSheet() {
        TabsFragment sheet = new TabsFragment();
        Bundle args = new Bundle();
        // Two thirds of the screen height: 2400 px gives 1600.
        args.putInt("max_height", getResources().getDisplayMetrics().heightPixels * 2 / 3);
        sheet.setArguments(args);
        showOver(sheet);
    }

    private void showPageMenu() {
        WebView page = currentPage();
        MenuFragment sheet = new MenuFragment();
        Bundle args = new Bundle();
        args.putString("url", currentUrl());
        args.putString("title", currentTitle());
        // Value 1 marks that back is possible and 2 that forward is: both give 3, and no page
        // gives 0.
        args.putInt("flag", (page != null && page.canGoBack() ? 1 : 0) | (page != null && page.canGoForward() ? 2 : 0));
        sheet.setArguments(args);
        showOver(sheet);
    }

    private void joinPageMenu(MenuFragment sheet) {
        sheet.setListener(new MenuFragment.Listener() {
            @Override
            public void onPagePrimary() {
                // Most actions dismiss the sheet before acting; copying the URL leaves it open.
                sheet.dismiss();
                h.a.v.readaloud.ReadAloudLauncher.readPage(Shell.this, currentPage());
            }

            @Override
            public void onBack() {
                sheet.dismiss();
                runAction(12);
            }

            @Override
            public void onBlock() {
                sheet.dismiss();
                open(ScriptListFragment.class, null);
            }

            @Override
            public void onUrlAction() {
                sheet.dismiss();
                share();
            }

            @Override
            public void onPageSecondary() {
                ToastUtils.copy(Shell.this, currentUrl(), R.string.t5);
            }

            @Override
            public void onToggle() {
                sheet.dismiss();
                WebView page = currentPage();
                // Goes forward when possible, otherwise opens the list settings screen.
                if (page != null && page.canGoForward()) {
                    runAction(13);
                } else {
                    open(app.list.view.SettingsFragment.class, null);
                }
            }
        });
    }

    private void showControlBar() {
        showOver(new ControlBarFragment());
    }

    private void joinControlBar(ControlBarFragment bar) {
        bar.setListener(new ControlBarFragment.Listener() {
            @Override
            public void onFirstButtonClick() {
                autoScroller.onFirstButtonClick();
            }

            @Override
            public void onSecondButtonClick() {
                autoScroller.onSecondButtonClick();
            }

            @Override
            public void onThirdButtonClick() {
                autoScroller.onThirdButtonClick();
            }

            @Override
            public void onClose() {
                autoScroller.onClose();
                // The auto scroll is told to close in every case, but the bar is dismissed only
                // while it is resumed.
                if (bar.isResumed()) {
                    bar.dismiss();
                }
            }
        });
        // Starting on join means a bar restored after the screen turned also resumes scrolling.
        autoScroller.start();
    }

    /** The About screen's "check for update" row: asks the update server, then tells the outcome in a toast. */
    public void checkForUpdate() {
        app.browser.update.UpdateChecker.checkAndNotify(this);
    }

    public AutoScroller getAutoScroller() {
        return autoScroller;
    }
}
