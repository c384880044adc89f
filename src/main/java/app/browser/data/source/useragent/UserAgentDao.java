/*
 * Keeps user-added user agent entries in their own SQLite file, one row per entry, converted to
 * and from SearchEngine objects by toValues and read. Callers reach it through get, which keeps
 * one helper per application context. The helper opens the database on the first
 * getReadableDatabase or getWritableDatabase call, and onCreate seeds the id sequence so
 * AUTOINCREMENT continues above the built-in range. Queries are parameterised by id or type, and
 * try-with-resources closes each cursor.
 */
package app.browser.data.source.useragent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import app.data.model.entity.SearchEngine;

/**
 * The user agents the user added (SQLite database "user_agents.db", table "user_agent"). Rows get ids above
 * UserAgentUtils.CUSTOM_BASE, so they never clash with the built-in entries.
 */
public class UserAgentDao extends SQLiteOpenHelper {
    public static final String DB_NAME = "user_agents.db";
    private static final String TABLE = "user_agent";
    /**
     * instance and instanceContext are only read and replaced under the class lock in get;
     * volatile keeps their values visible across threads.
     */
    private static volatile UserAgentDao instance;
    private static volatile Context instanceContext;

    /**
     * Version 1 with no cursor factory; the name picks the file, so a different name gives a
     * separate database.
     */
    public UserAgentDao(Context context, String name) {
        super(context, name, null, 1);
    }

    /** The one instance of the app's database file. */
    public static UserAgentDao get(Context context) {
        Context app = context.getApplicationContext();
        synchronized (UserAgentDao.class) {
            // A different application context closes the old helper before replacing it, so the
            // replaced helper does not keep its connection open.
            if (instance == null || instanceContext != app) {
                if (instance != null) {
                    instance.close();
                }
                instance = new UserAgentDao(app, DB_NAME);
                instanceContext = app;
            }
            return instance;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The columns match what toValues writes and read reads; type and status default to 1 and
        // the times to 0 when an insert leaves them out. Creating an AUTOINCREMENT table is what
        // makes sqlite_sequence exist, so this statement must run before the seeding insert; with
        // the seed at CUSTOM_BASE, the first stored row gets CUSTOM_BASE + 1.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, "
                + "value TEXT NOT NULL, type INTEGER NOT NULL DEFAULT 1, status INTEGER NOT NULL DEFAULT 1, "
                + "create_time INTEGER NOT NULL DEFAULT 0, update_time INTEGER NOT NULL DEFAULT 0)");
        // stored ids start above the built-in ones (UserAgentUtils.isCustom)
        db.execSQL("INSERT INTO sqlite_sequence (name, seq) VALUES ('" + TABLE + "', "
                + app.browser.base.util.UserAgentUtils.CUSTOM_BASE + ")");
    }

    /**
     * No upgrade steps, since the schema is still at version 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SearchEngine find(int id) {
        return getById(id);
    }

    public SearchEngine getById(Integer id) {
        // A null id can match no row, so the query is skipped.
        if (id == null) {
            return null;
        }
        try (Cursor c = getReadableDatabase().query(TABLE, null, "id = ?", new String[]{String.valueOf(id)},
                null, null, null)) {
            // id is the primary key, so at most one row matches; when none does the result is
            // null.
            return c.moveToFirst() ? read(c) : null;
        }
    }

    /** The rows of the given type (1 = user agent), oldest first. */
    public List<app.browser.data.search.engine.SearchEngine> listByType(int type) {
        List<app.browser.data.search.engine.SearchEngine> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE, null, "type = ?", new String[]{String.valueOf(type)},
                null, null, "id")) {
            while (c.moveToNext()) {
                list.add(read(c));
            }
        }
        return list;
    }

    /** Stores a new row and returns its id (-1 on failure). */
    public int insert(SearchEngine entry) {
        ContentValues values = toValues(entry);
        // SQLiteDatabase.insert returns the new row id as a long, or -1 when the insert fails; the
        // result is narrowed to int.
        return (int) getWritableDatabase().insert(TABLE, null, values);
    }

    public boolean update(int id, SearchEngine entry) {
        // True only when a row with that id was rewritten; all six data columns are overwritten
        // and the id stays.
        return getWritableDatabase().update(TABLE, toValues(entry), "id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    public void delete(int id) {
        // Deleting an id that has no row changes nothing and reports nothing.
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * The id is never written, so insert lets SQLite assign one and update cannot change it; a
     * null name or value becomes an empty string to satisfy the NOT NULL columns.
     */
    private static ContentValues toValues(SearchEngine entry) {
        ContentValues values = new ContentValues();
        values.put("name", entry.getName() == null ? "" : entry.getName());
        values.put("value", entry.getValue() == null ? "" : entry.getValue());
        values.put("type", entry.getType());
        values.put("status", entry.getStatus());
        values.put("create_time", entry.getCreateTime());
        values.put("update_time", entry.getUpdateTime());
        return values;
    }

    /**
     * Columns are found by name through getColumnIndexOrThrow, so a missing column throws instead
     * of reading the wrong one; any query that returns all seven columns can be read.
     */
    private static SearchEngine read(Cursor c) {
        SearchEngine entry = new SearchEngine();
        entry.setId(c.getInt(c.getColumnIndexOrThrow("id")));
        entry.setName(c.getString(c.getColumnIndexOrThrow("name")));
        entry.setValue(c.getString(c.getColumnIndexOrThrow("value")));
        entry.setType(c.getInt(c.getColumnIndexOrThrow("type")));
        entry.setStatus(c.getInt(c.getColumnIndexOrThrow("status")));
        entry.setCreateTime(c.getLong(c.getColumnIndexOrThrow("create_time")));
        entry.setUpdateTime(c.getLong(c.getColumnIndexOrThrow("update_time")));
        return entry;
    }
}
