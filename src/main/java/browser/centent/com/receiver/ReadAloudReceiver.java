/*
 * Relays any broadcast whose action starts with the ReadAloudReceiver prefix to ReadAloudService,
 * copying the action and the string id.
 */
package browser.centent.com.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import browser.centent.com.service.ReadAloudService;

import timber.log.Timber;

public class ReadAloudReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action == null || !action.startsWith("browser.centent.com.receiver.ReadAloudReceiver")) {
            return;
        }

        Timber.d("receive action: %s", action);

        Intent i = new Intent(context.getApplicationContext(), ReadAloudService.class);
        i.setAction(action);
        i.putExtra("id", intent.getStringExtra("id"));

        // On Android 8 and later, a service started this way must go into the foreground soon
        // after it starts.
        androidx.core.content.ContextCompat.startForegroundService(context, i);
    }
}
