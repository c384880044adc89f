/*
 * Wraps an AlertDialog built on demand: the constructor only stores the settings, show builds and
 * displays a fresh dialog each call, and dismiss closes the last one shown.
 */
package kit.prompt;

import android.app.AlertDialog;

import androidx.fragment.app.FragmentActivity;

/**
 * A small dialog that shows a title and offers one action (textRes) besides cancel; choosing the action runs
 * onConfirm.
 */
public class ConfirmDialog {
    private final FragmentActivity activity;
    private final String title;
    private final int textRes;
    private final Runnable onConfirm;
    /**
     * Stays null until show runs and then points to the dialog built most recently.
     */
    private AlertDialog dialog;

    public ConfirmDialog(FragmentActivity activity, String title, int textRes, Runnable onConfirm) {
        this.activity = activity;
        this.title = title;
        this.textRes = textRes;
        this.onConfirm = onConfirm;
    }

    public void show() {
        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setPositiveButton(textRes, (d, which) -> {
                    // A null onConfirm is allowed; the action button then only closes the dialog.
                    if (onConfirm != null) {
                        onConfirm.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void dismiss() {
        // Calling dismiss before show does nothing.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
