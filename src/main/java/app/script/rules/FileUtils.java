/*
 * Helpers for files named by file or content Uris. Most methods branch on the scheme: java.io.File
 * for file Uris, the ContentResolver for everything else. Failures are logged with Timber and
 * reported as null, false or -1 rather than thrown, so callers check return values. getPath builds
 * on getDisplayName and copyFile to turn a content Uri into a readable path.
 */
package app.script.rules;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Files reached by Uri (file and content Uris) and plain files.
 */
public final class FileUtils {
    private FileUtils() {
    }

    public static boolean isUri(String text) {
        // Only a prefix check; plain paths and other schemes give false.
        return text != null && (text.startsWith("content://") || text.startsWith("file://"));
    }

    public static InputStream openInputStream(Context context, Uri uri) {
        try {
            // A null Uri gives null without touching the resolver. Read and permission failures
            // also give null, and the caller closes the stream.
            return uri == null ? null : context.getContentResolver().openInputStream(uri);
        } catch (IOException | SecurityException e) {
            timber.log.Timber.e(e);
            return null;
        }
    }

    public static OutputStream openOutputStream(Context context, Uri uri) {
        try {
            // Mode "wt" truncates, so writing shorter content leaves none of the old bytes behind.
            return uri == null ? null : context.getContentResolver().openOutputStream(uri, "wt");
        } catch (IOException | SecurityException e) {
            timber.log.Timber.e(e);
            return null;
        }
    }

    /** Copies the content of one Uri to another; false when that fails. */
    public static boolean copyFile(Context context, Uri from, Uri to) {
        // try-with-resources skips null resources, so whichever stream did open is still closed
        // when the other failed.
        try (InputStream in = openInputStream(context, from); OutputStream out = openOutputStream(context, to)) {
            if (in == null || out == null) {
                return false;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            timber.log.Timber.e(e);
            return false;
        }
    }

    public static boolean copy(Context context, Uri from, Uri to) {
        return copyFile(context, from, to);
    }

    /**
     * Creates an empty file in the app's own folder of that type (e.g. Downloads), or in the folder a path names; a number is added to the name
     * when it is taken. Returns its Uri, or null.
     */
    public static Uri createFile(Context context, String dirType, String name, String mimeType) {
        // A folder path (e.g. a download folder chosen in the settings) is used as it is.
        File dir = dirType != null && dirType.startsWith("/") ? new File(dirType) : context.getExternalFilesDir(dirType);
        // getExternalFilesDir gives null when external storage is unavailable; the app's internal
        // files folder is used then.
        if (dir == null) {
            dir = new File(context.getFilesDir(), dirType);
        }
        // The result is ignored; a folder that could not be made shows up as an IOException from
        // createNewFile, and null is returned.
        dir.mkdirs();
        String base = name;
        String ext = "";
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot whole, so its number goes at the end.
        // Example: "report.pdf" taken gives "report (1).pdf", then "report (2).pdf".
        if (dot > 0) {
            base = name.substring(0, dot);
            ext = name.substring(dot);
        }
        File file = new File(dir, name);
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + " (" + i + ")" + ext);
        }
        try {
            // createNewFile returns false if the name was taken after the check above, and then
            // null is returned.
            return file.createNewFile() ? Uri.fromFile(file) : null;
        } catch (IOException e) {
            timber.log.Timber.e(e);
            return null;
        }
    }

    /** The file name the Uri shows to the user. */
    public static String getDisplayName(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            // For file Uris the name comes from the path alone.
            return new File(uri.getPath()).getName();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            // When the provider gives no display name, or the query fails, the last path segment
            // is returned instead.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            timber.log.Timber.e(e);
        }
        return uri.getLastPathSegment();
    }

    /** Size in bytes, or -1 when unknown. */
    public static long getFileSize(Context context, Uri uri) {
        if (uri == null) {
            return -1;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            // File.length gives 0, not -1, for a file that does not exist.
            return new File(uri.getPath()).length();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (RuntimeException e) {
            timber.log.Timber.e(e);
        }
        return -1;
    }

    /**
     * A file path with the Uri's content: the file itself for file Uris, else a copy in the cache folder.
     * Null when the content cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = getDisplayName(context, uri);
        // The target path comes from PathUtils.tempPath with "import" and the display name, or
        // "file" when there is none; a failed copy gives null.
        File copy = new File(PathUtils.tempPath(context, "import", name == null ? "file" : name));
        return copyFile(context, uri, Uri.fromFile(copy)) ? copy.getAbsolutePath() : null;
    }

    public static String getRealPath(Context context, Uri uri) {
        return getPath(context, uri);
    }

    public static boolean exists(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath()).exists();
        }
        // A content Uri counts as existing when it can be opened for reading; the stream is closed
        // at once.
        try (InputStream in = openInputStream(context, uri)) {
            return in != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** Whether the app may write to what the Uri names. */
    public static boolean isAccessible(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            // For a file not yet there, a writable parent folder means it could be created.
            return file.exists() ? file.canWrite() : file.getParentFile() != null && file.getParentFile().canWrite();
        }
        // For content Uris this only checks that the Uri can be read, the same test as exists.
        return exists(context, uri);
    }

    public static boolean nameMatches(Context context, Uri uri, String name) {
        String shown = getDisplayName(context, uri);
        // An exact, case-sensitive match of the display name.
        return shown != null && shown.equals(name);
    }

    /** Whether a file created for the folder Uri is there. */
    public static boolean isValidTarget(Context context, Uri folder, Uri created) {
        // The folder is only checked for null; the created Uri is not compared with it.
        return folder != null && created != null && exists(context, created);
    }

    public static boolean delete(File file) {
        return PathUtils.delete(file);
    }

    /** Deletes what the Uri names (a file, or a document); false when nothing was deleted. */
    public static boolean delete(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath()).delete();
        }
        try {
            // Any exception from the documents provider is logged and reported as false.
            return android.provider.DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (Exception e) {
            timber.log.Timber.e(e);
            return false;
        }
    }

    /** Writes the text (UTF-8) to the file; false when that fails. */
    public static boolean writeText(File file, String text) {
        // FileOutputStream replaces any old content, and null text leaves an empty file.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(text == null ? "" : text);
            return true;
        } catch (IOException e) {
            timber.log.Timber.e(e);
            return false;
        }
    }
}
