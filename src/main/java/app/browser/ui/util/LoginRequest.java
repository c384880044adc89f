/*
 * execute() can show a non-cancellable progress dialog, then runs HttpText.get on the shared pool.
 * It then posts back to the main thread, which closes the dialog and passes the reply to the
 * callback. showProgress is read when execute() is called; the callback is read only when the
 * reply arrives.
 */
package app.browser.ui.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import java.io.IOException;

import timber.log.Timber;

/**
 * A GET to the account server whose text reply goes to the callback on the main thread; a failed request replies
 * with an empty text. With {@link #setShowProgress(boolean)} a progress dialog is shown while it runs.
 */
public class LoginRequest {
    public interface Callback {
        void onReply(String reply);
    }

    private final Context context;
    /**
     * Read at delivery time, so a callback set or cleared after execute() still takes effect for
     * that request.
     */
    private Callback callback;
    private boolean showProgress;

    public LoginRequest(Context context) {
        this.context = context;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void execute(String url) {
        final ProgressDialog progress;
        // A dialog needs an Activity context; with any other context no dialog is shown even when
        // one is asked for.
        if (showProgress && context instanceof Activity) {
            progress = new ProgressDialog(context);
            // Not cancellable, so it stays until the reply is delivered.
            progress.setCancelable(false);
            progress.setMessage("\u2026");
            progress.show();
        } else {
            progress = null;
        }
        BackgroundTask.execute(() -> {
            String reply;
            try {
                reply = HttpText.get(url);
            } catch (IOException e) {
                Timber.w("account request failed: %s", e.getMessage());
                // Every IOException, including a status outside 2xx or a timeout, becomes "", so
                // the callback cannot tell a failure from an empty reply.
                reply = "";
            }
            final String result = reply;
            BackgroundTask.postToMain(() -> {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                if (callback != null) {
                    callback.onReply(result);
                }
            });
        });
    }
}
