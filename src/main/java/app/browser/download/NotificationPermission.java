/*
 * Asks for the notification permission at most once per install, when a download first enters the
 * running state. askOnFirstDownload builds a listener bound to the activity, registers it with the
 * download repository and removes it when the activity is destroyed. onStateChanged records the
 * request in its own SharedPreferences file before it opens the system dialog.
 */
package app.browser.download;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import lib.downloader.core.FileRepository;
import lib.downloader.core.data.task.FileItem;
import lib.downloader.core.data.task.TaskStates;
import lib.downloader.core.listener.TaskListener;
import lib.support.download.RepositoryFactory;

/**
 * On Android 13 and later the download notifications (and their actions) show only with the notification
 * permission: the activity asks for it once, when the first download starts.
 */
public final class NotificationPermission implements TaskListener {
    private static final String PREFS = "notification_permission";
    private static final String KEY_ASKED = "asked";

    private final ComponentActivity activity;
    private final ActivityResultLauncher<String> launcher;

    private NotificationPermission(ComponentActivity activity) {
        this.activity = activity;
        // registerForActivityResult must be called before the activity reaches STARTED, which is
        // why this object is built from onCreate; the result is ignored.
        launcher = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
        });
    }

    /** Call from the activity's onCreate. */
    public static void askOnFirstDownload(ComponentActivity activity) {
        // Below API 33 notifications need no runtime permission, so nothing is registered.
        if (Build.VERSION.SDK_INT < 33) {
            return;
        }
        NotificationPermission asker = new NotificationPermission(activity);
        FileRepository repository = RepositoryFactory.create(activity);
        repository.register(asker);
        activity.getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
            // Unregistering on destroy keeps the repository from holding a destroyed activity and
            // its launcher.
            if (event == Lifecycle.Event.ON_DESTROY) {
                repository.unregister(asker);
            }
        });
    }

    @Override
    public void onStateChanged(FileItem fileItem, int oldState, int state) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Other states, and every call after the first request, return at once.
        if (state != TaskStates.RUNNING || prefs.getBoolean(KEY_ASKED, false)) {
            return;
        }
        // The flag is set before the dialog, so a denial, or a permission that was already
        // granted, still counts as asked.
        prefs.edit().putBoolean(KEY_ASKED, true).apply();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }
}
