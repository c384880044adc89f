/*
 * Gives paths for the app's filter lists and cache files, and does plain file work: joining,
 * cleaning names, reading lines, deleting, sizing and zipping. Filter files live in files/filters
 * and are created on first use. custom.txt holds the user's own rules, and the other .txt files
 * there are listed as subscriptions. Names from outside pass through sanitize before becoming
 * files, and read or I/O failures are logged and give empty or partial results instead of
 * throwing.
 */
package app.script.rules;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import core.data.model.Subscription;

/**
 * File paths of the app's data (filters, temporary files), and file operations on paths.
 */
public final class PathUtils {
    /** Folder (under the app's files) of the filter lists. */
    public static final String FILTER_DIR = "filters";
    /** The user's own filters, one per line. */
    public static final String CUSTOM_FILTERS = "custom.txt";

    private PathUtils() {
    }

    public static String trimToEmpty(String text) {
        return text == null ? "" : text.trim();
    }

    /** Joins two path parts with one separator. */
    public static String join(String first, String second) {
        // Null or empty parts are skipped, so join(null, "x") gives "x" and join("", null) gives
        // null.
        if (first == null || first.isEmpty()) {
            return second;
        }
        if (second == null || second.isEmpty()) {
            return first;
        }
        boolean a = first.endsWith(File.separator);
        boolean b = second.startsWith(File.separator);
        // Examples with "/" as separator: "a/" and "/b" give "a/b" by dropping one slash; "a/" and
        // "b" give "a/b"; "a" and "b" get a separator inserted.
        return a && b ? first + second.substring(1) : a || b ? first + second : first + File.separator + second;
    }

    /** Removes ".." parts and characters that are not allowed in file names. */
    public static String sanitize(String path) {
        if (path == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        // The -1 limit keeps empty parts, so leading, trailing and doubled slashes survive this
        // split.
        for (String part : path.split("/", -1)) {
            // Only a part that is exactly ".." is dropped; "a..b" stays.
            if (part.equals("..")) {
                continue;
            }
            // A slash goes before every part but the first, and before the first too when the
            // input starts with "/".
            if (out.length() > 0 || path.startsWith("/")) {
                out.append('/');
            }
            out.append(part.replaceAll("[\\\\:*?\"<>|\\x00-\\x1f]", "_"));
        }
        // The collapse cleans up doubled slashes. Example: "/x" splits into "" and "x", builds
        // "//x" and ends as "/x"; "../a/b" gives "a/b".
        return out.toString().replaceAll("/+", "/");
    }

    public static String getAppDataDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    private static File filterDir(Context context) {
        File dir = new File(context.getFilesDir(), FILTER_DIR);
        // mkdirs runs on every call, so the folder exists before any path below it is used.
        dir.mkdirs();
        return dir;
    }

    /** Path of the file with the user's own filters. */
    public static String getFilePath(Context context) {
        return new File(filterDir(context), CUSTOM_FILTERS).getAbsolutePath();
    }

    /** Path of a new file with this name in the filter folder. */
    public static String createFile(Context context, String name) {
        return new File(filterDir(context), sanitize(name)).getAbsolutePath();
    }

    /** The filter list files already in the filter folder, as subscriptions without a URL. */
    public static List<Subscription> getSubscriptionPaths(Context context) {
        List<Subscription> list = new ArrayList<>();
        File[] files = filterDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                // The user's own file is left out so it is not listed a second time as a
                // subscription.
                if (file.isFile() && !file.getName().equals(CUSTOM_FILTERS) && file.getName().endsWith(".txt")) {
                    Subscription subscription = new Subscription(null, file.getName());
                    subscription.setPath(file.getAbsolutePath());
                    list.add(subscription);
                }
            }
        }
        return list;
    }

    /** The non-empty lines of a filter file (none when it is missing). */
    public static List<String> readFilters(String path) {
        List<String> lines = new ArrayList<>();
        File file = new File(path);
        if (!file.isFile()) {
            return lines;
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are stored trimmed, and lines that are only whitespace are skipped.
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
        } catch (IOException e) {
            // If reading fails partway, the lines read so far are still returned.
            timber.log.Timber.e(e);
        }
        return lines;
    }

    /** A path in the app's cache folder {@code dir} (created). */
    public static String tempPath(Context context, String dir, String name) {
        // Both the folder and the file name are sanitized, so the result stays inside a folder
        // under the cache folder.
        File folder = new File(context.getCacheDir(), sanitize(dir));
        folder.mkdirs();
        return new File(folder, sanitize(name)).getAbsolutePath();
    }

    public static String createTempPath(Context context, String dir, String name) {
        return tempPath(context, dir, name);
    }

    /** A path below the shared storage folder. */
    @SuppressWarnings("deprecation")
    public static String storagePath(String sub) {
        return join(Environment.getExternalStorageDirectory().getAbsolutePath(), sub);
    }

    /** Deletes a file or a folder with its content. */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // Children go first because File.delete fails on a folder that is not empty. listFiles
        // returns null for a plain file.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // The result only reports the top-level delete; a child that could not be removed makes it
        // false.
        return file.delete();
    }

    public static boolean delete(String path) {
        // A null path gives false without touching the disk.
        return path != null && delete(new File(path));
    }

    public static boolean deleteFile(String path) {
        return delete(path);
    }

    /** Size in bytes of a file, or of all files in a folder. */
    public static long getSize(String path) {
        return path == null ? 0 : size(new File(path));
    }

    private static long size(File file) {
        // A missing path is neither a file nor a listable folder, so it counts 0 bytes.
        if (file.isFile()) {
            return file.length();
        }
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                total += size(child);
            }
        }
        return total;
    }

    /** Writes the files (by their names) into a new zip file; false when that fails. */
    public static Boolean zip(String destPath, List<File> files) {
        // The output stream is opened first, so a destination that cannot be created fails before
        // any entry is written.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(destPath))) {
            byte[] buffer = new byte[8192];
            for (File file : files) {
                // Folders and missing files are skipped, not added as entries.
                if (!file.isFile()) {
                    continue;
                }
                // Entries use only the file name, so two files with the same name in different
                // folders give a duplicate entry. That throws a ZipException, an IOException, and
                // the method returns false.
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                out.closeEntry();
            }
            return true;
        } catch (IOException e) {
            timber.log.Timber.e(e);
            return false;
        }
    }

    /** The non-empty lines of a downloaded filter list, as they are (PathListFragment). */
    public static List<String> listEntries(String path) {
        List<String> lines = new ArrayList<>();
        if (path == null || !new File(path).isFile()) {
            return lines;
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Unlike readFilters, lines keep their whitespace, and only truly empty lines are
                // dropped.
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            timber.log.Timber.e(e);
        }
        return lines;
    }
}
