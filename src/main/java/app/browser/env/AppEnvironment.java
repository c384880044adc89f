/*
 * Serves as the app's single service locator: init builds one instance over the application
 * context, and static getters hand out stores created on first use, each under the class lock, so
 * concurrent callers share one object. Many getters with different names return the same object.
 * The instance is also the ViewModelProvider.Factory for the app's view models, and its inject and
 * register methods pass stores into fragments through each screen's setter helpers. Every static
 * getter dereferences instance, so init must have run first.
 */
package app.browser.env;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.address.UrlInputFragment;
import app.address.UrlInputFragmentHelper;
import app.bookmarks.BookmarkViewModels;
import app.browser.common.proxy.ProxyConfigStore;
import app.browser.common.proxy.WebViewProxy;
import app.browser.data.db.BookmarkDatabase;
import app.browser.data.history.HistoryController;
import app.browser.data.history.HistoryStore;
import app.browser.data.search.engine.SearchEngine;
import app.browser.data.site.store.SiteStore;
import app.browser.data.source.page.PageRepository;
import app.browser.data.source.useragent.UserAgentDao;
import app.browser.data.store.url.UrlStore;
import app.core.data.policy.PolicyLinks;
import app.data.bookmark.BookmarkRepository;
import app.filters.AdblockSettingsFragment;
import app.filters.AdblockSettingsFragmentInjector;
import app.filters.CustomFiltersFragment;
import app.filters.CustomFiltersFragmentInjector;
import app.filters.FilterSubscriptionsFragment;
import app.filters.FilterSubscriptionsFragmentInjector;
import app.list.view.SiteViewModels;
import app.main.history.HistoryViewModel;
import app.offline.CacheRepositoryBinder;
import app.offline.FragmentCallback;
import app.offline.OfflinePageViewModel;
import app.offline.OfflinePageViewModelFactory;
import app.script.rules.ScriptRules;
import app.script.rules.SearchEngines;
import app.settings.AccountFragment;
import app.settings.AccountFragmentBinder;
import app.settings.FlagSelectFragment;
import app.settings.FlagSelectSetters;
import app.settings.ProxySettingsBinder;
import app.settings.ProxySettingsFragment;
import app.settings.SettingsFieldSetters;
import app.settings.SettingsFragment2;
import app.settings.UrlListBinder;
import app.settings.UrlListFragment;
import app.settings2.BrowserSettings;
import app.settings2.PrefsBrowserSettings;
import app.sync.ui.SyncFragment;
import app.sync.ui.SyncFragmentAccess;
import app.ui.FileLoggingTree;
import browser.centent.com.R;
import core.data.Store;
import h.a.webdav.sync.SyncSource;
import h.a.webdav.sync.WebDavSyncManager;
import h.a.webdav.task.BookmarkDataSet;
import h.a.webdav.task.DataSet;
import h.a.webdav.task.ShortcutDataSet;
import lib.support.account.AccountInfo;
import lib.toolkit.data.DataSource;

import timber.log.Timber;

import java.io.File;
import java.util.List;

/**
 * Creates the app-wide objects once and hands them out; its inject and register calls fill screens' fields.
 */
public final class AppEnvironment implements ViewModelProvider.Factory {
    /**
     * Set only by init, under the class lock; null until then. getInstance reports that null, and
     * the other static getters do not check for it.
     */
    private static AppEnvironment instance;

    private final Context context;
    /**
     * A private preferences file for environment state such as the agreement state, kept apart
     * from the browser settings.
     */
    private final SharedPreferences preferences;
    private final BrowserSettings settings;
    private final PolicyLinks policyLinks;

    private AppEnvironment(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("app_environment", Context.MODE_PRIVATE);
        settings = new PrefsBrowserSettings(context);
        policyLinks = new PolicyLinks(preferences);
        // Removing every tree before planting keeps log lines from being written twice when init
        // builds a new instance for another context.
        Timber.uprootAll();
        Timber.plant(new FileLoggingTree(context));
        ScriptRules.setEnabled(settings.getPageFlags().isScriptRulesEnabled(), false);
    }

