/*
 * Toasts, clipboard copies, keyboard focus and AlertDialogBuilder dialogs, each reached through
 * many alias names that end in a few core methods: showToast for short toasts, showLong, copyText,
 * focusInput, showInfo and showConfirmDialog. Resource-id overloads resolve their strings with
 * context.getString before delegating. The dialog methods call show() on the builder and hand that
 * builder back.
 */
package lib.support.ui.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import lib.support.ui.dialog.AlertDialogBuilder;

/**
 * Short messages to the user: toasts, simple message and confirm dialogs, clipboard copy with a toast, and moving
 * the focus (with the keyboard) to a field.
 */
public final class ToastUtils {
    private ToastUtils() {
    }

    public static void showToast(Context context, CharSequence text) {
        // LENGTH_SHORT is used by every toast method except showLong.
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    public static void show(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    public static void show(Context context, int resId, Object... formatArgs) {
        // The string resource is a format string filled from formatArgs: a resource "Saved %1$d
        // items" with argument 3 shows "Saved 3 items".
        showToast(context, context.getString(resId, formatArgs));
    }

    public static void show(Context context, CharSequence text) {
        showToast(context, text);
    }

    public static void showShort(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    public static void showShort(Context context, CharSequence text) {
        showToast(context, text);
    }

    public static void showLong(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void showToastText(Context context, CharSequence text) {
        showToast(context, text);
    }

    public static void showText(Context context, CharSequence text) {
        showToast(context, text);
    }

    public static void showTextToast(Context context, CharSequence text) {
        showToast(context, text);
    }

    public static void showMessage(Context context, CharSequence text) {
        // This two-argument showMessage shows a toast, while the three-argument overload below
        // opens a dialog.
        showToast(context, text);
    }

    /** A dialog with a title and a message. */
    public static AlertDialogBuilder showMessage(Context context, CharSequence title, CharSequence message) {
        return showInfo(context, title, message);
    }

    /** Copies the text to the clipboard and shows the toast text. */
    public static void copyText(Context context, String text, int toastRes) {
        // getSystemService can return null, in which case nothing is copied but the toast still
        // shows.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // Null text is stored as an empty string, so the clipboard is overwritten with
            // nothing; copyIfPresent skips that case instead. The clip is given a null label.
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text == null ? "" : text));
        }
        // A toastRes of 0 means no toast; the two-argument copyText passes 0 for exactly that.
        if (toastRes != 0) {
            showToast(context, toastRes);
        }
    }

    public static void copyText(Context context, String text) {
        copyText(context, text, 0);
    }

    public static void copyToClipboard(Context context, String text, int toastRes) {
        copyText(context, text, toastRes);
    }

    public static void copy(Context context, String text, int toastRes) {
        copyText(context, text, toastRes);
    }

    public static void copyWithToast(Context context, String text, int toastRes) {
        copyText(context, text, toastRes);
    }

    /** Moves the focus to the field, puts the cursor at its end and shows the keyboard. */
    public static void focusInput(EditText field) {
        field.requestFocus();
        // Selecting at getText().length() puts the cursor after the last character, e.g. at
        // position 5 for "hello".
        field.setSelection(field.getText().length());
        InputMethodManager imm = (InputMethodManager) field.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT is a request rather than a force, so the keyboard may stay hidden, for
            // example when the field did not get focus.
            imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void focusField(EditText field) {
        focusInput(field);
    }

    public static void requestFocus(EditText field) {
        focusInput(field);
    }

    /** A dialog with a title, a message and an OK button. */
    public static AlertDialogBuilder showInfo(Context context, CharSequence title, CharSequence message) {
        // OK is the only button and is given no listener.
        return AlertDialogBuilder.create(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static AlertDialogBuilder showInfoRes(Context context, int titleRes, CharSequence message) {
        return showInfo(context, context.getString(titleRes), message);
    }

    public static AlertDialogBuilder showInfoDialog(Context context, int titleRes, int messageRes) {
        // Both title and message come from resources here, while showInfoRes takes only the title
        // as an id.
        return showInfo(context, context.getString(titleRes), context.getString(messageRes));
    }

    public static AlertDialogBuilder showAlert(Context context, CharSequence title, CharSequence message) {
        return showInfo(context, title, message);
    }

    public static AlertDialogBuilder showTitled(Context context, CharSequence title, CharSequence message) {
        return showInfo(context, title, message);
    }

    public static AlertDialogBuilder showMessageDialog(Context context, CharSequence title, CharSequence message) {
        return showInfo(context, title, message);
    }

    public static AlertDialogBuilder showMessageDialog(Context context, int titleRes, CharSequence message) {
        return showInfoRes(context, titleRes, message);
    }

    /** A dialog with a title, a message, OK (reported to the listener) and Cancel. */
    public static AlertDialogBuilder showConfirmDialog(Context context, CharSequence title, CharSequence message,
            AlertDialogBuilder.OnButtonClickListener listener) {
        // Only OK reports to listener; Cancel gets null, so choosing it tells the caller nothing
        // through listener.
        return AlertDialogBuilder.create(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    public static AlertDialogBuilder showConfirmDialog(Context context, int titleRes, int messageRes,
            AlertDialogBuilder.OnButtonClickListener listener) {
        // Both ids are resolved to strings first, then the CharSequence overload builds the
        // dialog.
        return showConfirmDialog(context, context.getString(titleRes), context.getString(messageRes), listener);
    }

    public static AlertDialogBuilder showConfirmDialog(Context context, int titleRes, CharSequence message,
            AlertDialogBuilder.OnButtonClickListener listener) {
        return showConfirmDialog(context, context.getString(titleRes), message, listener);
    }

    public static AlertDialogBuilder showConfirm(Context context, int titleRes, int messageRes,
            AlertDialogBuilder.OnButtonClickListener listener) {
        return showConfirmDialog(context, titleRes, messageRes, listener);
    }

    public static AlertDialogBuilder showTextConfirmDialog(Context context, CharSequence title, CharSequence message,
            AlertDialogBuilder.OnButtonClickListener listener) {
        return showConfirmDialog(context, title, message, listener);
    }

    /** Copies text (nothing happens when it is null) and shows the toast text. */
    public static void copyIfPresent(Context context, String text, int toastRes) {
        // Unlike copyText, a null text skips both the copy and the toast, leaving the clipboard as
        // it was.
        if (text != null) {
            copyText(context, text, toastRes);
        }
    }
}
