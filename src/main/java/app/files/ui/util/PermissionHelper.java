package app.files.ui.util;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

/** Asks for one runtime permission; runs the action when it is granted. Register before the fragment starts. */
public final class PermissionHelper {
    private PermissionHelper() {
    }

    public static ActivityResultLauncher<String> register(Fragment fragment, Runnable onGranted) {
        return fragment.registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            if (Boolean.TRUE.equals(granted)) {
                onGranted.run();
            }
        });
    }
}
