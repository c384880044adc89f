/*
 * Stores bookmark folders and bookmarks in two SQLite tables and maps their rows to new
 * BookmarkFolder and Bookmark objects. Every read goes through queryFolders or queryBookmarks,
 * which hand each cursor row to readFolder or readBookmark; inserts and moves set ord through
 * nextOrder so new entries land after their siblings. Folder trees are walked through parent_id:
 * getSubtreeIds goes down and isSelfOrDescendant goes up, and both guard against cycles. Deletes
 * and imports call backup first, and subtree deletes, reorders and imports run inside one
 * transaction each.
 */
package app.data.bookmark;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.util.Pair;

import app.browser.data.bookmark.Bookmark;
import app.browser.data.bookmark.BookmarkFolder;
import app.browser.data.db.BookmarkDatabase;
import app.browser.data.request.BookmarkRequest;
import app.core.common.util.BookmarkIO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The one bookmark store (SQLite tables of BookmarkDatabase). Root is the folder id "" and is never stored.
 * Lookups by null or "" return null. Every call returns fresh objects, which callers may change before
 * passing them back to update. Sort modes: 0 = manual order ascending, 1 = descending, 2 = by title.
 * The one-letter methods are the names the app.bookmark.edit callers use.
 */
public class BookmarkRepository {
    /**
     * readFolder and readBookmark read columns by position, so the order of these arrays must
     * match the indexes used there.
     */
    private static final String[] FOLDER_COLS = {"id", "title", "parent_id", "ord", "created", "modified"};
    private static final String[] BOOKMARK_COLS = {"id", "title", "url", "folder_id", "ord", "created", "modified"};

    private final BookmarkDatabase database;

    public BookmarkRepository(BookmarkDatabase database) {
        this.database = database;
    }

    public BookmarkDatabase getDatabase() {
        return database;
    }

    private SQLiteDatabase db() {
        return database.getWritableDatabase();
    }

    /**
     * Unknown sort modes fall back to manual ascending order; title breaks ties between equal ord
     * values, and ord breaks ties between equal titles in mode 2.
     */
    private static String orderBy(int sortMode) {
        switch (sortMode) {
            case 1:
                return "ord DESC, title COLLATE NOCASE";
            case 2:
                return "title COLLATE NOCASE, ord";
            default:
                return "ord, title COLLATE NOCASE";
        }
    }

    // ---------------- folders ----------------

    private static BookmarkFolder readFolder(Cursor c) {
        BookmarkFolder f = new BookmarkFolder();
        f.setId(c.getString(0));
        f.setTitle(c.getString(1));
        f.setParentId(c.getString(2));
        f.setOrder(c.getInt(3));
        f.setCreatedTime(c.getLong(4));
        f.setModifiedTime(c.getLong(5));
        return f;
    }

    /**
     * A null where reads every row. The cursor is closed by try-with-resources even when reading a
     * row throws.
     */
    private List<BookmarkFolder> queryFolders(String where, String[] args, String order) {
        List<BookmarkFolder> result = new ArrayList<>();
        try (Cursor c = db().query(BookmarkDatabase.FOLDERS, FOLDER_COLS, where, args, null, null, order)) {
            while (c.moveToNext()) {
                result.add(readFolder(c));
            }
        }
        return result;
    }

