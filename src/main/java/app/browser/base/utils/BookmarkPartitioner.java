/*
 * Walks the entries once, filling a map from folder path to folder and a list of bookmarks.
 * folderFor creates any missing folder together with its ancestors, so each bookmark can point at
 * its folder's id as soon as it is met.
 */
package app.browser.base.utils;

import androidx.core.util.Pair;

import app.browser.data.bookmark.Bookmark;
import app.browser.data.bookmark.BookmarkFolder;
import app.browser.data.request.BookmarkRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns url entries with folder paths into the store's folders and bookmarks: one folder per path (parents
 * before children, ids assigned here), each bookmark's folderId pointing at its folder.
 */
public final class BookmarkPartitioner {
    private BookmarkPartitioner() {
    }

    public static Pair<List<BookmarkFolder>, List<Bookmark>> partition(List<BookmarkRequest> requests) {
        Map<String, BookmarkFolder> folders = new LinkedHashMap<>();
        List<Bookmark> bookmarks = new ArrayList<>();
        int order = 0;
        for (BookmarkRequest request : requests) {
            // A folder row only registers its folder, so empty folders are kept as well.
            if (request.isFolder()) {
                folderFor(folders, HtmlWriter.childPath(request.getFolder(), request.getTitle()));
                continue;
            }
            String url = request.getUrl();
            // Entries with a null or blank url are dropped and use up no order number.
            if (url == null || url.trim().isEmpty()) {
                continue;
            }
            Bookmark bookmark = Bookmark.create(url.trim(), request.getTitle());
            bookmark.setFolderId(folderFor(folders, request.getFolder()));
            // Order counts only the kept bookmarks, in input order (0, 1, 2, ...), across all
            // folders.
            bookmark.setOrder(order++);
            bookmarks.add(bookmark);
        }
        return new Pair<>(new ArrayList<>(folders.values()), bookmarks);
    }

    private static String folderFor(Map<String, BookmarkFolder> folders, String path) {
        if (path == null || path.isEmpty()) {
            return BookmarkFolder.ROOT_ID;
        }
        BookmarkFolder existing = folders.get(path);
        if (existing != null) {
            return existing.getId();
        }
        int cut = path.lastIndexOf(HtmlWriter.SEPARATOR);
        // The recursion creates parents first: for "A/B/C" the map gains "A", then "A/B", then
        // "A/B/C", each pointing at the one before it, and "A" points at the root.
        String parentId = cut < 0 ? BookmarkFolder.ROOT_ID : folderFor(folders, path.substring(0, cut));
        BookmarkFolder folder = BookmarkFolder.create(cut < 0 ? path : path.substring(cut + 1), parentId);
        // A folder's order is the number of folders created before it, which matches its place in
        // the returned list.
        folder.setOrder(folders.size());
        folders.put(path, folder);
        return folder.getId();
    }
}
