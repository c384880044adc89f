/*
 * Picks one of two Android formatters for a single long, choosing by size whether it reads as a
 * moment in time or as a byte count.
 */
package app.script.rules;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Formatter;

/**
 * Formats a number for display: a time in milliseconds since 1970 (values from the year 2000 on) as date and time,
 * anything smaller as a file size in bytes.
 */
public final class TimeFormatter {
    /** 2000-01-01 in milliseconds: smaller values are sizes. */
    private static final long EPOCH_2000 = 946684800000L;

    private TimeFormatter() {
    }

    public static String format(Context context, long value) {
        // The cutoff is inclusive, and 1024 or any negative value goes to the size branch.
        if (value >= EPOCH_2000) {
            return DateUtils.formatDateTime(context, value,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR);
        }
        return Formatter.formatFileSize(context, value);
    }
}
