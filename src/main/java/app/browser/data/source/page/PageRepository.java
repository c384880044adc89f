/*
 * Keeps offline pages as files in the offline folder plus one row per file in the pages table, and
 * keeps the two in step. savePage lets the WebView write an archive asynchronously and then
 * records it through add. load returns the rows and, on its first call, removes rows whose file
 * has gone; delete removes both the row and the file. All reads go through query, which orders
 * pages newest first.
 */
package app.browser.data.source.page;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import app.browser.data.model.OfflinePage;

/**
 * The pages saved for offline reading: the files (web archives .mht made by the WebView, or PDF files) live in
 * the app's "offline" folder; a SQLite table "pages" keeps each one's title, address, path and save time.
 */
public class PageRepository extends SQLiteOpenHelper {
    private final File folder;

    public PageRepository(Context context) {
        super(context, "offline_pages.db", null, 1);
        // Only the path is set here; the folder itself is created when getFolder is called.
        folder = new File(context.getFilesDir(), "offline");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE pages (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, path TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The folder the saved files go to. */
    public File getFolder() {
        if (!folder.isDirectory()) {
            // Created again whenever it is missing, so a folder removed while the app runs is made
            // anew.
            folder.mkdirs();
        }
        return folder;
    }

    /** Saves the page shown in the WebView as a web archive in the offline folder and lists it; done gets the
     * new entry, or null when the WebView could not write the archive. Call on the main thread. */
    public void savePage(WebView page, Consumer<OfflinePage> done) {
        // Title and url are read now, before the asynchronous save, so a navigation during the
        // save cannot change what gets recorded.
        String title = page.getTitle();
        String url = page.getUrl();
        File target = new File(getFolder(), System.currentTimeMillis() + ".mht");
        page.saveWebArchive(target.getAbsolutePath(), false, path -> {
            // saveWebArchive reports a failure with a null path, and the file check also catches a
            // path that was reported but not written. add can still return null if the insert
            // fails.
            OfflinePage saved = path == null || !new File(path).isFile() ? null : add(title, url, path);
            if (done != null) {
                // Posting to the main looper makes done run on the main thread after the current
                // callback returns.
                new Handler(Looper.getMainLooper()).post(() -> done.accept(saved));
            }
        });
    }

    /** Lists a saved file (a .mht archive or a .pdf) under a title; returns the new entry, or null when the file
     * does not exist. */
    public OfflinePage add(String title, String url, String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        long time = System.currentTimeMillis();
        // A null or blank title falls back to the file name, such as "report.pdf".
        String name = title == null || title.trim().isEmpty() ? new File(path).getName() : title.trim();
        ContentValues values = new ContentValues();
        values.put("title", name);
        values.put("url", url == null ? "" : url);
        values.put("path", path);
        values.put("time", time);
        long id = getWritableDatabase().insert("pages", null, values);
        // insert returns -1 on failure, which maps to null; the returned entry carries the same
        // time that was stored in the row.
        return id < 0 ? null : new OfflinePage(id, name, url, path, time);
    }

    /** Every saved page, newest first. The first load (loadedBefore false) also drops the entries whose file is
     * gone. */
    public List<OfflinePage> load(boolean loadedBefore) {
        List<OfflinePage> pages = query(null, null);
        // Pruning runs only on the first load, so later loads skip the file check for each row.
        if (!loadedBefore) {
            List<OfflinePage> kept = new ArrayList<>();
            for (OfflinePage page : pages) {
                if (new File(page.getPath()).isFile()) {
                    kept.add(page);
                } else {
                    getWritableDatabase().delete("pages", "id = ?", new String[]{String.valueOf(page.getId())});
                }
            }
            pages = kept;
        }
        return pages;
    }

    /** The saved pages whose title or address contains the text, newest first. */
    public List<OfflinePage> search(String text) {
        // The backslash is escaped first so the backslashes added for % and _ are not doubled:
        // "50%_off" becomes "%50\%\_off%", which matches those characters literally under ESCAPE
        // '\'.
        String like = "%" + (text == null ? "" : text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")) + "%";
        return query("title LIKE ? ESCAPE '\\' OR url LIKE ? ESCAPE '\\'", new String[]{like, like});
    }

    /** Removes the entry and its file. */
    public void delete(OfflinePage page) {
        // The row is deleted first, so the entry leaves the lists even if the file cannot be
        // deleted.
        getWritableDatabase().delete("pages", "id = ?", new String[]{String.valueOf(page.getId())});
        if (page.getPath() != null) {
            new File(page.getPath()).delete();
        }
    }

    private List<OfflinePage> query(String where, String[] args) {
        List<OfflinePage> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("pages", new String[]{"id", "title", "url", "path", "time"},
                where, args, null, null, "time DESC, id DESC")) {
            while (cursor.moveToNext()) {
                result.add(new OfflinePage(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getLong(4)));
            }
        }
        return result;
    }
}
