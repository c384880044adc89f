/*
 * SQLiteOpenHelper for history.db, holding one row per url with its title and last visit time in
 * milliseconds. Visits are written by record and titles are filled in later by setTitle. Rows are
 * read newest first by search, page and countSince, and removed by delete, clear and deleteSince.
 * Text filters become LIKE patterns with their wildcard characters escaped, so a typed % or _
 * matches literally.
 */
package app.browser.data.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import app.browser.data.request.BookmarkRequest;

/**
 * The visited pages (SQLite table "history": url, title, last visit time). The main screen records each page it
 * loads; the address bar searches it.
 */
public class HistoryStore extends SQLiteOpenHelper {

    public HistoryStore(Context context) {
        super(context, "history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The url primary key keeps one row per page, and time is milliseconds since the epoch.
        db.execSQL("CREATE TABLE history (url TEXT PRIMARY KEY, title TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Records a visit: a page already listed gets the new title and time. Empty and about: pages are skipped. */
    public void record(String url, String title) {
        // about: pages are internal and are never listed.
        if (url == null || url.isEmpty() || url.startsWith("about:")) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("title", title == null ? "" : title);
        values.put("time", System.currentTimeMillis());
        // REPLACE keeps one row per url and moves a revisited page to the top of the newest-first
        // lists.
        getWritableDatabase().insertWithOnConflict("history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Sets the title of a listed page (it arrives after the visit was recorded). */
    public void setTitle(String url, String title) {
        if (url == null || title == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("title", title);
        // Only an existing row changes; an unlisted url is not inserted.
        getWritableDatabase().update("history", values, "url = ?", new String[]{url});
    }

    /** Newest first, pages whose address or title contains the text (all pages for empty text). */
    public List<BookmarkRequest> search(String text, int limit) {
        // The backslash is escaped first so the backslashes added for % and _ are not doubled.
        // Example: 50%_off becomes %50\%\_off%, which matches that text literally.
        String like = "%" + (text == null ? "" : text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")) + "%";
        List<BookmarkRequest> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("history", new String[]{"url", "title"},
                "url LIKE ? ESCAPE '\\' OR title LIKE ? ESCAPE '\\'", new String[]{like, like}, null, null,
                "time DESC", limit > 0 ? String.valueOf(limit) : null)) {
            while (cursor.moveToNext()) {
                result.add(new BookmarkRequest(cursor.getString(0), cursor.getString(1)));
            }
        }
        return result;
    }

    /**
     * Empty text becomes the pattern %%, which matches every row since url is never null.
     */
    public List<BookmarkRequest> getAll() {
        return search("", 0);
    }

    public void delete(String url) {
        getWritableDatabase().delete("history", "url = ?", new String[]{url});
    }

    public void clear() {
        getWritableDatabase().delete("history", null, null);
    }

    // ---- history screen ----

    /** One page of the history list, newest first: rows [offset, offset + limit) whose address or title contains
     * the text (all rows for empty text); each entry carries its visit time in seconds. */
    public List<BookmarkRequest> page(String text, int offset, int limit) {
        String like = "%" + (text == null ? "" : text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")) + "%";
        List<BookmarkRequest> result = new ArrayList<>();
        // Example: offset 40 and limit 20 return the 41st to 60th newest matching rows.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT url, title, time FROM history"
                + " WHERE url LIKE ? ESCAPE '\\' OR title LIKE ? ESCAPE '\\' ORDER BY time DESC LIMIT ? OFFSET ?",
                new String[]{like, like, String.valueOf(limit), String.valueOf(offset)})) {
            while (cursor.moveToNext()) {
                BookmarkRequest entry = new BookmarkRequest(cursor.getString(0), cursor.getString(1));
                // Stored milliseconds become whole seconds here, e.g. 1500 becomes 1.
                entry.setTime(cursor.getLong(2) / 1000L);
                result.add(entry);
            }
        }
        return result;
    }

    /** How many pages were visited at or after the time (ms since the epoch). */
    public int countSince(long sinceMillis) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM history WHERE time >= ?",
                new String[]{String.valueOf(sinceMillis)})) {
            // COUNT(*) always yields one row; the moveToFirst check only guards the read.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /** Deletes the pages visited at or after the time (ms since the epoch); returns how many. */
    public int deleteSince(long sinceMillis) {
        // The row count returned by delete is passed back as the number of pages removed.
        return getWritableDatabase().delete("history", "time >= ?", new String[]{String.valueOf(sinceMillis)});
    }
}
