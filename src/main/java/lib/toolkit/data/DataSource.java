/*
 * Lists the app's database files for backup and keeps a registry of close actions that stores add
 * and closeAll runs before a restore. getDatabaseNames and getDatabaseFile both go through
 * Context.getDatabasePath, so names and files agree.
 */
package lib.toolkit.data;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite databases as backups see them: their names and files, and a way to close the
 * open connections before a restore replaces the files.
 */
public class DataSource {
    private final Context context;
    private final List<Runnable> closers = new ArrayList<>();

    public DataSource(Context context) {
        // The application context is kept so that holding a DataSource does not keep an activity
        // alive.
        this.context = context.getApplicationContext();
    }

    /** Names of the database files, without SQLite's side files (-journal, -wal, -shm). */
    public List<String> getDatabaseNames() {
        List<String> names = new ArrayList<>();
        for (String name : context.databaseList()) {
            if (name.endsWith("-journal") || name.endsWith("-wal") || name.endsWith("-shm")) {
                continue;
            }
            // Names that are not regular files at their path, such as directories, are left out.
            if (context.getDatabasePath(name).isFile()) {
                names.add(name);
            }
        }
        return names;
    }

    public File getDatabaseFile(String name) {
        return context.getDatabasePath(name);
    }

    /** A store that keeps a database open registers how to close it. */
    public synchronized void addCloser(Runnable closer) {
        closers.add(closer);
    }

    public synchronized void closeAll() {
        // Closers run in registration order; a RuntimeException from one is swallowed so the rest
        // still run, and the list is never cleared, so a second closeAll runs them all again.
        for (Runnable closer : closers) {
            try {
                closer.run();
            } catch (RuntimeException ignored) {
                // a store that is already closed has nothing to give back
            }
        }
    }
}
