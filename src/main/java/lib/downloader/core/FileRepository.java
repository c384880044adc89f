/*
 * Keeps download tasks in memory and in a SQLite table, fetches each started task on a pool of
 * three threads and reports state and progress on the main thread. Callers add a task, then
 * resume, pause, redownload or remove it by id. Each call changes both the items map and the
 * workers map. A worker's run writes the final state only while workers still holds that same
 * worker. persist writes a task's row and records its place in placed, which update compares
 * against to move a renamed file. Rows that are no task get negative ids from idOf.
 */
package lib.downloader.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.downloader.core.data.task.FileItem;
import lib.downloader.core.data.task.TaskStates;
import lib.downloader.core.listener.TaskListener;
import lib.downloader.core.listener.TaskObserver;
import lib.support.download.util.FileNameGuesser;
import timber.log.Timber;

/**
 * The download engine: tasks are rows of a SQLite table; each running task is fetched with
 * HttpURLConnection on a background thread and written into its folder (a file path, or a content://
 * tree picked by the user). State changes and progress reach the listeners on the main thread. When a
 * task starts running the engine starts the download service, which stays in the foreground until no
 * task is pending.
 */
public class FileRepository {
    private static final String TABLE = "tasks";
    /**
     * Progress is written to the table and posted to observers at most once per this many
     * milliseconds while bytes arrive. One more report is always sent after the last byte.
     */
    private static final long PROGRESS_INTERVAL_MS = 300;
    /**
     * Class name of the download service started by startService, resolved within this app's
     * package.
     */
    private static final String SERVICE = "browser.centent.com.service.DownloadService";

    protected final Context context;
    private final Db db;
    /**
     * Listener callbacks are posted through this handler, because state and progress change on
     * worker threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * At most three tasks fetch at once. A further started task waits in the executor's queue
     * while it is already marked RUNNING.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /** Every task by id; loaded from the table on first use. */
    private final Map<Long, lib.support.download.model.item.FileItem> items = new ConcurrentHashMap<>();
    /** The tasks being fetched, with their stop flags. */
    private final Map<Long, Worker> workers = new ConcurrentHashMap<>();
    /** Where each task's file was when last written to the table. */
    private final Map<Long, String> placed = new ConcurrentHashMap<>();
    /** The ids of the rows that are no task (files and folders found in the download folder), by place. */
    private final Map<String, Long> otherIds = new ConcurrentHashMap<>();
    /**
     * The last id handed out by idOf. It starts at 0 and only goes down, so the first place gets
     * -1 and the next gets -2. idOf being synchronized guards it.
     */
    private long lastOtherId;
    /**
     * Copy-on-write lists let a listener register or unregister during a dispatch loop without
     * breaking the iteration. register and subscribe refuse null and duplicates.
     */
    private final List<TaskListener> taskListeners = new CopyOnWriteArrayList<>();
    private final List<TaskObserver> taskObservers = new CopyOnWriteArrayList<>();

    public FileRepository(Context context) {
        // Keeps the application context, so the engine can outlive whatever created it.
        this.context = context.getApplicationContext();
        db = new Db(this.context);
        // Loads every stored row before any query, so find and getTasks see earlier tasks at once.
        load();
    }

    public Context getContext() {
        return context;
    }

    // ---------------- listeners ----------------

    public void register(TaskListener listener) {
        if (listener != null && !taskListeners.contains(listener)) {
            taskListeners.add(listener);
        }
    }

    public void unregister(TaskListener listener) {
        taskListeners.remove(listener);
    }

    public void subscribe(TaskObserver observer) {
        if (observer != null && !taskObservers.contains(observer)) {
            taskObservers.add(observer);
        }
    }

    public void unsubscribe(TaskObserver observer) {
        taskObservers.remove(observer);
    }

    // ---------------- queries ----------------

    /** Every task, in no particular order. */
    public List<lib.support.download.model.item.FileItem> getTasks() {
        // A snapshot: later adds and removes do not change the returned list. Its FileItem objects
        // are the same ones the workers update.
        return new ArrayList<>(items.values());
    }

    public lib.support.download.model.item.FileItem find(long id) {
        return items.get(id);
    }

