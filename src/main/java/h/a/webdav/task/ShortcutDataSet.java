/*
 * Exports the bookmark database's favourites list and, on merge, stores each new url and title
 * from the file as a new BookmarkRequest in that database.
 */
package h.a.webdav.task;

import java.util.List;

import app.browser.data.db.BookmarkDatabase;
import app.browser.data.request.BookmarkRequest;

/** The home shortcuts (favourites of the bookmark database) as shortcuts.json. */
public class ShortcutDataSet extends UrlListDataSet {
    public final BookmarkDatabase database;

    public ShortcutDataSet(String name, BookmarkDatabase database) {
        super(name, "shortcuts.json");
        this.database = database;
    }

    @Override
    protected List<BookmarkRequest> list() {
        return database.getFavorites();
    }

    @Override
    protected void add(String url, String title) {
        database.add(new BookmarkRequest(url, title));
    }
}
