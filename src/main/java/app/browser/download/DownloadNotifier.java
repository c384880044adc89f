/*
 * Draws one notification per download task, keyed by the task id, and rebuilds it on every update
 * so its text, icon and buttons follow the task's state. start creates the channel, so it must run
 * before the service goes to the foreground; it then replays the running tasks. A button press
 * becomes a broadcast whose action name carries the command and whose "id" extra carries the task;
 * a tap opens an activity. One instance is shared per application context and holds that context
 * and the NotificationManager.
 */
package app.browser.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.Formatter;

import androidx.core.app.NotificationCompat;

import browser.centent.com.R;
import browser.centent.com.Trampoline;
import browser.centent.com.receiver.DownloadReceiver;
import lib.downloader.core.data.task.FileItem;
import lib.downloader.core.data.task.TaskStates;

/**
 * The download notifications: one per task, with its progress and the actions that reach
 * {@link DownloadReceiver} (pause / resume / retry, pause all / resume all). A tap opens the
 * downloads screen through {@link Trampoline}.
 */
public final class DownloadNotifier {
    /** The channel of the download service's notification and of the task notifications. */
    public static final String CHANNEL_ID = "browser.centent.com.FORGROUND";
    private static final String RECEIVER = "browser.centent.com.receiver.DownloadReceiver.";
    /** Task notifications use ids above this one; 1 is the service's own notification. */
    private static final int ID_BASE = 1000;

    /**
     * Replaced in getInstance, under the class lock, when a different application context asks.
     */
    private static DownloadNotifier instance;

    private final Context context;
    private final NotificationManager manager;

    private DownloadNotifier(Context context, NotificationManager manager) {
        this.context = context;
        this.manager = manager;
    }

    /** Null when the notification service is not there. */
    public static synchronized DownloadNotifier getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Nothing is cached in this case, so a later call tries again.
            if (manager == null) {
                return null;
            }
            instance = new DownloadNotifier(app, manager);
        }
        return instance;
    }

    /**
     * Creates the notification channel (needed before the service goes to the foreground) and shows the
     * tasks already running (they may have started before the service listened).
     */
    public void start() {
        createChannel();
        for (FileItem task : lib.support.download.RepositoryFactory.create(context).getTasks()) {
            if (TaskStates.isRunning(task.getState())) {
                update(task);
            }
        }
    }

    private void createChannel() {
        // Channels exist only from Android O; the lookup makes sure the channel is created once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.dl_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
    }

    public static int notificationId(long taskId) {
        // Task 7 gets id 1007; the long task id is narrowed to int before the addition.
        return ID_BASE + (int) taskId;
    }

    public void update(FileItem item) {
        if (item == null) {
            return;
        }
        // Called here too, so an update that arrives before start still has a channel.
        createChannel();
        int state = item.getState();
        // A negative total means the size is unknown, and it is shown as "?".
        String size = item.getTotal() >= 0 ? Formatter.formatShortFileSize(context, item.getTotal()) : "?";
        String done = Formatter.formatShortFileSize(context, item.getDownloaded());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(item.getName())
                .setContentIntent(openDownloads())
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS);
        if (TaskStates.isRunning(state)) {
            // A negative progress makes the bar indeterminate, with its position clamped to 0.
            int progress = item.getProgress();
            // Ongoing keeps a running download's notification from being swiped away; the
            // pause-all action passes id 0, for which action adds no extra.
            builder.setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentText(context.getString(R.string.dl_running, done, size))
                    .setProgress(100, Math.max(0, progress), progress < 0)
                    .setOngoing(true)
                    .addAction(0, context.getString(R.string.dl_pause), action("PAUSE", item.getId()))
                    .addAction(0, context.getString(R.string.dl_pause_all), action("PAUSE_ALL", 0));
        } else if (TaskStates.isCompleted(state)) {
            // Finished downloads disappear when tapped and have no buttons.
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentText(context.getString(R.string.dl_done) + " · " + size)
                    .setAutoCancel(true);
        } else if (TaskStates.isFailed(state)) {
            builder.setSmallIcon(android.R.drawable.stat_notify_error)
                    .setContentText(context.getString(R.string.dl_failed))
                    .addAction(0, context.getString(R.string.dl_retry), action("REDOWNLOAD", item.getId()));
        } else {
            // Every other state, paused included, gets resume buttons and reuses the running text
            // for the amounts.
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentText(context.getString(R.string.dl_paused) + " · "
                            + context.getString(R.string.dl_running, done, size))
                    .addAction(0, context.getString(R.string.dl_resume), action("RESUME", item.getId()))
                    .addAction(0, context.getString(R.string.dl_resume_all), action("RESUME_ALL", 0));
        }
        // Reusing the task's id replaces that task's previous notification instead of adding a new
        // one.
        manager.notify(notificationId(item.getId()), builder.build());
    }

    /** Takes down a task's notification. */
    public void cancel(long taskId) {
        manager.cancel(notificationId(taskId));
    }

    private PendingIntent openDownloads() {
        // NEW_TASK is needed to start an activity from outside one, and CLEAR_TASK clears the
        // existing task before the activity starts.
        Intent intent = new Intent(context, Trampoline.class)
                .setAction(Trampoline.ACTION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; with request code
        // 0, every notification shares this one intent.
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent action(String name, long id) {
        Intent intent = new Intent(context, DownloadReceiver.class).setAction(RECEIVER + name);
        // Actions that cover all tasks pass id 0, so they carry no extra.
        if (id > 0) {
            intent.putExtra("id", id);
        }
        // One request code per task and action, so the extras of one do not replace another's.
        int requestCode = (int) id * 8 + name.length();
        // Worked example: PAUSE for task 3 gives 3 * 8 + 5 = 29, RESUME for the same task gives
        // 30, and PAUSE_ALL with id 0 gives 9. FLAG_UPDATE_CURRENT refreshes the extras of a
        // pending intent with the same code and action.
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
