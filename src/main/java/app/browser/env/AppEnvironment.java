package app.browser.env;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import timber.log.Timber;

import app.browser.data.site.store.SiteStore;
import app.list.view.SiteViewModels;

import app.core.data.policy.PolicyLinks;
import app.ui.FileLoggingTree;
import app.settings2.BrowserSettings;
import app.settings2.PrefsBrowserSettings;

/**
 * Creates the app-wide objects once and hands them out; its inject and register calls fill screens' fields.
 */
public final class AppEnvironment implements ViewModelProvider.Factory {
    private static AppEnvironment instance;

    private final Context context;
    private final SharedPreferences preferences;
    private final BrowserSettings settings;
    private final PolicyLinks policyLinks;

    private AppEnvironment(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("app_environment", Context.MODE_PRIVATE);
        settings = new PrefsBrowserSettings(context);
        policyLinks = new PolicyLinks(preferences);
        Timber.uprootAll();
        Timber.plant(new FileLoggingTree(context));
    }

    /**
     * Called once at start by the main activity.
     */
    public static synchronized AppEnvironment init(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AppEnvironment(context.getApplicationContext());
        }
        return instance;
    }

    public static AppEnvironment getInstance() {
        return instance;
    }

    public static AppEnvironment component(Context context) {
        return init(context);
    }

    public static BrowserSettings settings() {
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
        return preferences.getInt("agreement_state", 0);
    }

    public void setAgreementState(int state) {
        preferences.edit().putInt("agreement_state", state).apply();
    }

    // ---- site settings (sites-helper) ----
    private SiteStore siteStore;

    /** The one per-site rules store (SQLite), created on first use. */
    public static synchronized SiteStore getSiteStore() {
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
        T vm = SiteViewModels.create(modelClass, getSiteStore(), settings);
        if (vm != null) {
            return vm;
        }
        vm = app.bookmarks.BookmarkViewModels.create(modelClass);
        if (vm != null) {
            return vm;
        }
        if (modelClass == app.main.history.HistoryViewModel.class) {
            return modelClass.cast(new app.main.history.HistoryViewModel(getHistoryStore()));
        }
        throw new IllegalArgumentException("Unknown view model " + modelClass.getName());
    }

    // ---- settings pages (settings-a-helper) ----
    private lib.toolkit.data.DataSource dataSource;

    /** Same object as component(context); SettingsFragment2 registers itself on it. */
    public static AppEnvironment from(Context context) {
        return init(context);
    }

    /** Same object as component(context); FlagSelectFragment injects itself through it. */
    public static AppEnvironment getComponent(Context context) {
        return init(context);
    }

    /** The app's databases as backups see them. */
    public static synchronized lib.toolkit.data.DataSource getDataSource() {
        if (instance.dataSource == null) {
            lib.toolkit.data.DataSource dataSource = instance.dataSource = new lib.toolkit.data.DataSource(instance.context);
            // a restore replaces the database files: the stores reopen them on their next query
            dataSource.addCloser(() -> getBookmarkRepository().getDatabase().close());
            dataSource.addCloser(() -> app.browser.data.source.useragent.UserAgentDao.get(instance.context).close());
        }
        return instance.dataSource;
    }

    /** The folder of the app's own files (backed up as files/). */
    public static java.io.File getDataDir() {
        return instance.context.getFilesDir();
    }

    public static java.io.File getCacheDir() {
        return instance.context.getCacheDir();
    }

    /** The folder the app's log files are written to. */
    public static java.io.File getLogDir() {
        return new java.io.File(instance.context.getFilesDir(), "logs");
    }

    public void register(app.settings.SettingsFragment2 fragment) {
        app.settings.SettingsFieldSetters.setCache(fragment, settings);
        app.settings.SettingsFieldSetters.setConfig(fragment, getDataSource());
        app.settings.SettingsFieldSetters.setDispatcher(fragment, getBookmarkRepository());
    }

    public void inject(app.settings.FlagSelectFragment fragment) {
        app.settings.FlagSelectSetters.setFlagStore(fragment, settings);
    }

    // ---- about, account, proxy, user agents, URL list (settings-b-helper) ----
    private app.browser.common.proxy.ProxyConfigStore proxyConfigStore;
    private lib.support.account.AccountInfo accountInfo;

    /** Same object as component(context); ProxySettingsFragment and UrlListFragment register on it. */
    public static AppEnvironment get(Context context) {
        return init(context);
    }

    /** The proxy settings and the proxy in force, created on first use. */
    public static synchronized app.browser.common.proxy.ProxyConfigStore getProxyConfigStore() {
        if (instance.proxyConfigStore == null) {
            instance.proxyConfigStore = new app.browser.common.proxy.ProxyConfigStore(instance.context);
        }
        return instance.proxyConfigStore;
    }

    /** This installation's identity for bookmark sync. */
    public static synchronized lib.support.account.AccountInfo getAccountInfo() {
        if (instance.accountInfo == null) {
            instance.accountInfo = new lib.support.account.AccountInfo(instance.context);
        }
        return instance.accountInfo;
    }

    /** The user agents the user added (SQLite). */
    public static app.browser.data.source.useragent.UserAgentDao getUserAgents() {
        return app.browser.data.source.useragent.UserAgentDao.get(instance.context);
    }

    public void inject(app.settings.AccountFragment fragment) {
        app.settings.AccountFragmentBinder.setAccountInfo(fragment, getAccountInfo());
        app.settings.AccountFragmentBinder.setSettingsStore(fragment, settings);
    }

    public void registerProxySettings(app.settings.ProxySettingsFragment fragment) {
        app.settings.ProxySettingsBinder.bindProxyConfig(fragment, getProxyConfigStore());
    }

    public void registerUrlList(app.settings.UrlListFragment fragment) {
        app.settings.UrlListBinder.bindUrlStore(fragment, new app.browser.data.store.url.UrlStore(getSiteStore()));
    }

    private app.browser.data.db.BookmarkDatabase bookmarkDatabase;
    private app.data.bookmark.BookmarkRepository bookmarkRepository;

    /** The one bookmark database (bookmarks, favorites, backups; user agents through userAgents()). */
    public static synchronized app.browser.data.db.BookmarkDatabase getBookmarkDatabase() {
        if (instance.bookmarkDatabase == null) {
            instance.bookmarkDatabase = new app.browser.data.db.BookmarkDatabase(instance.context);
        }
        return instance.bookmarkDatabase;
    }

    /** The one bookmark store over getBookmarkDatabase(). */
    public static synchronized app.data.bookmark.BookmarkRepository getBookmarkRepository() {
        if (instance.bookmarkRepository == null) {
            instance.bookmarkRepository = new app.data.bookmark.BookmarkRepository(getBookmarkDatabase());
        }
        return instance.bookmarkRepository;
    }

    public static app.browser.data.db.BookmarkDatabase database() {
        return getBookmarkDatabase();
    }

    public static app.browser.data.db.BookmarkDatabase getDatabase() {
        return getBookmarkDatabase();
    }

    /** What bookmark sync uploads and merges into: the bookmark store. */
    public static app.data.bookmark.BookmarkRepository getPrimaryStore() {
        return getBookmarkRepository();
    }

    /** The favorites kept beside the bookmarks. */
    public static app.browser.data.db.BookmarkDatabase getSecondaryStore() {
        return getBookmarkDatabase();
    }

    public static Context getSyncContext() {
        return instance.context;
    }

    // ---- ad-block filters (filters-helper) ----
    private core.data.Store filterStore;

    /** The one ad-block filter store (custom filters file + subscriptions), created on first use. */
    public static synchronized core.data.Store getFilterStore() {
        if (instance.filterStore == null) {
            instance.filterStore = new core.data.Store(instance.context, instance.settings);
        }
        return instance.filterStore;
    }

    public void injectAdblockSettings(app.filters.AdblockSettingsFragment fragment) {
        app.filters.AdblockSettingsFragmentInjector.setPresenter(fragment, getFilterStore());
        app.filters.AdblockSettingsFragmentInjector.setSettingsStore(fragment, settings);
    }

    public void injectCustomFilters(app.filters.CustomFiltersFragment fragment) {
        app.filters.CustomFiltersFragmentInjector.setPresenter(fragment, getFilterStore());
    }

    public void injectFilterSubscriptions(app.filters.FilterSubscriptionsFragment fragment) {
        app.filters.FilterSubscriptionsFragmentInjector.setSubscriptionStore(fragment, getFilterStore());
        app.filters.FilterSubscriptionsFragmentInjector.setPrefs(fragment, settings);
    }

    // ---- bookmarks (bookmarks-helper) ----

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
    public static app.data.bookmark.BookmarkRepository getBookmarks() {
        return getBookmarkRepository();
    }

    private app.browser.data.history.HistoryStore historyStore;

    /** The visited pages (main-screen-helper): the main screen records, the address bar searches. */
    public static synchronized app.browser.data.history.HistoryStore getHistoryStore() {
        if (instance.historyStore == null) {
            instance.historyStore = new app.browser.data.history.HistoryStore(instance.context);
        }
        return instance.historyStore;
    }

    /** The address bar's settings and suggestions (history, bookmarks; the open tabs come with setPendingItems). */
    public void inject(app.address.UrlInputFragment fragment) {
        app.address.UrlInputFragmentHelper.setDataManager(fragment, settings);
        app.address.UrlInputFragmentHelper.setHistoryController(fragment,
                new app.browser.data.history.HistoryController(getHistoryStore(), getBookmarkRepository()));
    }

    /** The search engines the address bar knows (to show a results page's query instead of its URL). */
    public java.util.List<app.browser.data.search.engine.SearchEngine> getSearchEngines() {
        return app.script.rules.SearchEngines.getEngines(context);
    }

    /** The environment, for callers that reach the settings through it. */
    public static AppEnvironment current() {
        return instance;
    }

    // ---- offline pages and history screen (history-helper) ----
    private app.browser.data.source.page.PageRepository pageRepository;

    /** The offline page store (saved pages as files + SQLite rows). */
    public static synchronized app.browser.data.source.page.PageRepository getPageRepository() {
        if (instance.pageRepository == null) {
            instance.pageRepository = new app.browser.data.source.page.PageRepository(instance.context);
        }
        return instance.pageRepository;
    }

    /** Fills the offline pages screen's view model (scoped to the screen) when it attaches. */
    public app.offline.FragmentCallback.CallbackFactory getCallbackFactory() {
        return () -> fragment -> {
            app.offline.OfflinePageViewModelFactory factory =
                    app.offline.OfflinePageViewModelFactory.create(AppEnvironment::getPageRepository);
            app.offline.CacheRepositoryBinder.bindRepository(fragment, new ViewModelProvider(fragment,
                    new ViewModelProvider.Factory() {
                        @Override
                        public <T extends ViewModel> T create(Class<T> modelClass) {
                            return modelClass.cast(factory.get());
                        }
                    }).get(app.offline.OfflinePageViewModel.class));
        };
    }

    /** The download folder setting: a folder path or name, or a content:// tree the user picked. Never null. */
    public String getCurrentPath() {
        String path = settings.getDownloadPath();
        return path == null || path.isEmpty() ? android.os.Environment.DIRECTORY_DOWNLOADS : path;
    }

    /** Makes a tree the user picked (with write access) the download folder. */
    public void setTreeUri(String uri) {
        settings.setDownloadPath(uri);
    }

    // ---- WebDAV sync (sync-helper) ----
    private h.a.webdav.sync.WebDavSyncManager syncSource;

    /** The program's SyncSource: the WebDAV account (stored in files/webdav_account.json) and its sync tasks. */
    public static synchronized h.a.webdav.sync.SyncSource getSyncSource() {
        if (instance.syncSource == null) {
            instance.syncSource = new h.a.webdav.sync.WebDavSyncManager(instance.context, "", "",
                    new java.io.File(instance.context.getFilesDir(), "webdav_account.json").getPath(),
                    getAccountInfo().getDeviceId());
        }
        return instance.syncSource;
    }

    public void inject(app.sync.ui.SyncFragment fragment) {
        app.sync.ui.SyncFragmentAccess.setStore(fragment, getSyncSource());
        app.sync.ui.SyncFragmentAccess.setSettings(fragment, settings);
    }

    /** Sync type 0x10: the bookmarks. */
    public static h.a.webdav.task.DataSet getPullSource() {
        return new h.a.webdav.task.BookmarkDataSet(instance.context.getString(browser.centent.com.R.string.pp),
                getBookmarkRepository());
    }

    /** Sync type 0x40: the home shortcuts. */
    public static h.a.webdav.task.DataSet getPushSource() {
        return new h.a.webdav.task.ShortcutDataSet(instance.context.getString(browser.centent.com.R.string.pq),
                getBookmarkDatabase());
    }

    /** Sync type 0x20: the history. */
    public static app.browser.data.history.HistoryStore getCloudSource() {
        return getHistoryStore();
    }

    public static app.browser.data.db.BookmarkDatabase getCloudStore() {
        return getBookmarkDatabase();
    }

    public static BrowserSettings getCloudConfig() {
        return instance.settings;
    }
}
