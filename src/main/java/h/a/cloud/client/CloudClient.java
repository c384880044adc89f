/*
 * Adapts the history store to UrlListDataSet: list feeds the base class the stored history
 * entries, and add writes each entry it receives back into the store.
 */
package h.a.cloud.client;

import android.content.Context;

import java.util.List;

import app.browser.data.history.HistoryStore;
import app.browser.data.request.BookmarkRequest;
import h.a.webdav.task.UrlListDataSet;

/**
 * Sync of the browsing history (history.json in the account's folder): downloaded pages are recorded in the
 * history store. The shortcut source, the store and the config the program also passes are not needed for the
 * history file and are only kept.
 */
public class CloudClient extends UrlListDataSet {
    public final Context context;
    public final HistoryStore history;
    public final Object pushSource;
    public final Object cloudStore;
    public final String clientId;
    public final Object config;

    public CloudClient(Context context, HistoryStore history, Object pushSource, Object cloudStore, String clientId,
                       Object config) {
        // Passes the string resource ps and the file name history.json to the base class; the
        // context is used only here.
        super(context.getString(browser.centent.com.R.string.ps), "history.json");
        this.context = context;
        this.history = history;
        this.pushSource = pushSource;
        this.cloudStore = cloudStore;
        this.clientId = clientId;
        this.config = config;
    }

    @Override
    protected List<BookmarkRequest> list() {
        return history.getAll();
    }

    @Override
    protected void add(String url, String title) {
        // Each page the base class delivers is recorded with its URL and title.
        history.record(url, title);
    }
}
