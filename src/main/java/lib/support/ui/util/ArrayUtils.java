/*
 * Bounds-checked reads and length checks on string arrays, so callers get null or a boolean
 * instead of an ArrayIndexOutOfBoundsException. getItem loads an array resource and hands it to
 * itemAt; the length checks all build on isTooShort.
 */
package lib.support.ui.util;

import android.content.Context;

/**
 * Checks and lookups on string arrays (dialog inputs, array resources).
 */
public final class ArrayUtils {
    private ArrayUtils() {
    }

    /** Entry of a string array resource, or null when the index is outside it. */
    public static String getItem(Context context, int arrayRes, int index) {
        return itemAt(context.getResources().getStringArray(arrayRes), index);
    }

    public static String getArrayItem(Context context, int arrayRes, int index) {
        return getItem(context, arrayRes, index);
    }

    public static String itemAt(String[] items, int index) {
        // A null array, a negative index or an index at or past the end all give null; for a
        // three-entry array, index 3 gives null.
        return items != null && index >= 0 && index < items.length ? items[index] : null;
    }

    /** Whether the array is null or has fewer than {@code length} entries. */
    public static boolean isTooShort(String[] values, int length) {
        return values == null || values.length < length;
    }

    public static boolean isShorterThan(String[] values, int length) {
        return isTooShort(values, length);
    }

    /** Whether the entry before {@code length} is missing or blank. */
    public static boolean isBlankAt(String[] values, int length) {
        // For length 3 it tests values[2], read only after isTooShort has confirmed three entries;
        // an entry made only of spaces counts as blank.
        return isTooShort(values, length) || values[length - 1] == null || values[length - 1].trim().isEmpty();
    }
}
