/*
 * SQLiteOpenHelper for version 1 of the bookmark store, plus plain-file backups kept next to it.
 * The folders and bookmarks tables are created here; favourites are added, listed and removed by
 * url here. Backups are HTML files named by day, written and parsed through HtmlWriter and pruned
 * to the newest seven. They are read back either whole (getAll) or one folder level at a time
 * (listFolder), using paths joined with HtmlWriter.SEPARATOR. The user-agent accessors hand out a
 * separate store.
 */
package app.browser.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import app.browser.base.utils.HtmlWriter;
import app.browser.data.request.BookmarkRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * The app's bookmark database (SQLite file "bookmarks.db"): the folders and bookmarks tables behind
 * BookmarkRepository, the favourites (home shortcuts) list that add() fills, and the recovery backups:
 * bookmark HTML files under files/bookmark_backups that the repository writes once a day before its first
 * destructive change, listed by listFolder() and read by getAll().
 */
public class BookmarkDatabase extends SQLiteOpenHelper {
    public static final String DB_NAME = "bookmarks.db";
    public static final String FOLDERS = "folders";
    public static final String BOOKMARKS = "bookmarks";
    public static final String FAVORITES = "favorites";
    /**
     * How many daily files are kept; older ones are deleted after each new backup is written.
     */
    private static final int MAX_BACKUPS = 7;

    private final File backupDir;

