/*
 * Forwards download control broadcasts to DownloadService. Per-task pause, resume and redownload
 * pass the task id along with the action, while resume-all and pause-all pass only the action. Any
 * other action is ignored.
 */
package browser.centent.com.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import browser.centent.com.service.DownloadService;

import timber.log.Timber;

public class DownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action == null) {
            return;
        }

        Timber.d("receive action: %s", action);

        if ("browser.centent.com.receiver.DownloadReceiver.PAUSE".equals(action)
                || "browser.centent.com.receiver.DownloadReceiver.RESUME".equals(action)
                || "browser.centent.com.receiver.DownloadReceiver.REDOWNLOAD".equals(action)) {
            Intent i = new Intent(context.getApplicationContext(), DownloadService.class);
            i.setAction(action);
            // A missing id becomes 0, and DownloadService only acts on ids above 0.
            long id = intent.getLongExtra("id", 0);
            i.putExtra("id", id);

            // startService can throw when the app is not allowed to start a service, for example
            // from the background. The error is only logged, so this broadcast has no effect.
            try {
                context.startService(i);
            } catch (Exception e) {
                Timber.e(e);
            }


        } else if ("browser.centent.com.receiver.DownloadReceiver.RESUME_ALL".equals(action)
                || "browser.centent.com.receiver.DownloadReceiver.PAUSE_ALL".equals(action)) {
            Intent i = new Intent(context.getApplicationContext(), DownloadService.class);

            i.setAction(action);

            try {
                context.startService(i);
            } catch (Exception e) {
                Timber.e(e);
            }

        }
    }
}
