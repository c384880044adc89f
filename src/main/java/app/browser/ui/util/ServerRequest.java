/*
 * post() copies the form, runs HttpText.post on the shared pool and reports on the main thread,
 * either by running the success action or by showing a short toast. The reply body is ignored; the
 * only thing that counts is whether the request ended with a 2xx status.
 */
package app.browser.ui.util;

import android.content.Context;
import android.widget.Toast;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import browser.centent.com.R;
import timber.log.Timber;

/**
 * A form POST to the account server. On a 2xx reply the success action runs on the main thread; otherwise a
 * failure toast (R.string.de) is shown. Entries with a null value are not sent.
 */
public class ServerRequest {
    private final Context context;
    private Runnable onSuccess;

    public ServerRequest(Context context) {
        this.context = context;
    }

    public void setOnSuccess(Runnable onSuccess) {
        this.onSuccess = onSuccess;
    }

    public void post(String url, Map<String, String> data) {
        // The copy means later changes to data do not reach the request, and LinkedHashMap keeps
        // the caller's order in the body.
        final Map<String, String> form = new LinkedHashMap<>(data);
        BackgroundTask.execute(() -> {
            boolean ok;
            try {
                HttpText.post(url, form);
                ok = true;
            } catch (IOException e) {
                // Status errors, timeouts and network failures all end here and show the same
                // toast.
                Timber.w("account upload failed: %s", e.getMessage());
                ok = false;
            }
            final boolean success = ok;
            BackgroundTask.postToMain(() -> {
                if (success) {
                    // Read at delivery time, so an action set after post() still runs.
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                } else {
                    Toast.makeText(context, R.string.de, Toast.LENGTH_SHORT).show();
                }
            });
        });
    }
}
