/*
 * Builds and starts Android intents that pass text, links and files to other apps. Local files are
 * offered through the app's FileProvider via contentUri, which returns null for a path outside the
 * provider folders. Callers then keep the original or file Uri instead. Every launch goes through
 * the private start helper, which adds NEW_TASK outside an Activity and logs a missing handler
 * instead of throwing. createShareIntent, buildOpenIntent and buildViewIntent only build intents,
 * while share, canOpenWith and openPath also start them.
 */
package app.script.rules;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Intents that hand texts, links and files to other apps.
 */
public final class ShareUtils {
    private ShareUtils() {
    }

    private static void start(Context context, Intent intent) {
        // Starting an activity from a non-Activity context requires NEW_TASK.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            timber.log.Timber.w(e);
        }
    }

    /** Shares a text (e.g. a link) through the system share sheet. */
    public static void share(Context context, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser always shows the system picker, even when one app is set as the default.
        start(context, Intent.createChooser(send, null));
    }

    /** A share intent for a file. */
    public static Intent createShareIntent(Context context, Uri uri, String mimeType) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mimeType == null ? "*/*" : mimeType);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the receiving app open a content Uri it could not otherwise access.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Intent.createChooser(send, null);
    }

    /**
     * A view intent that opens a downloaded file in another app. A local file is handed over through the
     * app's FileProvider ({@link #contentUri}) when a provider folder holds it.
     */
    public static Intent buildOpenIntent(lib.downloader.core.data.task.FileItem item) {
        Uri uri = item.getUri();
        java.io.File file = item.getFile();
        android.content.Context context = app.browser.env.AppEnvironment.getInstance() == null ? null
                : app.browser.env.AppEnvironment.getInstance().getContext();
        // Without an app environment or a local file, the item's own Uri is used unchanged.
        Uri shared = file == null || context == null ? null : contentUri(context, file);
        if (shared != null) {
            uri = shared;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, item.getMime() == null ? "*/*" : item.getMime());
        // NEW_TASK is added because callers may start this intent from a non-Activity context.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * The content Uri the app's FileProvider (authority "browser.centent.com.provider", folders in
     * res/xml/file_paths.xml) gives a local file or folder; null when no provider folder holds it.
     */
    public static Uri contentUri(Context context, File file) {
        try {
            // getUriForFile throws IllegalArgumentException when no configured folder holds the
            // file; that case turns into null.
            return androidx.core.content.FileProvider.getUriForFile(context, "browser.centent.com.provider", file);
        } catch (RuntimeException e) {
            timber.log.Timber.w(e);
            return null;
        }
    }

    /** A view intent for the URL, with the type when given. */
    public static Intent buildViewIntent(String url, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (mimeType != null) {
            intent.setDataAndType(Uri.parse(url), mimeType);
        } else {
            intent.setData(Uri.parse(url));
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /** Opens the Uri (a local file through the FileProvider) in another app; false when none can open it. */
    public static boolean canOpenWith(Context context, Uri uri, String mimeType) {
        if (uri == null) {
            return false;
        }
        // A file Uri is swapped for a content Uri only when the provider covers the path;
        // otherwise it is passed on as it is.
        if ("file".equals(uri.getScheme()) && contentUri(context, new File(uri.getPath())) != null) {
            uri = contentUri(context, new File(uri.getPath()));
        }
        Intent intent = buildViewIntent(uri.toString(), mimeType);
        // The handler check comes before starting, so false means nothing was launched.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        start(context, intent);
        return true;
    }

    /** Opens a file path in another app, with the type its extension gives. */
    public static void openPath(Context context, String path) {
        File file = new File(path);
        String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mime = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        Uri uri = contentUri(context, file);
        // A file outside the provider folders falls back to a plain file Uri.
        start(context, buildViewIntent((uri == null ? Uri.fromFile(file) : uri).toString(), mime == null ? "*/*" : mime));
    }

    /** A mail to the address with subject, text and a copy address (empty ones are left out). */
    public static Intent createEmailIntent(String to, String subject, String text, String cc) {
        // SENDTO with a mailto Uri limits the choice to mail apps; a null address leaves the
        // recipient open.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (to == null ? "" : to)));
        if (subject != null && !subject.isEmpty()) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (text != null && !text.isEmpty()) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (cc != null && !cc.isEmpty()) {
            // EXTRA_CC takes an array of addresses, so the one address is wrapped in an array.
            intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        }
        return intent;
    }
}