    /** True while a task runs or waits to run. */
    public boolean hasPendingTasks() {
        for (FileItem item : items.values()) {
            // Looks at the stored state rather than at workers, so a task marked RUNNING that
            // still waits in the executor queue also counts.
            if (TaskStates.isRunning(item.getState())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The id of a row that is no task, by its place: below zero, so it never meets a task's id, and the same
     * for the same place while the app runs.
     */
    public synchronized long idOf(Uri place) {
        // Keyed by the string form of the place, so two Uri objects with the same text share one
        // id.
        Long id = otherIds.get(place.toString());
        if (id == null) {
            // The id is new for each new place in a run and is not stored in the table, so it may
            // differ after a restart.
            id = --lastOtherId;
            otherIds.put(place.toString(), id);
            // Recording the place lets update notice a later rename of this row and move its
            // content.
            placed.put(id, place.toString());
        }
        return id;
    }

    public boolean isRunning(long id) {
        // A task counts as running from start until its worker ends or is removed by pause,
        // redownload, remove or close, even while it is still queued.
        return workers.containsKey(id);
    }

    // ---------------- changes ----------------

    /** Adds a task (not started); returns its id, or -1 when the row could not be written. */
    public long add(FileItem item) {
        // The engine keeps its own copy, so later changes to the caller's object do not reach the
        // table until update is called.
        lib.support.download.model.item.FileItem stored = new lib.support.download.model.item.FileItem();
        stored.copyFrom(item);
        if (stored.getName() == null || stored.getName().isEmpty()) {
            // An empty name is guessed from the URL and MIME type. placeFile keeps a name that is
            // already set, so a Content-Disposition header is never used for this task's name.
            stored.setName(FileNameGuesser.guess(stored.getUrl(), null, stored.getMime()));
        }
        if (TaskStates.isRunning(stored.getState())) {
            // A new row has no worker, so a running state would never end; such a task waits as
            // PENDING until resume is called.
            stored.setState(TaskStates.PENDING);
        }
        long id = db.getWritableDatabase().insert(TABLE, null, toValues(stored));
        // SQLite insert returns -1 when the row cannot be written. AUTOINCREMENT ids start at 1,
        // so a task id is positive and never meets idOf's negative ids.
        if (id <= 0) {
            return -1;
        }
        stored.setId(id);
        items.put(id, stored);
        return id;
    }

    /**
     * Writes a task's fields back (name, folder, type, place, state ...). When its place changed (a
     * rename), the file's content moves to the new place. A row that is no task ({@link #idOf}) is only
     * moved on disk.
     */
    public void update(FileItem item) {
        // stored is null for ids that are no task, such as those from idOf.
        lib.support.download.model.item.FileItem stored = items.get(item.getId());
        String before = placed.get(item.getId());
        // Content moves only when a place was recorded, the new place differs and no worker is
        // writing. For example, placed holds the file a.txt and the item now names b.txt, so the
        // bytes go to b.txt before the row is written.
        if (before != null && item.getUri() != null && !before.equals(item.getUri().toString())
                && !workers.containsKey(item.getId())) {
            moveContent(Uri.parse(before), item.getUri());
            if (stored == null) {
                otherIds.remove(before);
                // A row that is no task keeps its id but is filed under its new place, so idOf
                // returns the same id for it from now on.
                otherIds.put(item.getUri().toString(), item.getId());
                placed.put(item.getId(), item.getUri().toString());
            }
        }
        if (stored == null) {
            return;
        }
        // When the caller passes the very object stored here, for example from find, its fields
        // are already set and only the write is needed.
        if (stored != item) {
            int state = stored.getState();
            stored.copyFrom(item);
            // A running task keeps its own state and progress.
            if (workers.containsKey(item.getId())) {
                stored.setState(state);
            }
        }
        // persist also records the new place, which the next update compares against.
        persist(stored);
    }

    /** Removes a task (stopping it first); the file stays. */
    public boolean remove(long id) {
        // The worker leaves workers before it is stopped, so its run sees it no longer owns the
        // task and writes no final state.
        Worker worker = workers.remove(id);
        if (worker != null) {
            worker.stop();
        }
        FileItem removed = items.remove(id);
        placed.remove(id);
        // Returns true when either the map or the table held the task.
        int rows = db.getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
        return removed != null || rows > 0;
    }

    /** Starts or continues a task; false when it is unknown, running or already complete. */
    public boolean resume(long id) {
        lib.support.download.model.item.FileItem item = items.get(id);
        // A task already in workers is refused, so one task never has two workers writing its
        // file.
        if (item == null || workers.containsKey(id) || TaskStates.isCompleted(item.getState())) {
            return false;
        }
        // Continues from the stored byte count when the server and the file on disk allow it;
        // fetch decides this.
        start(item, false);
        return true;
    }

    /** Stops a running task where it is; false when it was not running. */
    public boolean pause(long id) {
        // Removing the worker before stopping it makes its run return without writing FAILED or
        // COMPLETED, so PAUSED is the last state set.
        Worker worker = workers.remove(id);
        lib.support.download.model.item.FileItem item = items.get(id);
        if (worker == null || item == null) {
            return false;
        }
        worker.stop();
        // The item keeps its byte count, so a later resume can ask the server for only the rest.
        changeState(item, TaskStates.PAUSED);
        return true;
    }

    /** Fetches a task again from the first byte. */
    public void redownload(long id) {
        lib.support.download.model.item.FileItem item = items.get(id);
        if (item == null) {
            return;
        }
        // A running worker is detached and stopped first. The new one starts at byte 0 and
        // truncates the file.
        Worker worker = workers.remove(id);
        if (worker != null) {
            worker.stop();
        }
        start(item, true);
    }

    /** Pauses every running task; true when one was paused. */
    public boolean pauseAll() {
        boolean any = false;
        // Loops over a copy, because pause removes entries from workers.
        for (Long id : new ArrayList<>(workers.keySet())) {
            any |= pause(id);
        }
        return any;
    }

    /** Resumes every paused, waiting or failed task; true when one was started. */
    public boolean resumeAll() {
        boolean any = false;
        for (FileItem item : getTasks()) {
            int state = item.getState();
            // Completed and running tasks are skipped; resume would refuse them anyway.
            if (TaskStates.isPaused(state) || TaskStates.isPending(state) || TaskStates.isFailed(state)) {
                any |= resume(item.getId());
            }
        }
        return any;
    }

    /** Closes the table; used when the engine is replaced (a new application context, as in tests). */
    public void close() {
        // Sets only the stop flags. Each worker sees its flag after its next read. shutdownNow
        // interrupts the pool threads and drops queued workers.
        for (Worker worker : workers.values()) {
            worker.stopped = true;
        }
        workers.clear();
        executor.shutdownNow();
        // Workers that persist after this meet a closed table, and persist catches the error.
        db.close();
    }

    // ---------------- dispatch (main thread) ----------------

    protected void dispatchState(lib.support.download.model.item.FileItem item, int oldState, int state) {
        // Runs on the main thread, posted by changeState; subclasses may override it.
        for (TaskListener listener : taskListeners) {
            listener.onStateChanged(item, oldState, state);
        }
    }

    protected void dispatchProgress(lib.support.download.model.item.FileItem item, long downloaded, long total) {
        for (TaskObserver observer : taskObservers) {
            observer.onProgress(item, downloaded, total);
        }
    }

    private void changeState(lib.support.download.model.item.FileItem item, int state) {
        // The old state is read before the change, so listeners get both. The row is written on
        // the calling thread, and only the callbacks are posted to the main thread.
        int old = item.getState();
        item.setState(state);
        persist(item);
        mainHandler.post(() -> dispatchState(item, old, state));
    }

    // ---------------- fetching ----------------

    private void start(lib.support.download.model.item.FileItem item, boolean fromStart) {
        Worker worker = new Worker(item, fromStart);
        // The worker goes into workers before RUNNING is announced, so isRunning is already true
        // when listeners hear of the change.
        workers.put(item.getId(), worker);
        changeState(item, TaskStates.RUNNING);
        // The service is started before the fetch is queued, so it is asked to run while this task
        // counts as pending.
        startService();
        executor.execute(worker);
    }

    private void startService() {
        try {
            context.startService(new Intent().setClassName(context, SERVICE));
        } catch (Exception e) {
            // The app may not start a service now (in the background); the task runs anyway.
            Timber.w(e);
        }
    }

    /**
     * Fetches one task once. stopped and connection are volatile because stop is called from a
     * thread other than the one running the fetch.
     */
    private final class Worker implements Runnable {
        final lib.support.download.model.item.FileItem item;
        final boolean fromStart;
        volatile boolean stopped;
        volatile HttpURLConnection connection;

        Worker(lib.support.download.model.item.FileItem item, boolean fromStart) {
            this.item = item;
            this.fromStart = fromStart;
        }

        /** Stops the fetch; closing the connection ends a read that waits for the server. */
        void stop() {
            // The flag is checked after each read. The disconnect runs on a thread of its own so
            // the caller does not wait for it.
            stopped = true;
            HttpURLConnection conn = connection;
            if (conn != null) {
                new Thread(conn::disconnect, "download-stop").start();
            }
        }

        @Override
        public void run() {
            boolean ok;
            try {
                ok = fetch();
            } catch (Exception e) {
                Timber.w(e, "download %s failed", item.getUrl());
                ok = false;
            }
            // Compares identity: a newer worker for the same id, made by redownload, must not lose
            // its entry to this older one.
            if (workers.get(item.getId()) != this) {
                // Paused, redownloaded or removed meanwhile: whoever did that owns the state now.
                return;
            }
            workers.remove(item.getId());
            // A failed response, an exception, or a body shorter than the total ends as FAILED.
            changeState(item, ok ? TaskStates.COMPLETED : TaskStates.FAILED);
        }

        private boolean fetch() throws IOException {
            // Resumes from the stored count only when the item is resumable and, for a local file,
            // when the file on disk has exactly that length. For example, 5000 bytes stored and a
            // 5000-byte file send Range bytes=5000-, while a 4096-byte file starts over at 0.
            long offset = fromStart ? 0 : item.getDownloaded();
            if (offset > 0 && !item.isResumable()) {
                offset = 0;
            }
            File file = item.getFile();
            if (file != null && offset > 0 && (!file.exists() || file.length() != offset)) {
                offset = 0;
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(item.getUrl()).openConnection();
            connection = conn;
            // Allows 15 s to connect. 30 s without data during a read throws an exception, which
            // run turns into FAILED.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            if (offset > 0) {
                conn.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            try {
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    Timber.w("download %s: HTTP %d", item.getUrl(), code);
                    return false;
                }
                // A server that ignores Range answers 200 with the whole body. In that case the
                // file is rewritten from the start instead of appended.
                boolean append = offset > 0 && code == HttpURLConnection.HTTP_PARTIAL;
                if (!append) {
                    offset = 0;
                }
                long length = conn.getContentLengthLong();
                // Content-Length counts only the bytes sent in this response, so the offset is
                // added: 5000 already stored plus 15000 sent gives a total of 20000. An unknown
                // length gives -1.
                item.setTotal(length < 0 ? -1 : length + offset);
                item.setDownloaded(offset);
                // Only a missing or generic type is replaced. Parameters are cut off, so
                // text/plain; charset=utf-8 becomes text/plain.
                if (item.getMime() == null || "application/octet-stream".equals(item.getMime())) {
                    String type = conn.getContentType();
                    if (type != null && !type.startsWith("application/octet-stream")) {
                        item.setMime(type.split(";")[0].trim());
                    }
                }
                // Only a task without a place gets one here. This runs after the MIME type is
                // known, so a document in a picked tree is created with that type.
                if (item.getUri() == null) {
                    placeFile(conn.getHeaderField("Content-Disposition"));
                }
                // Written before any bytes arrive, so the table holds the place and total even if
                // the app ends mid-fetch.
                persist(item);
                try (InputStream in = conn.getInputStream(); OutputStream out = openOutput(append)) {
                    byte[] buffer = new byte[32 * 1024];
                    long lastReport = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Checked after a read and before the write. The chunk just read is
                        // dropped and not counted, so downloaded stays equal to the bytes in the
                        // file, which a later resume checks.
                        if (stopped) {
                            persist(item);
                            return false;
                        }
                        out.write(buffer, 0, read);
                        item.setDownloaded(item.getDownloaded() + read);
                        long now = System.currentTimeMillis();
                        // lastReport starts at 0, so the first chunk is reported at once, then at
                        // most once per PROGRESS_INTERVAL_MS.
                        if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                            lastReport = now;
                            reportProgress();
                        }
                    }
                }
                if (stopped) {
                    persist(item);
                    return false;
                }
                if (item.getTotal() < 0) {
                    // With no Content-Length, whatever arrived is taken as the whole file, so such
                    // a fetch counts as complete.
                    item.setTotal(item.getDownloaded());
                }
                // Stored in seconds, not milliseconds.
                item.setModified(System.currentTimeMillis() / 1000L);
                reportProgress();
                // COMPLETED only when the byte count equals the total; a body cut short by the
                // server ends as FAILED.
                return item.getDownloaded() == item.getTotal();
            } finally {
                conn.disconnect();
            }
        }

        private void reportProgress() {
            persist(item);
            // The values are copied before posting, because the worker keeps changing the item
            // while the callback waits.
            long done = item.getDownloaded();
            long total = item.getTotal();
            mainHandler.post(() -> dispatchProgress(item, done, total));
        }

        /** Gives a new task its place in the folder, with a name not yet taken there. */
        private void placeFile(String disposition) throws IOException {
            if (item.getName() == null || item.getName().isEmpty()) {
                item.setName(FileNameGuesser.guess(item.getUrl(), disposition, item.getMime()));
            }
            String parent = item.getParent();
            // A folder picked as a document tree gets a new document at the tree's root. No unique
            // name is chosen here, unlike the file branch.
            if (parent != null && parent.startsWith("content://")) {
                Uri tree = Uri.parse(parent);
                Uri dir = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
                Uri created = DocumentsContract.createDocument(context.getContentResolver(), dir,
                        item.getMime() == null ? "application/octet-stream" : item.getMime(), item.getName());
                if (created == null) {
                    throw new IOException("cannot create " + item.getName() + " in " + parent);
                }
                item.setUri(created);
                return;
            }
            File dir = folderOf(context, parent);
            // The folder is created if needed, including missing parent folders.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create folder " + dir);
            }
            // Picks a free name in the folder, for example report (1).pdf when report.pdf exists.
            File file = uniqueFile(dir, item.getName());
            // The name is updated to the one actually used, so the table and the list show the
            // real file name.
            item.setName(file.getName());
            item.setUri(Uri.fromFile(file));
        }

        private OutputStream openOutput(boolean append) throws IOException {
            File file = item.getFile();
            // A local file is opened directly; with append the bytes already there are kept.
            if (file != null) {
                return new FileOutputStream(file, append);
            }
            ContentResolver resolver = context.getContentResolver();
            // Mode wa appends and wt truncates, matching the file branch.
            OutputStream out = resolver.openOutputStream(item.getUri(), append ? "wa" : "wt");
            if (out == null) {
                throw new IOException("cannot write " + item.getUri());
            }
            return out;
        }
    }

