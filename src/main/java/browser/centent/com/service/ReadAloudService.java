/*
 * Hosts read-aloud playback as a service driven by ReadAloudReceiver actions. onCreate creates the
 * notifier, attaches to the shared ReadAloudManager as a listener, shows a notification for the
 * current item and marks the service ready. PAUSE, PLAY and STOP act on the manager. Both
 * successful plays and onChanged callbacks go through finishItem, which refreshes the notification
 * and stops the service once the item is finished. Stops requested before markReady are queued in
 * pendingActions.
 */
package browser.centent.com.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;

import h.a.v.readaloud.ReadAloudItem;
import h.a.v.readaloud.ReadAloudListener;
import h.a.v.readaloud.ReadAloudManager;
import h.a.v.readaloud.ReadAloudManagerImpl;
import app.browser.ui.readaloud.ReadAloudNotifier;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ReadAloudService extends Service implements ReadAloudListener {

    public ReadAloudNotifier notifier;
    public ReadAloudManager reader;
    public boolean serviceReady;
    public List<Runnable> pendingActions;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notifier = new ReadAloudNotifier(this);

        reader = ReadAloudManagerImpl.getInstance(this);
        reader.addListener(this);

        showNotification(reader.getCurrent());

        markReady();
    }

    @Override
    public void onDestroy() {
        reader.removeListener(this);
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        String action = intent == null ? null : intent.getAction();

        if (action == null || reader == null) {
            return START_STICKY;
        }

        Timber.d("action: %s", action);

        switch (action) {
            case "browser.centent.com.receiver.ReadAloudReceiver.PAUSE": {
                // When stopOthers returns true, the service stops but keeps its notification,
                // detached from the service.
                if (reader.stopOthers(intent.getStringExtra("id"))) {
                    scheduleStop(false);
                }
                break;
            }

            case "browser.centent.com.receiver.ReadAloudReceiver.PLAY": {
                ReadAloudItem item = reader.findById(intent.getStringExtra("id"));
                if (item == null) {
                    return START_STICKY;
                }

                // -9999 means no index was passed
                int pos = intent.getIntExtra("index", -9999);
                if (pos != -9999) {
                    item.setIndex(pos);
                } else if (item.isFinished()) {
                    item.setIndex(0);
                }

                // If the item still reports finished after that, nothing is played.
                if (item.isFinished()) {
                    return START_STICKY;
                }

                // Only a true result from playById refreshes the notification through finishItem.
                if (reader.playById(item.getId())) {
                    finishItem(item);
                }
                break;
            }

            case "browser.centent.com.receiver.ReadAloudReceiver.STOP": {
                // Stopping clears the playlist and removes the notification along with the
                // service.
                reader.clearPlaylist();
                scheduleStop(true);
                break;
            }
        }

        return START_STICKY;
    }

    private void shutDown(boolean stopService) {
        Timber.d("stop service: %s", stopService);

        // REMOVE drops the notification together with the foreground state. DETACH leaves it on
        // screen, no longer tied to the service, so a paused item stays visible after the service
        // stops.
        int reason = stopService ? ServiceCompat.STOP_FOREGROUND_REMOVE : ServiceCompat.STOP_FOREGROUND_DETACH;
        try {
            ServiceCompat.stopForeground(this, reason);
            stopSelf();
        } catch (Exception e) {
            Timber.e(e);
        }
    }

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

    public final void showNotification(ReadAloudItem item) {
        notifier.show(this, item);
    }

    /**
     * True removes the notification on stop, and false detaches it.
     */
    public final void scheduleStop(boolean stopService) {
        runWhenReady(() -> shutDown(stopService));
    }

    public final void finishItem(ReadAloudItem item) {
        notifier.update(item);

        // A finished item ends the service and removes its notification.
        if (item.isFinished()) {
            scheduleStop(true);
        }
    }


    @Override
    public void onChanged(ReadAloudItem item) {
        finishItem(item);
    }

}
