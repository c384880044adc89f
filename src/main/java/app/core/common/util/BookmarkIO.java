/*
 * Converts between the store's folder and bookmark lists and a bookmark HTML file, with HtmlWriter
 * handling the file format. Export first flattens the tree with toRequests into folder rows
 * ordered parents first, then bookmark rows that point at folder paths. Import hands HtmlWriter's
 * parsed rows to BookmarkPartitioner.
 */
package app.core.common.util;

import androidx.core.util.Pair;

import app.browser.base.utils.BookmarkPartitioner;
import app.browser.base.utils.HtmlWriter;
import app.browser.data.bookmark.Bookmark;
import app.browser.data.bookmark.BookmarkFolder;
import app.browser.data.request.BookmarkRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bookmark export/import as a bookmark HTML file, from and to the store's (folders, bookmarks) pair.
 */
public final class BookmarkIO {
    private BookmarkIO() {
    }

    /** Writes all folders and bookmarks; returns the number of bookmarks written. */
    public static int write(OutputStream out, Pair<List<BookmarkFolder>, List<Bookmark>> data) throws IOException {
        return HtmlWriter.write(out, toRequests(data.first, data.second));
    }

    /** Reads a bookmark HTML file into new folders and bookmarks (fresh ids), ready for importAll. */
    public static Pair<List<BookmarkFolder>, List<Bookmark>> read(InputStream in) throws IOException {
        return BookmarkPartitioner.partition(HtmlWriter.read(in));
    }

    /**
     * The folders (as folder rows, parents first) and bookmarks as url entries whose folder is the "/"-joined
     * path of folder names. Folders whose parent is missing are placed at the top level.
     */
    public static List<BookmarkRequest> toRequests(List<BookmarkFolder> folders, List<Bookmark> bookmarks) {
        // Folder lookup by id; a later folder with the same id replaces an earlier one.
        Map<String, BookmarkFolder> byId = new HashMap<>();
        for (BookmarkFolder f : folders) {
            byId.put(f.getId(), f);
        }
        Map<String, String> paths = new HashMap<>();
        List<BookmarkFolder> sortedFolders = new ArrayList<>(folders);
        // Collections.sort is stable, so folders with the same order keep their input order.
        Collections.sort(sortedFolders, Comparator.comparingInt(BookmarkFolder::getOrder));
        List<BookmarkRequest> result = new ArrayList<>();
        List<BookmarkFolder> pending = new ArrayList<>(sortedFolders);
        // Parents first: repeat until every folder whose chain reaches the root has a path.
        boolean progress = true;
        while (!pending.isEmpty() && progress) {
            progress = false;
            for (int i = 0; i < pending.size(); i++) {
                BookmarkFolder f = pending.get(i);
                // A root or unknown parent gives the empty path (top level); a known parent not
                // yet placed gives null, and the folder waits for a later pass. Example: child B
                // listed before its parent A is skipped in the first pass, A is placed, and B gets
                // A's path in the second pass.
                String parentPath = BookmarkFolder.isRoot(f.getParentId()) || !byId.containsKey(f.getParentId())
                        ? "" : paths.get(f.getParentId());
                if (parentPath == null) {
                    continue;
                }
                paths.put(f.getId(), HtmlWriter.childPath(parentPath, f.getTitle()));
                BookmarkRequest row = BookmarkRequest.folderEntry(paths.get(f.getId()), f.getTitle());
                row.setFolder(parentPath);
                result.add(row);
                // i-- makes the loop look next at the element that moved into this index.
                pending.remove(i--);
                progress = true;
            }
        }
        // Only folders whose parent chain never reached a placed folder remain here; their rows
        // get no parent folder set.
        for (BookmarkFolder f : pending) {
            // A cycle in the parent chain: keep the folder at the top level.
            paths.put(f.getId(), HtmlWriter.childPath("", f.getTitle()));
            result.add(BookmarkRequest.folderEntry(paths.get(f.getId()), f.getTitle()));
        }
        List<Bookmark> sortedBookmarks = new ArrayList<>(bookmarks);
        Collections.sort(sortedBookmarks, Comparator.comparingInt(Bookmark::getOrder));
        for (Bookmark b : sortedBookmarks) {
            String path = paths.get(b.getFolderId());
            // A bookmark whose folder has no path, such as one with an unknown folder id, goes to
            // the top level.
            result.add(new BookmarkRequest(b.getUrl(), b.getTitle(), path == null ? "" : path));
        }
        return result;
    }
}
