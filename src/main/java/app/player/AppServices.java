/*
 * One shared object, created on first use and tied to the current application context. It lazily
 * creates a text file store and a script repository, and keeps listeners for stored data changes.
 * getInstance replaces the object when the application context differs, which also drops its
 * store, repository and listeners. Several static and instance getters are aliases that return
 * this same object.
 */
package app.player;

import android.content.Context;

import java.io.File;

import app.browser.env.AppEnvironment;
import app.settings2.TextFileStore;
import kit.data.script.ScriptRepository;

/**
 * The app's shared services, created once on first use. getInstance(), getPreferences(), get() and
 * getHtmlFetch() are names callers use for the same object.
 */
public final class AppServices {
    /**
     * Read and replaced only inside the synchronized getInstance.
     */
    private static AppServices instance;

    private final Context context;
    private TextFileStore store;

    private AppServices(Context context) {
        // Keeps the application context, so the object never holds on to an Activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized AppServices getInstance() {
        Context current = AppEnvironment.getInstance().getContext();
        // Compares by identity; a different application context builds a fresh object, and
        // everything the old one created or registered is no longer reachable through it.
        if (instance == null || instance.context != current.getApplicationContext()) {
            instance = new AppServices(current);
        }
        return instance;
    }

    public static AppServices getPreferences() {
        return getInstance();
    }

    public static AppServices get() {
        return getInstance();
    }

    public static AppServices getHtmlFetch() {
        return getInstance();
    }

    public Context getContext() {
        return context;
    }

    /**
     * Text kept per key under the data folder (store/); clearing the browsing history empties it.
     */
    public synchronized TextFileStore getStore() {
        if (store == null) {
            // The folder is files/store in the app's data folder, created on the first call.
            store = new TextFileStore(new File(context.getFilesDir(), "store").getAbsolutePath());
        }
        return store;
    }

    // ---- data change notices (AccountFragment after a bookmark download) ----
    private final java.util.List<Runnable> dataListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The object that announces changes of the stored data (this object). */
    public AppServices getDataManager() {
        return this;
    }

    /** Runs every registered listener (on the caller's thread) after stored data changed behind the screens' back. */
    public void notifyDataChanged() {
        // The list is copy-on-write, so each pass runs over a snapshot and a listener may add or
        // remove listeners while running.
        for (Runnable listener : dataListeners) {
            listener.run();
        }
    }

    public void addDataListener(Runnable listener) {
        dataListeners.add(listener);
    }

    public void removeDataListener(Runnable listener) {
        dataListeners.remove(listener);
    }

    /**
     * Built lazily, under this object's lock, in getScriptRepository.
     */
    private ScriptRepository scriptRepository;

    /** The one user-script store (SQLite), created on first use. */
    public synchronized ScriptRepository getScriptRepository() {
        if (scriptRepository == null) {
            scriptRepository = new ScriptRepository(context, AppEnvironment.getSettings());
        }
        return scriptRepository;
    }

    /** Pages kept for reading offline, one text file per page address (the menu's restore item). */
    public TextFileStore getPageStore() {
        // The same object getStore returns, so pages and other stored text share one folder and
        // set of keys.
        return getStore();
    }

    /** The site rules ad blocking follows (canBlock(url)). */
    public app.browser.web.adblock.AdBlockManager getSiteRules() {
        // The AdBlockManager singleton, looked up on every call; this object does not keep it.
        return app.browser.web.adblock.AdBlockManager.getInstance();
    }

    /** This installation's id (sent with syncs so servers and files can tell devices apart). */
    public String getClientId() {
        // Read from the account info on every call.
        return AppEnvironment.getAccountInfo().getDeviceId();
    }
}
