/*
 * Runtime permission helpers: a plain grant check, a storage-write status that getStatus returns
 * as a PackageManager constant and isGranted turns into a boolean, and a toast for a refusal.
 */
package app.browser.base.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks.
 */
public final class PermissionUtils {
    private PermissionUtils() {
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Whether the app may write its files to storage: always from Android 10 (scoped storage), else the
     * write-storage permission's state.
     */
    public static int getStatus(Context context) {
        // From API level Q the status is reported as granted without asking the platform, so
        // callers never need to request the write permission there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean isGranted(int status) {
        return status == PackageManager.PERMISSION_GRANTED;
    }

    /** Tells the user that the feature cannot work without the permission. */
    public static void showPermissionDenied(Activity activity) {
        // A null activity is ignored and nothing is shown.
        if (activity != null) {
            Toast.makeText(activity, "Permission denied", Toast.LENGTH_SHORT).show();
        }
    }
}
