/*
 * Writes the repository's folders and bookmarks together into one in-memory bookmark HTML document
 * named bookmarks.html, and on download parses such a document back into the same folder and
 * bookmark pair. The parsed pair goes to the repository's importAll, whose return value is passed
 * straight back as the added count that SyncTask reports.
 */
package h.a.webdav.task;

import androidx.core.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import app.browser.data.bookmark.Bookmark;
import app.browser.data.bookmark.BookmarkFolder;
import app.core.common.util.BookmarkIO;
import app.data.bookmark.BookmarkRepository;

/** The bookmarks (with their folders) as a bookmark HTML file; downloads are merged by importAll. */
public class BookmarkDataSet implements DataSet {
    public final String name;
    public final BookmarkRepository store;

    public BookmarkDataSet(String name, BookmarkRepository store) {
        this.name = name;
        this.store = store;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFileName() {
        return "bookmarks.html";
    }

    @Override
    public byte[] export() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Folders and bookmarks go into one Pair so the written file keeps both.
        BookmarkIO.write(out, Pair.create(store.getFolders(), store.getBookmarks()));
        return out.toByteArray();
    }

    @Override
    public int merge(byte[] data) throws IOException {
        Pair<List<BookmarkFolder>, List<Bookmark>> read = BookmarkIO.read(new ByteArrayInputStream(data));
        return store.importAll(read);
    }
}
