/*
 * Keeps one sync account stored as a JSON line in a cache file, and turns it into a WebDAV engine
 * plus a list of sync tasks chosen by the account's flag bits. The constructor loads the file.
 * setAccount and loadAccount both end in applyAccount, which rebuilds the engine and the tasks.
 * Each of the four getters asks every task for its next item. A round that finds nothing marks the
 * engine synced and stamps lastSyncTime, which throttles later foreground polls.
 */
package h.a.webdav.sync;

import android.content.Context;

import h.a.webdav.model.Account;
import h.a.webdav.model.SyncAccount;
import h.a.webdav.model.SyncEngine;
import h.a.webdav.model.WebDavEngine;
import h.a.webdav.task.CloudTask;
import h.a.webdav.task.PullTask;
import h.a.webdav.task.PushTask;
import h.a.webdav.task.SyncItem;
import h.a.webdav.task.SyncTask;
import app.player.AppServices;
import h.a.cloud.client.CloudClient;
import app.browser.env.AppEnvironment;
import app.script.rules.PathUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebDavSyncManager implements SyncSource {

    /**
     * cacheFile is the path of the account file. host and user are passed to the account's JSON
     * conversion on both save and load, and secret goes to each new engine.
     */
    public final String cacheFile, host, user, secret;
    public final Context context;

    /**
     * Rebuilt by applyAccount on each account change; null while no account is set.
     */
    public SyncEngine engine;

    public SyncAccount account;

    /**
     * Null when there is no account or its flags are zero. Otherwise it holds tasks in pull, push,
     * cloud order, which is also the order of items in each returned list.
     */
    public List<SyncTask> tasks;

    /**
     * Wall-clock millis of the last poll round that found nothing. It is zero after an account
     * switch, so the next foreground poll is not throttled.
     */
    public long lastSyncTime;


    public WebDavSyncManager(Context context, String host, String user, String cacheFile, String secret) {
        this.context = context;
        this.host = host;
        this.user = user;
        this.cacheFile = cacheFile;
        this.secret = secret;
        // Runs during construction, so account, engine and tasks are set up before any getter is
        // called; a missing file leaves them all null.
        loadAccount();
    }

    public SyncAccount getAccount() {
        return account;
    }

    @Override
    public void setAccount(SyncAccount account) {
        // Only a switch to a different account id, or to none, resets the old engine and clears
        // the throttle. Re-saving the same account keeps lastSyncTime, though applyAccount still
        // builds a fresh engine.
        if (engine != null && this.account != null &&
                (account == null || !this.account.getId().equals(account.getId()))) {
            engine.reset();
            lastSyncTime = 0L;
        }
        applyAccount(account);
        // Saved after applying, so a null account also deletes the cache file.
        saveAccount(account);
    }

    public final void saveAccount(SyncAccount account) {
        File file = new File(cacheFile);
        if (account == null) {
            PathUtils.delete(file);
            return;
        }
        // Overwrites the file with a single JSON line, which loadAccount reads back.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write(account.toJson(host, user).toString());
            writer.newLine();
            writer.flush();
        } catch (IOException e) {
            // A write failure is only logged; the account already applied in memory stays in use.
            timber.log.Timber.e(e);
        }
    }

    public final void loadAccount() {
        File file = new File(cacheFile);
        if (!file.exists()) {
            return;
        }
        // Cleared only once the file exists, so an unreadable or unparsable file ends with no
        // account.
        account = null;

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            // Lines are tried in order and the first one that yields an account wins; empty lines
            // and lines that fail to parse are skipped.
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }

                try {
                    final JSONObject json = new JSONObject(line);
                    if (json.has("id")) {
                        account = SyncAccount.fromJson(json, host, user);
                    } else {
                        // Older format: a single entry keyed by the account name.
                        final Iterator<String> it = json.keys();
                        // Only the first key of the object is used; any further entries are
                        // ignored.
                        if (it.hasNext()) {
                            final String name = it.next();
                            final JSONObject json1 = json.optJSONObject(name);
                            if (json1 != null) {
                                final Account acc = Account.fromJson(json1, host, user);
                                account = new SyncAccount(name, 16, 1, acc);
                            }
                        }
                    }
                } catch (JSONException e) {
                    timber.log.Timber.e(e);
                }
                if (account != null) {
                    break;
                }
            }
        } catch (IOException e) {
            timber.log.Timber.e(e);
        }
        // Applied even when nothing was found, so engine and tasks are cleared to match.
        applyAccount(account);
    }

    public final void applyAccount(SyncAccount account) {
        this.account = account;
        if (account == null) {
            tasks = null;
            engine = null;
            return;
        }
        // The account config must be an Account because it is cast directly; any other type throws
        // ClassCastException.
        engine = new WebDavEngine(account.getId(), (Account) account.getConfig(), secret);

        final int mode = account.getFlags();
        if (mode == 0) {
            tasks = null;
            return;
        }
        // One task per enabled flag bit.
        tasks = new ArrayList<>();
        // Example: flags 0x50 (80) pass the 0x10 and 0x40 tests but not 0x20, giving a PullTask,
        // then a PushTask, and no CloudTask.
        if ((mode & 0x10) == 16) {
            tasks.add(new PullTask(16, AppEnvironment.getPullSource(), engine));
        }
        if ((mode & 0x40) == 64) {
            tasks.add(new PushTask(64, AppEnvironment.getPushSource(), engine));
        }
        if ((mode & 0x20) == 32) {
            // The cloud task gets its own client, built from the environment's cloud and push
            // sources, the cloud store, the client id from preferences and the cloud config.
            final CloudClient client = new CloudClient(context,
                    AppEnvironment.getCloudSource(),
                    AppEnvironment.getPushSource(),
                    AppEnvironment.getCloudStore(),
                    AppServices.getPreferences().getClientId(),
                    AppEnvironment.getCloudConfig());
            tasks.add(new CloudTask(32, engine, client));
        }
    }

    @Override
    public long getLastModified() {
        // Keeps the newest timestamp across tasks, starting from zero. With tasks at 100 and 250
        // the result is 250; with no tasks it is 0.
        long t = 0L;
        if (tasks != null && !tasks.isEmpty()) {
            for (SyncTask task : tasks) {
                t = Math.max(task.getLastModified(), t);
            }
        }
        return t;
    }

    @Override
    public List<SyncItem> getDownloads(boolean background) {
        // Unless forced, skip while the last empty sync was less than three minutes ago.
        if (!background) {
            // 180000 ms is three minutes; a lastSyncTime of 0 always passes this check.
            if ((System.currentTimeMillis() - lastSyncTime < 180000L)) {
                return Collections.emptyList();
            }
        }
        if (tasks == null || tasks.isEmpty()) {
            return Collections.emptyList();
        }
        // Each task adds at most one item per call, so the list never holds more entries than
        // there are tasks.
        final List<SyncItem> list = new ArrayList<>();
        for (SyncTask task : tasks) {
            final SyncItem item = task.nextDownload();
            if (item != null) {
                list.add(item);
            }
        }
        // An empty round means every task is idle: the engine is marked synced and the throttle
        // window restarts from now.
        if (list.isEmpty()) {
            engine.markSynced();
            lastSyncTime = System.currentTimeMillis();
        }
        return list;
    }

    @Override
    public List<SyncItem> getUploads(boolean background) {
        // Same throttle and empty-round handling as getDownloads, asking each task for nextUpload
        // instead.
        if (!background) {
            if ((System.currentTimeMillis() - lastSyncTime < 180000L)) {
                return Collections.emptyList();
            }
        }
        if (tasks == null || tasks.isEmpty()) {
            return Collections.emptyList();
        }
        final List<SyncItem> list = new ArrayList<>();
        for (SyncTask task : tasks) {
            final SyncItem item = task.nextUpload();
            if (item != null) {
                list.add(item);
            }
        }
        // lastSyncTime is shared, so an empty upload round also throttles foreground downloads,
        // deletions and changes.
        if (list.isEmpty()) {
            engine.markSynced();
            lastSyncTime = System.currentTimeMillis();
        }
        return list;
    }

    @Override
    public List<SyncItem> getDeletions(boolean background) {
        // Same pattern as getDownloads, using each task's nextDeletion.
        if (!background) {
            if ((System.currentTimeMillis() - lastSyncTime < 180000L)) {
                return Collections.emptyList();
            }
        }
        if (tasks == null || tasks.isEmpty()) {
            return Collections.emptyList();
        }
        final List<SyncItem> list = new ArrayList<>();
        for (SyncTask task : tasks) {
            final SyncItem item = task.nextDeletion();
            if (item != null) {
                list.add(item);
            }
        }
        if (list.isEmpty()) {
            engine.markSynced();
            lastSyncTime = System.currentTimeMillis();
        }
        return list;
    }

    @Override
    public List<SyncItem> getChanges(boolean background) {
        // Same pattern as getDownloads, using each task's nextChange.
        if (!background) {
            if ((System.currentTimeMillis() - lastSyncTime < 180000L)) {
                return Collections.emptyList();
            }
        }
        if (tasks == null || tasks.isEmpty()) {
            return Collections.emptyList();
        }
        final List<SyncItem> list = new ArrayList<>();
        for (SyncTask task : tasks) {
            final SyncItem item = task.nextChange();
            if (item != null) {
                list.add(item);
            }
        }
        if (list.isEmpty()) {
            engine.markSynced();
            lastSyncTime = System.currentTimeMillis();
        }
        return list;
    }
}