    /**
     * Called once at start by the main activity.
     */
    public static synchronized AppEnvironment init(Context context) {
        // A different application context gets a fresh instance, which starts with none of the
        // stores created so far.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AppEnvironment(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns null before init; Translator uses that null to fall back to its default server.
     */
    public static AppEnvironment getInstance() {
        return instance;
    }

    /**
     * Same as init, so calling it before the main activity also creates the instance.
     */
    public static AppEnvironment component(Context context) {
        return init(context);
    }

    public static BrowserSettings settings() {
        // Throws NullPointerException when called before init.
        return instance.settings;
    }

    public static BrowserSettings getSettings() {
        return instance.settings;
    }

    public Context getContext() {
        return context;
    }

    public PolicyLinks getPolicyLinks() {
        return policyLinks;
    }

    public int getAgreementState() {
        // 0 when never set.
        return preferences.getInt("agreement_state", 0);
    }

    public void setAgreementState(int state) {
        preferences.edit().putInt("agreement_state", state).apply();
    }

    // ---- site settings ----
    private SiteStore siteStore;

    /** The one per-site rules store (SQLite), created on first use. */
    public static synchronized SiteStore getSiteStore() {
        // Created once and shared, so every screen and view model sees the same site rows.
        if (instance.siteStore == null) {
            instance.siteStore = new SiteStore(instance.context);
        }
        return instance.siteStore;
    }

    /** Same store; the menu's site settings item looks the current page's host up here. */
    public static SiteStore getSiteRecords() {
        return getSiteStore();
    }

    public static BrowserSettings getBrowserSettings() {
        return instance.settings;
    }

    /** The ViewModelProvider.Factory of the program's view models (this object). */
    public static ViewModelProvider.Factory getViewModelFactory() {
        return instance;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // Each helper returns null for classes it does not make, so the chain falls through to the
        // next; a class that none of them knows is an error.
        T vm = SiteViewModels.create(modelClass, getSiteStore(), settings);
        if (vm != null) {
            return vm;
        }
        vm = BookmarkViewModels.create(modelClass);
        if (vm != null) {
            return vm;
        }
        if (modelClass == HistoryViewModel.class) {
            // cast checks the type again at run time; it cannot fail here, because the class was
            // just compared.
            return modelClass.cast(new HistoryViewModel(getHistoryStore()));
        }
        throw new IllegalArgumentException("Unknown view model " + modelClass.getName());
    }

    // ---- settings pages ----
    private DataSource dataSource;

    /** Same object as component(context); SettingsFragment2 registers itself on it. */
    public static AppEnvironment from(Context context) {
        return init(context);
    }

    /** Same object as component(context); FlagSelectFragment injects itself through it. */
    public static AppEnvironment getComponent(Context context) {
        return init(context);
    }

    /** The app's databases as backups see them. */
    public static synchronized DataSource getDataSource() {
        if (instance.dataSource == null) {
            // Closers are added only when the data source is first created, so each store is
            // registered once.
            DataSource dataSource = instance.dataSource = new DataSource(instance.context);
            // a restore replaces the database files: the stores reopen them on their next query
            dataSource.addCloser(() -> getBookmarkRepository().getDatabase().close());
            // UserAgentDao.get returns the shared helper, so this closes the same handle that
            // getUserAgents gives out.
            dataSource.addCloser(() -> UserAgentDao.get(instance.context).close());
        }
        return instance.dataSource;
    }

    /** The folder of the app's own files (backed up as files/). */
    public static File getDataDir() {
        return instance.context.getFilesDir();
    }

    public static File getCacheDir() {
        return instance.context.getCacheDir();
    }

    /** The folder the app's log files are written to. */
    public static File getLogDir() {
        // Only the path is built; the folder is not created here.
        return new File(instance.context.getFilesDir(), "logs");
    }

    /**
     * The register and inject methods hand the same shared objects to each new fragment instance,
     * so a screen opened later sees the current data; getDataSource and getBookmarkRepository
     * create theirs on first use.
     */
    public void register(SettingsFragment2 fragment) {
        SettingsFieldSetters.setCache(fragment, settings);
        SettingsFieldSetters.setConfig(fragment, getDataSource());
        SettingsFieldSetters.setDispatcher(fragment, getBookmarkRepository());
    }

    public void inject(FlagSelectFragment fragment) {
        FlagSelectSetters.setFlagStore(fragment, settings);
    }

    // ---- about, account, proxy, user agents, URL list ----
    private ProxyConfigStore proxyConfigStore;
    private AccountInfo accountInfo;

    /** Same object as component(context); ProxySettingsFragment and UrlListFragment register on it. */
    public static AppEnvironment get(Context context) {
        return init(context);
    }

    /** The proxy settings and the proxy in force, created on first use. */
    public static synchronized ProxyConfigStore getProxyConfigStore() {
        if (instance.proxyConfigStore == null) {
            instance.proxyConfigStore = new ProxyConfigStore(instance.context);
            // The listener is added once, together with the store, so every later proxy change
            // reaches the WebView proxy a single time.
            instance.proxyConfigStore.addListener(WebViewProxy::apply);
        }
        return instance.proxyConfigStore;
    }

    /** This installation's identity for bookmark sync. */
    public static synchronized AccountInfo getAccountInfo() {
        if (instance.accountInfo == null) {
            // Its device id also goes into the upload map and into the WebDAV sync manager.
            instance.accountInfo = new AccountInfo(instance.context);
        }
        return instance.accountInfo;
    }

    /** The user agents the user added (SQLite). */
    public static UserAgentDao getUserAgents() {
        return UserAgentDao.get(instance.context);
    }

    public void inject(AccountFragment fragment) {
        AccountFragmentBinder.setAccountInfo(fragment, getAccountInfo());
        AccountFragmentBinder.setSettingsStore(fragment, settings);
    }

    public void registerProxySettings(ProxySettingsFragment fragment) {
        ProxySettingsBinder.bindProxyConfig(fragment, getProxyConfigStore());
    }

    public void registerUrlList(UrlListFragment fragment) {
        // Each screen gets a new UrlStore, but over the shared site store, so its list and
        // removals act on the same data.
        UrlListBinder.bindUrlStore(fragment, new UrlStore(getSiteStore()));
    }

    private BookmarkDatabase bookmarkDatabase;
    private BookmarkRepository bookmarkRepository;

    /** The one bookmark database (bookmarks, favorites, backups; user agents through userAgents()). */
    public static synchronized BookmarkDatabase getBookmarkDatabase() {
        if (instance.bookmarkDatabase == null) {
            instance.bookmarkDatabase = new BookmarkDatabase(instance.context);
        }
        return instance.bookmarkDatabase;
    }

    /** The one bookmark store over getBookmarkDatabase(). */
    public static synchronized BookmarkRepository getBookmarkRepository() {
        if (instance.bookmarkRepository == null) {
            // Calls getBookmarkDatabase while holding the class lock; Java monitors are reentrant,
            // so this cannot deadlock, and the repository and favorites share one database.
            instance.bookmarkRepository = new BookmarkRepository(getBookmarkDatabase());
        }
        return instance.bookmarkRepository;
    }

    public static BookmarkDatabase database() {
        return getBookmarkDatabase();
    }

    public static BookmarkDatabase getDatabase() {
        return getBookmarkDatabase();
    }

    /** What bookmark sync uploads and merges into: the bookmark store. */
    public static BookmarkRepository getPrimaryStore() {
        return getBookmarkRepository();
    }

    /** The favorites kept beside the bookmarks. */
    public static BookmarkDatabase getSecondaryStore() {
        return getBookmarkDatabase();
    }

    public static Context getSyncContext() {
        return instance.context;
    }

    // ---- ad-block filters ----
    private Store filterStore;

    /** The one ad-block filter store (custom filters file + subscriptions), created on first use. */
    public static synchronized Store getFilterStore() {
        if (instance.filterStore == null) {
            // Built with the shared settings object, the same one the ad-block screens receive.
            instance.filterStore = new Store(instance.context, instance.settings);
        }
        return instance.filterStore;
    }

    public void injectAdblockSettings(AdblockSettingsFragment fragment) {
        // The filter store acts as the presenter of both ad-block screens.
        AdblockSettingsFragmentInjector.setPresenter(fragment, getFilterStore());
        AdblockSettingsFragmentInjector.setSettingsStore(fragment, settings);
    }

    public void injectCustomFilters(CustomFiltersFragment fragment) {
        CustomFiltersFragmentInjector.setPresenter(fragment, getFilterStore());
    }

    public void injectFilterSubscriptions(FilterSubscriptionsFragment fragment) {
        FilterSubscriptionsFragmentInjector.setSubscriptionStore(fragment, getFilterStore());
        FilterSubscriptionsFragmentInjector.setPrefs(fragment, settings);
    }

    // ---- bookmarks ----

    /** The same factory as getViewModelFactory(). */
    public static ViewModelProvider.Factory getFactory() {
        return instance;
    }

    /** The same factory as getViewModelFactory(). */
    public static ViewModelProvider.Factory viewModelFactory() {
        return instance;
    }

    /** The browser settings (the same object as settings()). */
    public static BrowserSettings getPreferences() {
        return instance.settings;
    }

    /** The bookmark store (the same object as getBookmarkRepository()); find(url) tells whether a url is bookmarked. */
    public static BookmarkRepository getBookmarks() {
        return getBookmarkRepository();
    }

    private HistoryStore historyStore;

    /** The visited pages: the main screen records, the address bar searches. */
    public static synchronized HistoryStore getHistoryStore() {
        if (instance.historyStore == null) {
            instance.historyStore = new HistoryStore(instance.context);
        }
        return instance.historyStore;
    }

    /** The address bar's settings and suggestions (history, bookmarks; the open tabs come with setPendingItems). */
    public void inject(UrlInputFragment fragment) {
        UrlInputFragmentHelper.setDataManager(fragment, settings);
        // Each address bar gets a new HistoryController that joins the shared history and bookmark
        // stores for suggestions.
        UrlInputFragmentHelper.setHistoryController(fragment,
                new HistoryController(getHistoryStore(), getBookmarkRepository()));
    }

    /** The search engines to choose from, the custom one included: the address bar's list, its searches and the
     * queries it shows for results pages. */
    public List<SearchEngine> getSearchEngines() {
        // Loaded from the context on every call; nothing is cached here.
        return SearchEngines.load(context);
    }

    /** The environment, for callers that reach the settings through it. */
    public static AppEnvironment current() {
        return instance;
    }

    // ---- offline pages and history screen ----
    private PageRepository pageRepository;

    /** The offline page store (saved pages as files + SQLite rows). */
    public static synchronized PageRepository getPageRepository() {
        if (instance.pageRepository == null) {
            instance.pageRepository = new PageRepository(instance.context);
        }
        return instance.pageRepository;
    }

    /** Fills the offline pages screen's view model (scoped to the screen) when it attaches. */
    public FragmentCallback.CallbackFactory getCallbackFactory() {
        // The outer lambda is the factory and the inner one runs once per fragment; the page
        // repository is reached through a method reference, so it is created only when the view
        // model is.
        return () -> fragment -> {
            OfflinePageViewModelFactory factory =
                    OfflinePageViewModelFactory.create(AppEnvironment::getPageRepository);
            // Because the ViewModelProvider is scoped to the fragment, it reuses an existing
            // OfflinePageViewModel across configuration changes and calls the anonymous factory
            // only when none exists.
            CacheRepositoryBinder.bindRepository(fragment, new ViewModelProvider(fragment,
                    new ViewModelProvider.Factory() {
                        @Override
                        public <T extends ViewModel> T create(Class<T> modelClass) {
                            // Returns the offline page view model whatever class is asked for; the
                            // get call asks only for OfflinePageViewModel.
                            return modelClass.cast(factory.get());
                        }
                    }).get(OfflinePageViewModel.class));
        };
    }

    /** The download folder setting: a folder path or name, or a content:// tree the user picked. Never null. */
    public String getCurrentPath() {
        String path = settings.getDownloadPath();
        // A null or empty setting falls back to the name of the standard downloads folder.
        return path == null || path.isEmpty() ? Environment.DIRECTORY_DOWNLOADS : path;
    }

    /** Makes a tree the user picked (with write access) the download folder. */
    public void setTreeUri(String uri) {
        // Uses the same setting as the plain path, so from then on getCurrentPath returns the tree
        // URI.
        settings.setDownloadPath(uri);
    }

    // ---- WebDAV sync ----
    private WebDavSyncManager syncSource;

    /** The program's SyncSource: the WebDAV account (stored in files/webdav_account.json) and its sync tasks. */
    public static synchronized SyncSource getSyncSource() {
        if (instance.syncSource == null) {
            // The account is kept as a JSON file in the app's files folder and tagged with this
            // install's device id; getAccountInfo creates the account info when it does not exist
            // yet.
            instance.syncSource = new WebDavSyncManager(instance.context, "", "",
                    new File(instance.context.getFilesDir(), "webdav_account.json").getPath(),
                    getAccountInfo().getDeviceId());
        }
        return instance.syncSource;
    }

    public void inject(SyncFragment fragment) {
        SyncFragmentAccess.setStore(fragment, getSyncSource());
        SyncFragmentAccess.setSettings(fragment, settings);
    }

    /** Sync type 0x10: the bookmarks. */
    public static DataSet getPullSource() {
        // A new data set on each call, over the shared bookmark store.
        return new BookmarkDataSet(instance.context.getString(R.string.pp),
                getBookmarkRepository());
    }

    /** Sync type 0x40: the home shortcuts. */
    public static DataSet getPushSource() {
        // Also new on each call, reading the shortcuts from the shared bookmark database.
        return new ShortcutDataSet(instance.context.getString(R.string.pq),
                getBookmarkDatabase());
    }

    /** Sync type 0x20: the history. */
    public static HistoryStore getCloudSource() {
        // The shared history store itself, not a wrapper around it.
        return getHistoryStore();
    }

    public static BookmarkDatabase getCloudStore() {
        return getBookmarkDatabase();
    }

    public static BrowserSettings getCloudConfig() {
        return instance.settings;
    }
}
