/*
 * Null-tolerant string checks: isEmpty treats null and "" alike, and truncate never returns null.
 */
package lib.support.util;

/**
 * Small string helpers.
 */
public final class TextUtils2 {
    private TextUtils2() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** The text cut to at most {@code max} characters (null gives ""). */
    public static String truncate(String text, int max) {
        if (text == null) {
            return "";
        }
        // Text already within max is returned unchanged; "abcdef" with max 3 gives "abc".
        return text.length() <= max ? text : text.substring(0, max);
    }
}
