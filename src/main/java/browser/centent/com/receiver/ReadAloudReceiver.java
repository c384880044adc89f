package browser.centent.com.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import browser.centent.com.service.ReadAloudService;

import l.a.a_2;

public class ReadAloudReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Only actions under this receiver's own prefix reach the service.
        if (action == null || !action.startsWith("browser.centent.com.receiver.ReadAloudReceiver")) {
            return;
        }

        a_2.a("receive action: %s", action);

        Intent i = new Intent(context.getApplicationContext(), ReadAloudService.class);
        i.setAction(action);
        i.putExtra("id", intent.getStringExtra("id"));

        b.d.e.a_2.j(context, i);
    }
}