    public BookmarkDatabase(Context context) {
        // The application context is used so the helper does not hold on to the caller's context.
        super(context.getApplicationContext(), DB_NAME, null, 1);
        backupDir = new File(context.getApplicationContext().getFilesDir(), "bookmark_backups");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ids are TEXT, matching the UUID strings the model classes create. parent_id and
        // folder_id use '' for the root, the same convention as ROOT_ID. ord holds the sort order
        // within a folder.
        db.execSQL("CREATE TABLE folders (id TEXT PRIMARY KEY, title TEXT NOT NULL DEFAULT '', parent_id TEXT NOT NULL DEFAULT '', "
                + "ord INTEGER NOT NULL DEFAULT 0, created INTEGER NOT NULL DEFAULT 0, modified INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE bookmarks (id TEXT PRIMARY KEY, title TEXT NOT NULL DEFAULT '', url TEXT NOT NULL DEFAULT '', "
                + "folder_id TEXT NOT NULL DEFAULT '', ord INTEGER NOT NULL DEFAULT 0, created INTEGER NOT NULL DEFAULT 0, "
                + "modified INTEGER NOT NULL DEFAULT 0)");
        // Indexes for listing a folder's bookmarks and for looking bookmarks up by url.
        db.execSQL("CREATE INDEX bookmarks_folder ON bookmarks (folder_id)");
        db.execSQL("CREATE INDEX bookmarks_url ON bookmarks (url)");
        // The UNIQUE url is what lets add() replace an existing favourite instead of inserting a
        // second row.
        db.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL UNIQUE, "
                + "title TEXT NOT NULL DEFAULT '', created INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---- favourites (home shortcuts) ----

    /** Adds a favourite; an existing one with the same url gets the new title. False for an empty url. */
    public boolean add(BookmarkRequest request) {
        if (request == null || request.getUrl() == null || request.getUrl().trim().isEmpty()) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("url", request.getUrl());
        values.put("title", request.getTitle() == null ? "" : request.getTitle());
        values.put("created", System.currentTimeMillis() / 1000);
        // REPLACE deletes the conflicting row and inserts a new one. A replaced favourite
        // therefore gets a new _id, moves to the end of getFavorites and has created reset.
        // insertWithOnConflict returns -1 on failure.
        return getWritableDatabase().insertWithOnConflict(FAVORITES, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /** The same as add (the name app.bookmark.edit uses). */
    public boolean b(BookmarkRequest request) {
        return add(request);
    }

    public List<BookmarkRequest> getFavorites() {
        List<BookmarkRequest> result = new ArrayList<>();
        // Ordered by _id, i.e. the order in which favourites were last added.
        try (Cursor c = getReadableDatabase().query(FAVORITES, new String[]{"url", "title"}, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                result.add(new BookmarkRequest(c.getString(0), c.getString(1)));
            }
        }
        return result;
    }

    public boolean removeFavorite(String url) {
        // True only if a row with exactly this url existed.
        return getWritableDatabase().delete(FAVORITES, "url = ?", new String[]{url}) > 0;
    }

    // ---- recovery backups ----

    public File getBackupDir() {
        return backupDir;
    }

    /** Backup files, newest first. */
    public List<File> listBackups() {
        // listFiles returns null when the directory does not exist yet, hence the empty-list
        // fallback.
        File[] files = backupDir.listFiles((dir, name) -> name.endsWith(".html"));
        List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        // Names have the form bookmarks_yyyyMMdd.html, so reverse string order is newest first.
        Collections.sort(list, (a, b) -> b.getName().compareTo(a.getName()));
        return list;
    }

    /**
     * Writes today's backup of the given entries unless one exists already (so it keeps the state before the
     * day's first destructive change). Keeps the newest seven files. Returns the file, or null if none was written.
     */
    public File backupOncePerDay(List<BookmarkRequest> entries) {
        // The local date in yyyyMMdd form makes file names sort by day as plain strings.
        String name = "bookmarks_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".html";
        File file = new File(backupDir, name);
        // An existing file already holds the state before today's first change, and overwriting it
        // would lose that. An empty list writes nothing.
        if (file.exists() || entries.isEmpty()) {
            return null;
        }
        // The directory is created only when missing; if that fails, no backup is written.
        if (!backupDir.isDirectory() && !backupDir.mkdirs()) {
            return null;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            HtmlWriter.write(out, entries);
        } catch (IOException e) {
            Timber.e(e);
            // A partly written file is removed, since its mere existence would block any backup
            // for the rest of the day.
            file.delete();
            return null;
        }
        List<File> all = listBackups();
        // Example: with nine files sorted newest first, indexes 7 and 8 are the two oldest and are
        // deleted.
        for (int i = MAX_BACKUPS; i < all.size(); i++) {
            all.get(i).delete();
        }
        return file;
    }

    /** Every entry (folder rows and links, with full folder paths) of the newest backup. */
    public List<BookmarkRequest> getAll() {
        List<File> backups = listBackups();
        // Empty when no backup exists or the newest file cannot be read.
        return backups.isEmpty() ? new ArrayList<>() : readBackup(backups.get(0));
    }

    /**
     * The entries directly under a path. null lists the backup files as folder rows; "name.html" lists that
     * file's top level; "name.html/A/B" lists folder A/B in it. Folder rows have url "folder://" +
     * Uri.encode(path); links carry the name of their folder ("" at the top level). The list is mutable.
     */
    public List<BookmarkRequest> listFolder(String path) {
        List<BookmarkRequest> result = new ArrayList<>();
        if (path == null || path.isEmpty()) {
            for (File file : listBackups()) {
                result.add(BookmarkRequest.folderEntry(Uri.encode(file.getName()), file.getName()));
            }
            return result;
        }
        // Only the first separator splits off the file name. For file.html, SEPARATOR, A,
        // SEPARATOR, B, fileName is file.html and inner holds A, SEPARATOR, B.
        int cut = path.indexOf(HtmlWriter.SEPARATOR);
        String fileName = cut < 0 ? path : path.substring(0, cut);
        String inner = cut < 0 ? "" : path.substring(cut + 1);
        File file = new File(backupDir, fileName);
        // A name containing ".." or one that is not an existing file in backupDir yields an empty
        // list.
        if (fileName.contains("..") || !file.isFile()) {
            return result;
        }
        // The last segment of inner: for A, SEPARATOR, B, folderName is B; at the file's top level
        // it is "".
        String folderName = inner.isEmpty() ? "" : inner.substring(inner.lastIndexOf(HtmlWriter.SEPARATOR) + 1);
        for (BookmarkRequest entry : readBackup(file)) {
            // Entries read from a backup carry their full folder path, so only direct children of
            // inner match and deeper entries are skipped.
            if (!inner.equals(entry.getFolder())) {
                continue;
            }
            if (entry.isFolder()) {
                // The child's path extends the requested path, so listing it again descends
                // exactly one level.
                String childPath = HtmlWriter.childPath(path, entry.getTitle());
                result.add(BookmarkRequest.folderEntry(Uri.encode(childPath), entry.getTitle()));
            } else {
                // Links get only the last folder name, not the full path.
                result.add(new BookmarkRequest(entry.getUrl(), entry.getTitle(), folderName));
            }
        }
        return result;
    }

    private List<BookmarkRequest> readBackup(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return HtmlWriter.read(in);
        } catch (IOException e) {
            Timber.e(e);
            return new ArrayList<>();
        }
    }

    /** The user agents the user added (kept in their own database file, user_agents.db). */
    public app.browser.data.source.useragent.UserAgentDao userAgents() {
        // Uses the app environment's context, not the one this helper was built with.
        return app.browser.data.source.useragent.UserAgentDao.get(app.browser.env.AppEnvironment.getInstance().getContext());
    }

    /** Same as userAgents(); the user-agent editor's name for it. */
    public app.browser.data.source.useragent.UserAgentDao userAgentDao() {
        return userAgents();
    }
}