    /**
     * The folder a download-folder setting names: an absolute path as is; a bare name (the default is
     * "Download") as the app's own folder of that name on the shared storage.
     */
    public static File folderOf(Context context, String path) {
        // A null or empty setting means the standard Download folder name.
        if (path == null || path.isEmpty()) {
            path = Environment.DIRECTORY_DOWNLOADS;
        }
        if (path.startsWith("file://")) {
            path = Uri.parse(path).getPath();
        }
        if (path.startsWith("/")) {
            return new File(path);
        }
        // The app's own folder of that name: writable without a storage permission.
        File own = context.getExternalFilesDir(path);
        return own != null ? own : new File(context.getFilesDir(), path);
    }

    private static File uniqueFile(File dir, String name) {
        File file = new File(dir, name);
        // A leading dot does not count as an extension start, so .nomedia becomes .nomedia (1).
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        // Counts up until a name is free: a.txt, then a (1).txt, then a (2).txt.
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + " (" + i + ")" + ext);
        }
        return file;
    }

    // ---------------- table ----------------

    private void load() {
        // Runs on the constructor's thread. Every column read here is one that toValues writes.
        try (Cursor c = db.getReadableDatabase().query(TABLE, null, null, null, null, null, "id")) {
            while (c.moveToNext()) {
                lib.support.download.model.item.FileItem item = new lib.support.download.model.item.FileItem();
                item.setId(c.getLong(c.getColumnIndexOrThrow("id")));
                item.setName(c.getString(c.getColumnIndexOrThrow("name")));
                item.setParent(c.getString(c.getColumnIndexOrThrow("parent")));
                item.setUrl(c.getString(c.getColumnIndexOrThrow("url")));
                item.setMime(c.getString(c.getColumnIndexOrThrow("mime")));
                String uri = c.getString(c.getColumnIndexOrThrow("uri"));
                item.setUri(uri == null ? null : Uri.parse(uri));
                int state = c.getInt(c.getColumnIndexOrThrow("state"));
                // A task that was running when the app ended waits to be resumed.
                item.setState(TaskStates.isRunning(state) ? TaskStates.PAUSED : state);
                item.setPriority(c.getInt(c.getColumnIndexOrThrow("priority")));
                item.setResumable(c.getInt(c.getColumnIndexOrThrow("resumable")) != 0);
                item.setType(c.getInt(c.getColumnIndexOrThrow("type")));
                item.setDownloaded(c.getLong(c.getColumnIndexOrThrow("downloaded")));
                item.setTotal(c.getLong(c.getColumnIndexOrThrow("total")));
                item.setModified(c.getLong(c.getColumnIndexOrThrow("modified")));
                items.put(item.getId(), item);
                // Recording the place lets a later update notice a rename and move the content.
                if (uri != null) {
                    placed.put(item.getId(), uri);
                }
            }
        }
    }

    private void moveContent(Uri from, Uri to) {
        ContentResolver resolver = context.getContentResolver();
        // Two local files are renamed when possible, deleting any existing target first. If that
        // does not work, the bytes are copied through the resolver instead.
        if ("file".equals(from.getScheme()) && "file".equals(to.getScheme())) {
            File source = new File(from.getPath());
            File target = new File(to.getPath());
            if (source.exists() && (!target.exists() || target.delete()) && source.renameTo(target)) {
                return;
            }
        }
        try (InputStream in = resolver.openInputStream(from); OutputStream out = resolver.openOutputStream(to, "wt")) {
            if (in == null || out == null) {
                // When either side cannot be opened, nothing is copied and the source is kept.
                return;
            }
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            Timber.w(e, "cannot move %s to %s", from, to);
            // On a copy failure the source is left in place.
            return;
        }
        // The source is deleted only after a full copy. A document URI is deleted through
        // DocumentsContract, and a failure there is only logged.
        if ("file".equals(from.getScheme())) {
            new File(from.getPath()).delete();
        } else {
            try {
                DocumentsContract.deleteDocument(resolver, from);
            } catch (Exception e) {
                Timber.w(e);
            }
        }
    }

    private void persist(FileItem item) {
        if (item.getUri() != null) {
            // placed follows every write made here, so update can compare against the place last
            // written.
            placed.put(item.getId(), item.getUri().toString());
        }
        try {
            // Rows are matched by id; a task that has no row changes nothing.
            db.getWritableDatabase().update(TABLE, toValues(item), "id = ?", new String[]{String.valueOf(item.getId())});
        } catch (Exception e) {
            // The table may be closed when the engine was replaced.
            Timber.w(e);
        }
    }

    private static ContentValues toValues(FileItem item) {
        // The id is left out: insert takes it from AUTOINCREMENT, and update selects the row by
        // it.
        ContentValues values = new ContentValues();
        values.put("name", item.getName());
        values.put("parent", item.getParent());
        values.put("url", item.getUrl());
        values.put("mime", item.getMime());
        values.put("uri", item.getUri() == null ? null : item.getUri().toString());
        values.put("state", item.getState());
        values.put("priority", item.getPriority());
        // SQLite has no boolean column, so 1 or 0 is stored, and load reads any non-zero value as
        // true.
        values.put("resumable", item.isResumable() ? 1 : 0);
        values.put("type", item.getType());
        values.put("downloaded", item.getDownloaded());
        values.put("total", item.getTotal());
        values.put("modified", item.getModified());
        return values;
    }

    private static final class Db extends SQLiteOpenHelper {
        Db(Context context) {
            // Opens version 1 of downloads.db in the app's database folder.
            super(context, "downloads.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The columns match toValues and load. With AUTOINCREMENT, ids of removed tasks are
            // not reused.
            db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, parent TEXT,"
                    + " url TEXT, mime TEXT, uri TEXT, state INTEGER, priority INTEGER, resumable INTEGER,"
                    + " type INTEGER, downloaded INTEGER, total INTEGER, modified INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