    /** The folder with this id, or null (also for null and the root id ""). */
    public BookmarkFolder getFolder(String id) {
        // The root "" is never a stored row, so it is answered without a query.
        if (id == null || id.isEmpty()) {
            return null;
        }
        List<BookmarkFolder> list = queryFolders("id = ?", new String[]{id}, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The folder with this id or, failing that, the first folder with this title (the recovery import passes names). */
    public BookmarkFolder findFolder(String idOrTitle) {
        BookmarkFolder folder = getFolder(idOrTitle);
        // An id hit or a null or empty argument ends the search; only an unknown non-empty value
        // falls back to matching by title.
        if (folder != null || idOrTitle == null || idOrTitle.isEmpty()) {
            return folder;
        }
        // Titles are not unique; ordering by ord picks the lowest-ordered match.
        List<BookmarkFolder> list = queryFolders("title = ?", new String[]{idOrTitle}, "ord");
        return list.isEmpty() ? null : list.get(0);
    }

    public BookmarkFolder f(String id) {
        return getFolder(id);
    }

    /** Every folder, in a new mutable list (callers sort and drain it). */
    public List<BookmarkFolder> getFolders() {
        return queryFolders(null, null, "ord");
    }

    public List<BookmarkFolder> q() {
        return getFolders();
    }

    public List<BookmarkFolder> getChildFolders(String parentId) {
        return getChildFolders(parentId, 0);
    }

    public List<BookmarkFolder> getChildFolders(String parentId, int sortMode) {
        // A null parent is read as root, so getChildFolders(null) lists the top-level folders.
        return queryFolders("parent_id = ?", new String[]{parentId == null ? "" : parentId}, orderBy(sortMode));
    }

    /**
     * Returns one past the largest ord among the siblings, or 0 when there are none, because MAX
     * gives NULL on no rows; siblings with ord 0, 1 and 4 give 5.
     */
    private int nextOrder(String table, String column, String parent) {
        try (Cursor c = db().rawQuery("SELECT MAX(ord) FROM " + table + " WHERE " + column + " = ?", new String[]{parent})) {
            return c.moveToFirst() && !c.isNull(0) ? c.getInt(0) + 1 : 0;
        }
    }

    /**
     * The id is left out so the same values serve update, where the id is the WHERE key; insert
     * adds it separately.
     */
    private static ContentValues folderValues(BookmarkFolder folder) {
        ContentValues v = new ContentValues();
        v.put("title", folder.getTitle());
        v.put("parent_id", folder.getParentId());
        v.put("ord", folder.getOrder());
        v.put("created", folder.getCreatedTime());
        v.put("modified", folder.getModifiedTime());
        return v;
    }

    /** Inserts a folder at the end of its parent (an empty id gets a UUID). False if the id exists. */
    public boolean insertFolder(BookmarkFolder folder) {
        if (folder == null) {
            return false;
        }
        // The caller's object is changed in place: it receives the generated id and its new ord,
        // so it reflects the stored row after the call.
        if (folder.getId().isEmpty()) {
            folder.setId(UUID.randomUUID().toString());
        }
        folder.setOrder(nextOrder(BookmarkDatabase.FOLDERS, "parent_id", folder.getParentId()));
        ContentValues v = folderValues(folder);
        v.put("id", folder.getId());
        return db().insert(BookmarkDatabase.FOLDERS, null, v) != -1;
    }

    public boolean i(BookmarkFolder folder) {
        return insertFolder(folder);
    }

    /** Updates title, parent and times; a folder is never made its own ancestor. A new parent puts it last there. */
    public boolean updateFolder(String id, BookmarkFolder folder) {
        BookmarkFolder old = getFolder(id);
        if (old == null || folder == null) {
            return false;
        }
        // A parent that is this folder or lies inside it would form a loop, so the old parent is
        // kept instead of failing the update.
        if (isSelfOrDescendant(folder.getParentId(), id)) {
            folder.setParentId(old.getParentId());
        }
        // Only a real parent change appends at the end of the new parent; otherwise the stored ord
        // is kept, whatever order the caller's object carries.
        if (!old.getParentId().equals(folder.getParentId())) {
            folder.setOrder(nextOrder(BookmarkDatabase.FOLDERS, "parent_id", folder.getParentId()));
        } else {
            folder.setOrder(old.getOrder());
        }
        return db().update(BookmarkDatabase.FOLDERS, folderValues(folder), "id = ?", new String[]{id}) > 0;
    }

    /** True if candidate is folderId itself or lies inside it. */
    public boolean isSelfOrDescendant(String candidate, String folderId) {
        Set<String> seen = new HashSet<>();
        String current = candidate;
        // Walks up from candidate through parent links until root, a missing folder or an id seen
        // before, so a parent cycle cannot loop forever. With c under b under a, asking (c, a)
        // visits c, then b, then a and returns true.
        while (current != null && !current.isEmpty() && seen.add(current)) {
            if (current.equals(folderId)) {
                return true;
            }
            BookmarkFolder f = getFolder(current);
            current = f == null ? null : f.getParentId();
        }
        return false;
    }

    /** The ids of this folder and every folder below it. */
    public List<String> getSubtreeIds(String folderId) {
        List<String> ids = new ArrayList<>();
        // Breadth-first: the list is both queue and result and grows while it is iterated, and
        // contains keeps duplicates and cycles out. A null id starts at root, so the result then
        // begins with "" followed by every folder reachable from it.
        ids.add(folderId == null ? "" : folderId);
        for (int i = 0; i < ids.size(); i++) {
            for (BookmarkFolder child : queryFolders("parent_id = ?", new String[]{ids.get(i)}, null)) {
                if (!ids.contains(child.getId())) {
                    ids.add(child.getId());
                }
            }
        }
        return ids;
    }

    /** Deletes a folder with its sub-folders and their bookmarks. */
    public boolean deleteFolder(String id) {
        if (id == null || id.isEmpty()) {
            return false;
        }
        // The backup is taken before the transaction starts, so it holds the store as it was
        // before the delete.
        backup();
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            int count = 0;
            // The subtree includes id itself, and each folder's bookmarks are removed before its
            // row. count adds only folder rows, so the result is true when at least one folder row
            // went.
            for (String folderId : getSubtreeIds(id)) {
                db.delete(BookmarkDatabase.BOOKMARKS, "folder_id = ?", new String[]{folderId});
                count += db.delete(BookmarkDatabase.FOLDERS, "id = ?", new String[]{folderId});
            }
            db.setTransactionSuccessful();
            return count > 0;
        } finally {
            // Ending without setTransactionSuccessful rolls back, so an exception mid-loop leaves
            // the whole subtree in place.
            db.endTransaction();
        }
    }

    // ---------------- bookmarks ----------------

    private static Bookmark readBookmark(Cursor c) {
        Bookmark b = new Bookmark();
        b.setId(c.getString(0));
        b.setTitle(c.getString(1));
        b.setUrl(c.getString(2));
        b.setFolderId(c.getString(3));
        b.setOrder(c.getInt(4));
        b.setCreatedTime(c.getLong(5));
        b.setModifiedTime(c.getLong(6));
        return b;
    }

    private List<Bookmark> queryBookmarks(String where, String[] args, String order) {
        List<Bookmark> result = new ArrayList<>();
        try (Cursor c = db().query(BookmarkDatabase.BOOKMARKS, BOOKMARK_COLS, where, args, null, null, order)) {
            while (c.moveToNext()) {
                result.add(readBookmark(c));
            }
        }
        return result;
    }

    /** Every bookmark. */
    public List<Bookmark> getBookmarks() {
        return queryBookmarks(null, null, "folder_id, ord");
    }

    /** The bookmarks directly in one folder ("" = root). */
    public List<Bookmark> getBookmarks(String folderId) {
        return getBookmarks(folderId, 0);
    }

    public List<Bookmark> getBookmarks(String folderId, int sortMode) {
        return queryBookmarks("folder_id = ?", new String[]{folderId == null ? "" : folderId}, orderBy(sortMode));
    }

    public Bookmark getBookmark(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        List<Bookmark> list = queryBookmarks("id = ?", new String[]{id}, null);
        return list.isEmpty() ? null : list.get(0);
    }

    public Bookmark o(String id) {
        return getBookmark(id);
    }

    /** The bookmark saved for this url, or null. */
    public Bookmark getBookmarkByUrl(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        // When the same url is saved more than once, the copy with the lowest ord is returned.
        List<Bookmark> list = queryBookmarks("url = ?", new String[]{url}, "ord");
        return list.isEmpty() ? null : list.get(0);
    }

    public Bookmark findBookmarkByUrl(String url) {
        return getBookmarkByUrl(url);
    }

    public Bookmark find(String url) {
        return getBookmarkByUrl(url);
    }

    public Bookmark a(String url) {
        return getBookmarkByUrl(url);
    }

    public boolean isBookmarked(String url) {
        return getBookmarkByUrl(url) != null;
    }

    private static ContentValues bookmarkValues(Bookmark b) {
        ContentValues v = new ContentValues();
        v.put("title", b.getTitle());
        v.put("url", b.getUrl());
        v.put("folder_id", b.getFolderId());
        v.put("ord", b.getOrder());
        v.put("created", b.getCreatedTime());
        v.put("modified", b.getModifiedTime());
        return v;
    }

    /** Inserts a bookmark at the end of its folder (an empty id gets a UUID). False if the id exists. */
    public boolean insertBookmark(Bookmark bookmark) {
        if (bookmark == null) {
            return false;
        }
        if (bookmark.getId().isEmpty()) {
            bookmark.setId(UUID.randomUUID().toString());
        }
        // Same append-and-mutate behaviour as insertFolder: the passed object gets the id and ord
        // that were stored.
        bookmark.setOrder(nextOrder(BookmarkDatabase.BOOKMARKS, "folder_id", bookmark.getFolderId()));
        ContentValues v = bookmarkValues(bookmark);
        v.put("id", bookmark.getId());
        return db().insert(BookmarkDatabase.BOOKMARKS, null, v) != -1;
    }

    public boolean u(Bookmark bookmark) {
        return insertBookmark(bookmark);
    }

    /** Updates title, url, folder and times; a new folder puts it last there. */
    public boolean updateBookmark(String id, Bookmark bookmark) {
        Bookmark old = getBookmark(id);
        if (old == null || bookmark == null) {
            return false;
        }
        // As in updateFolder, a folder change appends at the end of the new folder and an
        // unchanged folder keeps the stored ord.
        if (!old.getFolderId().equals(bookmark.getFolderId())) {
            bookmark.setOrder(nextOrder(BookmarkDatabase.BOOKMARKS, "folder_id", bookmark.getFolderId()));
        } else {
            bookmark.setOrder(old.getOrder());
        }
        return db().update(BookmarkDatabase.BOOKMARKS, bookmarkValues(bookmark), "id = ?", new String[]{id}) > 0;
    }

    public boolean g(String id, Bookmark bookmark) {
        return updateBookmark(id, bookmark);
    }

    public Boolean deleteBookmark(String id) {
        if (id == null || id.isEmpty()) {
            return false;
        }
        backup();
        // An unknown id deletes nothing and gives false.
        return db().delete(BookmarkDatabase.BOOKMARKS, "id = ?", new String[]{id}) > 0;
    }

    public Boolean n(String id) {
        return deleteBookmark(id);
    }

    /** Deletes folders (with their contents) and bookmarks in one go; returns the number of rows removed. */
    public int deleteItems(Collection<String> folderIds, Collection<String> bookmarkIds) {
        // The count mixes units: one per bookmark row plus one per folder that deleteFolder
        // reports as deleted, whatever its subtree held, so two bookmarks and one folder holding
        // five bookmarks give 3. The deletes do not share a transaction, so a failure partway
        // leaves the earlier ones done.
        backup();
        int count = 0;
        for (String id : bookmarkIds) {
            count += db().delete(BookmarkDatabase.BOOKMARKS, "id = ?", new String[]{id});
        }
        for (String id : folderIds) {
            if (deleteFolder(id)) {
                count++;
            }
        }
        return count;
    }

    /** Moves folders and bookmarks into a folder (appended at its end); a folder is never moved into itself. */
    public int moveItems(Collection<String> folderIds, Collection<String> bookmarkIds, String targetFolderId) {
        // A null target means root. Unknown ids, items already in the target and moves of a folder
        // into itself or below it are skipped and not counted; updateFolder and updateBookmark
        // append each moved item at the target's end.
        String target = targetFolderId == null ? "" : targetFolderId;
        int count = 0;
        for (String id : folderIds) {
            BookmarkFolder folder = getFolder(id);
            if (folder == null || isSelfOrDescendant(target, id) || folder.getParentId().equals(target)) {
                continue;
            }
            folder.setParentId(target);
            folder.setModifiedTime(System.currentTimeMillis() / 1000);
            if (updateFolder(id, folder)) {
                count++;
            }
        }
        for (String id : bookmarkIds) {
            Bookmark bookmark = getBookmark(id);
            if (bookmark == null || bookmark.getFolderId().equals(target)) {
                continue;
            }
            bookmark.setFolderId(target);
            bookmark.setModifiedTime(System.currentTimeMillis() / 1000);
            if (updateBookmark(id, bookmark)) {
                count++;
            }
        }
        return count;
    }

    /** Stores a manual order: each id gets its index in the list. */
    public void setFolderOrder(List<String> ids) {
        setOrder(BookmarkDatabase.FOLDERS, ids);
    }

    public void setBookmarkOrder(List<String> ids) {
        setOrder(BookmarkDatabase.BOOKMARKS, ids);
    }

    /**
     * Each id gets its list index as ord, so [x, y, z] stores 0, 1 and 2, and an unknown id
     * updates nothing. The transaction makes the whole order land together or not at all.
     */
    private void setOrder(String table, List<String> ids) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (int i = 0; i < ids.size(); i++) {
                ContentValues v = new ContentValues();
                v.put("ord", i);
                db.update(table, v, "id = ?", new String[]{ids.get(i)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Folders whose title contains the query, inside folderId's subtree (everywhere for root/null). */
    public List<BookmarkFolder> searchFolders(String query, String folderId, int sortMode) {
        // escapeLike makes the query literal and the % on each side turns it into a contains
        // match; SQLite's LIKE ignores ASCII case. The query 50%_off becomes %50\%\_off%.
        String like = "%" + escapeLike(query) + "%";
        List<BookmarkFolder> all = queryFolders("title LIKE ? ESCAPE '\\'", new String[]{like}, orderBy(sortMode));
        if (BookmarkFolder.isRoot(folderId)) {
            return all;
        }
        List<String> subtree = getSubtreeIds(folderId);
        List<BookmarkFolder> result = new ArrayList<>();
        for (BookmarkFolder f : all) {
            // The subtree list includes folderId itself, which is dropped so a folder is not a hit
            // within its own search.
            if (!f.getId().equals(folderId) && subtree.contains(f.getId())) {
                result.add(f);
            }
        }
        return result;
    }

    /** Bookmarks whose title or url contains the query, inside folderId's subtree (everywhere for root/null). */
    public List<Bookmark> searchBookmarks(String query, String folderId, int sortMode) {
        String like = "%" + escapeLike(query) + "%";
        List<Bookmark> all = queryBookmarks("(title LIKE ? ESCAPE '\\' OR url LIKE ? ESCAPE '\\')",
                new String[]{like, like}, orderBy(sortMode));
        if (BookmarkFolder.isRoot(folderId)) {
            return all;
        }
        List<String> subtree = getSubtreeIds(folderId);
        List<Bookmark> result = new ArrayList<>();
        for (Bookmark b : all) {
            // Unlike folders, bookmarks directly inside folderId are kept.
            if (subtree.contains(b.getFolderId())) {
                result.add(b);
            }
        }
        return result;
    }

    private static String escapeLike(String s) {
        // The backslash is escaped first so the escapes added for % and _ are not doubled; a null
        // query is searched as "", which matches every title.
        return (s == null ? "" : s).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    // ---------------- bulk ----------------

    /**
     * Imports folders and bookmarks (as from BookmarkIO.read or BookmarkPartitioner): a folder with the same
     * title under the same parent is merged, a bookmark whose url is already in that folder is skipped.
     * Returns the number of bookmarks added (folders are not counted).
     */
    public int importAll(Pair<List<BookmarkFolder>, List<Bookmark>> data) {
        if (data == null) {
            return 0;
        }
        // folders is copied because it is drained below; bookmarks is only read, so the caller's
        // list is used as is.
        List<BookmarkFolder> folders = data.first == null ? new ArrayList<>() : new ArrayList<>(data.first);
        List<Bookmark> bookmarks = data.second == null ? new ArrayList<>() : data.second;
        // Ids of incoming folders, used to tell a parent that must be imported first from one that
        // may already be stored.
        Set<String> incomingIds = new HashSet<>();
        for (BookmarkFolder f : folders) {
            incomingIds.add(f.getId());
        }
        backup();
        // Maps each incoming folder id to the stored id it became: either the existing folder it
        // merged into or the inserted copy.
        Map<String, String> idMap = new HashMap<>();
        int count = 0;
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            boolean progress = true;
            // Repeats passes over the remaining folders until all are placed or a pass places
            // none, and a folder waits until its incoming parent is mapped; a child listed before
            // its parent waits one pass. Folders whose parent never gets mapped, as in a parent
            // cycle, are left out.
            while (!folders.isEmpty() && progress) {
                progress = false;
                for (int i = 0; i < folders.size(); i++) {
                    BookmarkFolder f = folders.get(i);
                    String parent = f.getParentId();
                    if (!BookmarkFolder.isRoot(parent) && incomingIds.contains(parent)) {
                        if (!idMap.containsKey(parent)) {
                            continue;
                        }
                        parent = idMap.get(parent);
                    } else if (!BookmarkFolder.isRoot(parent) && getFolder(parent) == null) {
                        parent = "";
                    }
                    // i-- undoes the shift caused by the removal so the next folder is not
                    // skipped.
                    folders.remove(i--);
                    progress = true;
                    // Merging happens by title under the resolved parent: the incoming id maps to
                    // the first existing match, so its children and bookmarks land there.
                    List<BookmarkFolder> same = queryFolders("parent_id = ? AND title = ?", new String[]{parent, f.getTitle()}, "ord");
                    if (!same.isEmpty()) {
                        idMap.put(f.getId(), same.get(0).getId());
                        continue;
                    }
                    BookmarkFolder copy = BookmarkFolder.copyOf(f);
                    copy.setParentId(parent);
                    // A new UUID replaces an id that is empty or already used by a stored folder.
                    if (getFolder(copy.getId()) != null || copy.getId().isEmpty()) {
                        copy.setId(UUID.randomUUID().toString());
                    }
                    // When the insert fails no mapping is recorded, so this folder's incoming
                    // children keep waiting and its bookmarks are placed by the rule below.
                    if (insertFolder(copy)) {
                        idMap.put(f.getId(), copy.getId());
                    }
                }
            }
            for (Bookmark b : bookmarks) {
                String folderId = b.getFolderId();
                // A bookmark's folder resolves the same way: a mapped incoming id, else the stored
                // folder, else root.
                if (idMap.containsKey(folderId)) {
                    folderId = idMap.get(folderId);
                } else if (!BookmarkFolder.isRoot(folderId) && getFolder(folderId) == null) {
                    folderId = "";
                }
                // Skips a url already in the target folder, including one added earlier in this
                // same import.
                if (!queryBookmarks("folder_id = ? AND url = ?", new String[]{folderId, b.getUrl()}, null).isEmpty()) {
                    continue;
                }
                Bookmark copy = new Bookmark();
                // The incoming id is kept unless it is empty or already taken.
                copy.setId(getBookmark(b.getId()) != null || b.getId().isEmpty() ? UUID.randomUUID().toString() : b.getId());
                copy.setTitle(b.getTitle());
                copy.setUrl(b.getUrl());
                copy.setFolderId(folderId);
                long now = System.currentTimeMillis() / 1000;
                // Missing or non-positive times become the current time in seconds.
                copy.setCreatedTime(b.getCreatedTime() > 0 ? b.getCreatedTime() : now);
                copy.setModifiedTime(b.getModifiedTime() > 0 ? b.getModifiedTime() : now);
                if (insertBookmark(copy)) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /** The whole store as url entries with folder paths (folders first), for export and backups. */
    public List<BookmarkRequest> exportRequests() {
        return BookmarkIO.toRequests(getFolders(), getBookmarks());
    }

    /** Writes the day's recovery backup before a destructive change (see BookmarkDatabase). */
    public void backup() {
        database.backupOncePerDay(exportRequests());
    }
}
