package app.files.browser;

import android.content.Context;

import app.browser.download.DownloadNotifier;

/** Takes down what the notification area still shows for a task that was deleted. */
public final class Highlighter {
    private final DownloadNotifier notifier;

    private Highlighter(DownloadNotifier notifier) {
        this.notifier = notifier;
    }

    /** Null when the notification service is not there. */
    public static Highlighter obtain(Context context) {
        DownloadNotifier notifier = DownloadNotifier.getInstance(context);
        return notifier == null ? null : new Highlighter(notifier);
    }

    public void highlight(long id) {
        notifier.cancel(id);
    }
}
