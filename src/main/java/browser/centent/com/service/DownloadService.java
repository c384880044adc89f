/*
 * Runs downloads as a foreground service. onCreate gets the shared FileRepository, registers as
 * listener and observer, starts the DownloadNotifier, posts an ongoing notification and then marks
 * the service ready. onStartCommand turns receiver actions into pause, resume, redownload and bulk
 * calls on the repository, and the progress and state callbacks refresh the notifier. The service
 * stops itself via requestStop in three cases: a pause succeeds with nothing pending, a bulk call
 * returns false, or a task completes, fails or pauses with no pending tasks. Stop requests made
 * before markReady wait in pendingActions.
 */
package browser.centent.com.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import browser.centent.com.R;
import browser.centent.com.Trampoline;

import lib.downloader.core.FileRepository;
import lib.downloader.core.FileRepositoryProvider;
import lib.downloader.core.data.task.FileItem;
import lib.downloader.core.data.task.TaskStates;
import lib.downloader.core.listener.TaskListener;
import lib.downloader.core.listener.TaskObserver;

import app.browser.download.DownloadNotifier;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

public class DownloadService extends Service implements TaskListener, TaskObserver {

    // FLAG_IMMUTABLE 仅在 M 及以上可用
    public static final int PENDING_INTENT_FLAGS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

    public FileRepository downloader;
    public DownloadNotifier taskNotifier;
    /**
     * Stays false until markReady runs at the end of onCreate, and while it is false, runWhenReady
     * queues actions instead of running them.
     */
    public boolean serviceReady;
    public List<Runnable> pendingActions;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        String action = intent == null ? null : intent.getAction();

        // A sticky restart delivers a null intent. Like a missing repository, it leaves the
        // service running untouched.
        if (action == null || downloader == null) {
            return START_STICKY;
        }

        switch (action) {
            case "browser.centent.com.receiver.DownloadReceiver.PAUSE":
            case "browser.centent.com.receiver.DownloadReceiver.RESUME": {
                long id = intent.getLongExtra("id", 0);
                boolean pause = "browser.centent.com.receiver.DownloadReceiver.PAUSE".equals(action);

                // Ids of 0 or below, including a missing extra, are ignored.
                if (id > 0) {
                    Timber.d("pause task %d: %s", id, pause);
                    boolean paused = pause ? downloader.pause(id) : downloader.resume(id);

                    // Only a pause that succeeds and leaves no pending tasks leads to a stop. For
                    // example, pausing the only running task gives paused true and nothing
                    // pending, so requestStop runs. A resume, a failed pause or remaining tasks
                    // keep the service running.
                    if (!pause || !paused || downloader.hasPendingTasks()) {
                        return START_STICKY;
                    }

                    requestStop();
                }
                break;
            }

            case "browser.centent.com.receiver.DownloadReceiver.REDOWNLOAD": {
                long id = intent.getLongExtra("id", 0);

                if (id > 0) {
                    downloader.redownload(id);
                }
                break;
            }

            case "browser.centent.com.receiver.DownloadReceiver.RESUME_ALL": {
                // A true result keeps the service running, and false leads to requestStop.
                if (downloader.resumeAll()) {
                    return START_STICKY;
                }

                requestStop();
                break;
            }

            case "browser.centent.com.receiver.DownloadReceiver.PAUSE_ALL": {
                // A true result keeps the service running, and false leads to requestStop.
                if (downloader.pauseAll()) {
                    return START_STICKY;
                }

                requestStop();
                break;
            }
        }

        return START_STICKY;
    }

    /**
     * stopForeground(true) also removes the notification posted by showForegroundNotification.
     * Exceptions are logged rather than propagated.
     */
    private void stopDownloadService() {
        try {
            stopForeground(true);
            stopSelf();
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registration happens before taskNotifier is assigned, so a callback arriving this early
        // finds it null, which updateNotifier skips.
        downloader = FileRepositoryProvider.get(this);
        downloader.register(this);
        downloader.subscribe(this);

        taskNotifier = DownloadNotifier.getInstance(this);
        taskNotifier.start();

        showForegroundNotification();
        markReady();
    }

    @Override
    public void onDestroy() {
        Timber.d("on destroy");

        // Detaches from the shared repository so it stops calling back into this destroyed
        // service.
        downloader.unregister(this);
        downloader.unsubscribe(this);
        super.onDestroy();
    }

    @Override
    public void onProgress(FileItem fileItem, long download, long total) {
        updateNotifier(fileItem);
    }

    @Override
    public void onStateChanged(FileItem fileItem, int oldState, int state) {
        Timber.d("task state changed, task: %s, state: %d -> %d", fileItem.getName(), oldState, state);

        updateNotifier(fileItem);

        // Only completed, failed or paused states are checked, and any of them with nothing
        // pending stops the service.
        if (TaskStates.isCompleted(state) || TaskStates.isFailed(state) || TaskStates.isPaused(state)) {
            Timber.d("still has tasks in queue: %s", downloader.hasPendingTasks());

            if (!downloader.hasPendingTasks()) {
                Timber.d("stop self");
                requestStop();
            }
        }
    }

    /**
     * Runs the action at once when ready, and otherwise appends it to pendingActions in call
     * order.
     */
    public final void runWhenReady(Runnable action) {
        if (serviceReady) {
            action.run();
            return;
        }

        if (pendingActions == null) {
            pendingActions = new ArrayList<>();
        }

        pendingActions.add(action);
    }

    /**
     * Runs the queued actions in insertion order and then drops the list, so later runWhenReady
     * calls run immediately.
     */
    public final void markReady() {
        serviceReady = true;

        if (pendingActions == null) {
            return;
        }

        for (Runnable runnable : pendingActions) {
            runnable.run();
        }

        pendingActions.clear();
        pendingActions = null;
    }

    public final void showForegroundNotification() {
        Intent intent = new Intent(this, Trampoline.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setAction("browser.centent.com.DOWNLOADER");

        // Request code 0 with the same intent means repeated calls reuse one PendingIntent and
        // update it in place.
        PendingIntent launchPendingIntent = PendingIntent.getActivity(this, 0, intent, PENDING_INTENT_FLAGS);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "browser.centent.com.FORGROUND")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentIntent(launchPendingIntent)
                .setContentTitle(getString(R.string.bx))
                .setContentText(getString(R.string.by))
                .setOngoing(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory("progress");
        }

        // startForeground needs a non-zero notification id, and 1 is used here.
        startForeground(1, builder.build());
    }

    public final void requestStop() {
        Timber.d("stop download service");
        runWhenReady(this::stopDownloadService);
    }

    /**
     * Skips updates until onCreate has created the notifier.
     */
    public final void updateNotifier(FileItem fileItem) {
        if (taskNotifier == null) {
            return;
        }

        taskNotifier.update(fileItem);
    }
}
