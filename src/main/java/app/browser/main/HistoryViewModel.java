/*
 * Carries one-shot open requests from the inner lists to the host through LiveData, together with
 * the back-handling and toolbar state that the host observes. A list calls openUrl or load; the
 * host observes getOpenRequests, opens the url and then calls consumeOpenRequest. Favourites are
 * written through the BookmarkDatabase given at construction.
 */
package app.browser.main;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.browser.data.db.BookmarkDatabase;
import app.browser.data.request.BookmarkRequest;
import app.settings2.ToggleFlags;

/**
 * The view model a host screen shares with the lists inside it (bookmarks, offline pages): it carries the
 * request to open a url (which the host delivers to the browser), whether the inner back handling is
 * enabled (1) or not, and saves urls as favourites.
 */
public class HistoryViewModel extends ViewModel {
    /** Open in the current tab. */
    public static final int MODE_CURRENT_TAB = 0;
    /** Open in a new background tab. */
    public static final int MODE_BACKGROUND_TAB = 1;
    /** Open in a new tab. */
    public static final int MODE_NEW_TAB = 2;

    /** A url to open and how (one of the MODE_ values). */
    public static final class OpenRequest {
        public final String url;
        public final int mode;

        public OpenRequest(String url, int mode) {
            this.url = url;
            this.mode = mode;
        }
    }

    private final BookmarkDatabase database;
    /**
     * Starts at 1, so back handling is on until setBackEnabled(false) stores 0.
     */
    public final MutableLiveData<Integer> backEnabled = new MutableLiveData<>(1);
    public final MutableLiveData<Integer> toolbarMode = new MutableLiveData<>(0);
    private final MutableLiveData<OpenRequest> openRequests = new MutableLiveData<>();

    public HistoryViewModel(BookmarkDatabase database) {
        this.database = database;
    }

    /** Asks the host to open a url; mode 0 = current tab, 1 = background tab, 2 = new tab. */
    public void openUrl(String url, int mode) {
        if (url == null || url.isEmpty()) {
            return;
        }
        // setValue must run on the main thread; while the host is not observing, a newer request
        // replaces an older one.
        openRequests.setValue(new OpenRequest(url, mode));
    }

    /** Each open request once; the host clears it after delivering it (see consumeOpenRequest). */
    public LiveData<OpenRequest> getOpenRequests() {
        return openRequests;
    }

    public void consumeOpenRequest() {
        // Clearing to null keeps a re-subscribing observer, such as one recreated after a
        // configuration change, from opening the url again; observers must ignore the null.
        openRequests.setValue(null);
    }

    /** Adds the url to the favourites (home shortcuts); false for an empty url or a failed write. */
    public boolean save(BookmarkRequest request) {
        boolean saved = database.add(request);
        if (saved) {
            // The flag is set only when the database reports a successful add.
            ToggleFlags.getInstance().setToggleG(true);
        }
        return saved;
    }

    public void setBackEnabled(boolean enabled) {
        backEnabled.setValue(enabled ? 1 : 0);
    }

    /** Asks the host to open a saved page file (an offline web archive) the same way as openUrl. */
    public void load(String path, int mode) {
        if (path == null || path.isEmpty()) {
            return;
        }
        openUrl(android.net.Uri.fromFile(new java.io.File(path)).toString(), mode);
    }
}
