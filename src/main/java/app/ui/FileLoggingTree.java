/*
 * Writes each Timber log call as one line in a single file: the timestamp, a space, the priority
 * letter, a slash, the tag, a colon and the message. Every call opens the file, writes one line
 * and closes it, so nothing stays open between calls. The method is synchronized, so lines from
 * different threads never interleave and the shared date formatter is never used by two threads at
 * once.
 */
package app.ui;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * A Timber tree that appends every log line to one text file (files/logs/app.log). The log viewer lists the files of
 * the planted trees ({@link #getFilePath()}). When the file grows past {@link #MAX_BYTES} it is started over.
 */
public class FileLoggingTree extends Timber.Tree {
    /**
     * 512 KiB. The size is checked before each write, so the file can pass this limit by one line;
     * the next call then starts it over.
     */
    public static final long MAX_BYTES = 512 * 1024;

    private final File file;
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public FileLoggingTree(Context context) {
        this(new File(new File(context.getFilesDir(), "logs"), "app.log"));
    }

    public FileLoggingTree(File file) {
        this.file = file;
    }

    public String getFilePath() {
        return file.getAbsolutePath();
    }

    @Override
    protected synchronized void log(int priority, String tag, String message, Throwable t) {
        File dir = file.getParentFile();
        // If the logs directory is missing and cannot be created, the line is dropped without an
        // error.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return;
        }
        // Once the file has reached MAX_BYTES, the stream opens without append, which empties the
        // file so it restarts with this line. For example, a file of 524288 bytes is cleared, and
        // one of 524287 bytes gets another line appended.
        boolean append = file.length() < MAX_BYTES;
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8)) {
            out.write(format.format(new Date()));
            out.write(' ');
            out.write(priorityLetter(priority));
            out.write('/');
            // A null tag is written as "app" and a null message as an empty string, so a line is
            // always written.
            out.write(tag == null ? "app" : tag);
            out.write(": ");
            out.write(message == null ? "" : message);
            out.write('\n');
        } catch (IOException ignored) {
            // Logging must never break the caller.
        }
    }

    private static String priorityLetter(int priority) {
        switch (priority) {
            case Log.VERBOSE: return "V";
            case Log.DEBUG: return "D";
            case Log.INFO: return "I";
            case Log.WARN: return "W";
            case Log.ERROR: return "E";
            case Log.ASSERT: return "A";
            // Any other priority is written as its number, so 9 gives "9".
            default: return String.valueOf(priority);
        }
    }
}
