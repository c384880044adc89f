/*
 * Builds and posts the single read-aloud notification from one item's state. The constructor
 * registers a low-importance channel on API 26 and later. build() works out the icon, title,
 * sentence and action buttons from the item. show() passes the result to startForeground, and
 * update() reposts it under the same id, so the system replaces the notification instead of adding
 * another. Each button is a broadcast PendingIntent that carries the item's id.
 */
package app.browser.ui.readaloud;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import browser.centent.com.R;
import browser.centent.com.receiver.ReadAloudReceiver;
import h.a.v.readaloud.ReadAloudItem;

/**
 * The read-aloud notification: the page title and the sentence being read, with play or pause and stop actions that
 * go to ReadAloudReceiver (actions "browser.centent.com.receiver.ReadAloudReceiver.PLAY" / ".PAUSE" / ".STOP" with
 * the item's "id"). show() makes the service a foreground service; update() refreshes the same notification.
 */
public class ReadAloudNotifier {
    /**
     * show() and update() share this id, which is what lets notify() replace the foreground
     * notification in place.
     */
    public static final int NOTIFICATION_ID = 2;
    public static final String CHANNEL_ID = "browser.centent.com.READ_ALOUD";
    public static final String ACTION_PREFIX = "browser.centent.com.receiver.ReadAloudReceiver.";

    private final Context context;
    private final NotificationManager manager;

    public ReadAloudNotifier(Context context) {
        // The application context is kept so that holding this notifier does not keep an activity
        // alive; the given context is used only when that is null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating it again on later constructions leaves the
        // settings of the existing channel as they are.
        if (Build.VERSION.SDK_INT >= 26 && manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    this.context.getString(R.string.read_aloud_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /** Shows the notification for item (null: an empty playlist) and puts the service in the foreground. */
    public void show(Service service, ReadAloudItem item) {
        service.startForeground(NOTIFICATION_ID, build(item));
    }

    /** Refreshes the notification with item's state. */
    public void update(ReadAloudItem item) {
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, build(item));
        }
    }

    public Notification build(ReadAloudItem item) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        // A finished item counts as not playing even when its playing flag is still set, so it
        // gets the play button and can be swiped away.
        boolean playing = item != null && item.isPlaying() && !item.isFinished();
        String title = item == null || item.getTitle() == null || item.getTitle().isEmpty()
                ? context.getString(R.string.read_aloud_title) : item.getTitle();
        // The line shown is the item's text at its current index.
        String text = item == null ? null : item.getText(item.getIndex());
        // setOnlyAlertOnce keeps the frequent update() calls silent, and setOngoing ties dismissal
        // to state: a paused or finished notification can be swiped away, a playing one cannot.
        builder.setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(title)
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setOngoing(playing)
                .setShowWhen(false);
        // A tap opens the app's launcher activity; when the package has no launch intent, tapping
        // does nothing.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        // With no item, as for an empty playlist, no buttons are added at all.
        if (item != null) {
            // Exactly one of pause or play is offered, depending on state, and stop is always
            // added after it.
            if (playing) {
                builder.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_pause,
                        context.getString(R.string.fh), action("PAUSE", item.getId(), 1)).build());
            } else {
                builder.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_play,
                        context.getString(R.string.fi), action("PLAY", item.getId(), 2)).build());
            }
            builder.addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel,
                    context.getString(R.string.read_aloud_stop), action("STOP", item.getId(), 3)).build());
        }
        return builder.build();
    }

    /**
     * Each button has its own request code (1 pause, 2 play, 3 stop), so the three PendingIntents
     * stay separate, and FLAG_UPDATE_CURRENT replaces the id extra when the item changes.
     */
    private PendingIntent action(String name, String id, int requestCode) {
        Intent intent = new Intent(context, ReadAloudReceiver.class);
        // For example "STOP" becomes ACTION_PREFIX + "STOP", the full action string the receiver
        // matches on.
        intent.setAction(ACTION_PREFIX + name);
        intent.putExtra("id", id);
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
