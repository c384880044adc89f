/*
 * Keeps text values as files under a root folder, one file per key, with each key passed through
 * PathUtils.sanitize and resolved against the root. writeText creates missing parent folders and
 * overwrites the file as UTF-8. readOrDefault falls back only when no regular file exists. Read
 * and write errors are logged with Timber, not thrown.
 */
package app.settings2;

import app.script.rules.PathUtils;



import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;

import timber.log.Timber;

public class TextFileStore {

    public final String rootPath;

    public TextFileStore(String rootPath) {
        if (rootPath == null || rootPath.isEmpty()) {
            throw new IllegalArgumentException("path == null || path.isEmpty()");
        }

        this.rootPath = rootPath;
    }

    public final File resolvePath(String path) {
        String safePath = PathUtils.sanitize(path);

        return new File(rootPath, safePath);
    }

    public String readOrDefault(String key, String defaultValue) {
        if (key == null || key.isEmpty()) {
            return defaultValue;
        }

        File file = resolvePath(key);
        String data = readText(file);
        // An existing empty file gives "" rather than the fallback, since readText returns null
        // only for a missing or non-regular file.
        return data == null ? defaultValue : data;
    }

    public final String readText(final File aInf) {
        if (aInf == null || !aInf.isFile()) {
            return null;
        }

        final StringBuilder result = new StringBuilder();

        BufferedReader inFile = null;
        try {
            inFile = new BufferedReader(new FileReader(aInf));
            String line;
            while ((line = inFile.readLine()) != null) {
                // readLine drops line terminators; lines are joined with "\n" (the last one is removed
                // below), so text without "\r" or a final "\n" reads back unchanged.
                result.append(line).append("\n");
            }
        } catch (final Exception e) {
            // If opening or reading fails, the text read so far is returned, or "" when nothing
            // was read, never null and so never the fallback.
            Timber.e(e);
        } finally {
            try { if (inFile != null) inFile.close(); } catch (final Exception ignored) { }
        }

        // A file holding "a\nb\n" is built up as "a\nb\n" and trimmed to "a\nb", so a trailing
        // newline is lost.
        return result.length() > 0 ? result.substring(0, result.length() - 1) : "";
    }

    public void writeText(String key, String value) {
        if (key == null || key.isEmpty()) {
            return;
        }

        File file = resolvePath(key);
        writeFile(file, value);
    }

    public final void writeFile(final File aOutF, final String aInput) {
        if (aOutF == null) {
            return;
        }

        final File parentDir = aOutF.getParentFile();
        if (parentDir == null) {
            return;
        } else if (parentDir.isFile()) {
            // A regular file standing where the parent folder belongs is deleted so the folder can
            // be made; if that delete or mkdirs fails, nothing is written.
            if (!parentDir.delete()) {
                return;
            }
        }

        if (!parentDir.exists()) {
            if (!parentDir.mkdirs()) {
                return;
            }
        }

        OutputStreamWriter outf = null;
        try {
            // FileOutputStream truncates any existing file first, so a null aInput, which makes
            // write throw, leaves an empty file.
            outf = new OutputStreamWriter(new FileOutputStream(aOutF), java.nio.charset.StandardCharsets.UTF_8);
            outf.write(aInput);
        } catch (final Exception e) {
            Timber.e(e);
        } finally {
            try { if (outf != null) outf.close(); } catch (final Exception ignored) { }
        }
    }

    /**
     * Deletes every stored text (all files under rootPath); the root folder itself stays.
     */
    public void clearAll() {
        deleteChildren(new File(rootPath));
    }

    private static void deleteChildren(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // Depth-first, so a folder is emptied before its own delete; failed deletes are
                // ignored.
                deleteChildren(child);
            }
            child.delete();
        }
    }

    /** Whether text is kept under this key. */
    public boolean contains(String key) {
        return key != null && resolvePath(key).exists();
    }
}
