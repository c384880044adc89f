/*
 * Static helpers for the soft keyboard, the paid-feature flags, runtime storage permission, short
 * user notices and launching store or settings pages. isVisible and isAvailable both follow isPro,
 * so the paid script features stay hidden and unusable. Several pairs, such as hide/hideKeyboard
 * and openSettings/openAppSettings, are aliases that give the same result. Launching other apps
 * goes through the private start helper, which turns a missing handler into a toast instead of a
 * crash.
 */
package app.script.rules;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Locale;

/**
 * Keyboard, permission and platform helpers. {@link #isPro()} is the paid state: nothing here buys it, so it answers
 * false.
 */
public final class KeyboardUtils {
    /** Accent colour of the app's cards and sliders. */
    public static final int ACCENT_COLOR = 0xFF1E88E5;

    private KeyboardUtils() {
    }

    // ---- keyboard ----

    public static void hide(View view) {
        if (view == null) {
            return;
        }
        // The window token tells the input method which window's keyboard to close; a view that is
        // not attached has no token to match.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Focus is dropped after hiding, so the field does not reopen the keyboard or keep its
        // cursor.
        view.clearFocus();
    }

    public static void hideKeyboard(View view) {
        hide(view);
    }

    /** Focuses the field and shows the keyboard for it. */
    public static void show(EditText field) {
        // Focus comes first because showSoftInput only acts on the view that currently has input
        // focus.
        field.requestFocus();
        InputMethodManager imm = (InputMethodManager) field.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    // ---- paid state and platform ----

    public static boolean isPro() {
        return false;
    }

    /** Whether the paid script features are shown. */
    public static boolean isVisible() {
        // Both flags read isPro, so the paid features are shown exactly when they are also usable.
        return isPro();
    }

    /** Whether the paid script features can be used. */
    public static boolean isAvailable() {
        return isPro();
    }

    public static int getAccentColor() {
        return ACCENT_COLOR;
    }

    /** The sample text of text previews. */
    public static CharSequence getLabel() {
        return "The quick brown fox jumps over the lazy dog.";
    }

    public static boolean isChinaRegion() {
        // Only the default locale's country is checked; an empty country gives false.
        return "CN".equalsIgnoreCase(Locale.getDefault().getCountry());
    }

    /** Device, system and app version lines, e.g. for a feedback mail. */
    public static String getDeviceInfo(Context context) {
        String version = "?";
        // versionName comes from this app's own package info; if the lookup fails, the text keeps
        // "?".
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            // keep "?"
        }
        return "App version: " + version + "\n"
                + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Locale: " + Locale.getDefault();
    }

    // ---- permissions ----

    /**
     * Whether storage access is allowed (always from Android 10); otherwise asks for it with the request code
     * and answers false.
     */
    public static boolean hasPermission(Fragment fragment, int requestCode) {
        // From Android 10 the check is skipped and access counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // requireContext throws when the fragment is not attached, so call this only while it is
        // attached.
        if (ContextCompat.checkSelfPermission(fragment.requireContext(), permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The user's answer comes back later through the fragment's permission result callback
        // with this request code. The caller should retry there, since this call has already
        // returned false.
        fragment.requestPermissions(new String[]{permission}, requestCode);
        return false;
    }

    /**
     * Used both here and through the showPermissionDenied alias, so the message lives in one
     * place.
     */
    public static void notifyPermissionDenied(Context context) {
        Toast.makeText(context, "Permission denied", Toast.LENGTH_SHORT).show();
    }

    public static void showPermissionDenied(Context context) {
        notifyPermissionDenied(context);
    }

    /** Explains why the location permission is needed after it was refused. */
    public static void showRationale(Context context) {
        Toast.makeText(context, "The location permission is needed for this setting", Toast.LENGTH_LONG).show();
    }

    // ---- other apps ----

    private static void start(Context context, Intent intent) {
        // NEW_TASK is needed when starting an activity from a non-Activity context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A missing handler gives a short notice instead of an exception.
            Toast.makeText(context, "No app can open this", Toast.LENGTH_SHORT).show();
        }
    }

    /** Opens the store page of the package (the web page when no store app is installed). */
    public static void openAppStore(Context context, String packageName) {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // resolveActivity returns null when no installed app handles the market scheme, so the web
        // store page is opened instead.
        if (market.resolveActivity(context.getPackageManager()) == null) {
            market = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        start(context, market);
    }

    public static void openStore(Context context) {
        openAppStore(context, context.getPackageName());
    }

    /** Opens the system settings page of this app. */
    public static void openAppSettings(Context context) {
        // The Uri takes the form "package:<name>", which the details settings screen uses to pick
        // the app.
        start(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null)));
    }

    public static void openSettings(Context context) {
        openAppSettings(context);
    }
}
