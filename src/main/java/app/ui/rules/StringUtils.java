/*
 * Two stateless text helpers: normalize for one-line fields, and a null-aware equality test.
 */
package app.ui.rules;

/**
 * Text clean-up for values typed into one-value fields (e.g. a user-agent string).
 */
public final class StringUtils {
    private StringUtils() {
    }

    /** Joins the lines into one, collapses runs of white space to one space and trims; null gives "". */
    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        // \s here covers only ASCII white space, so "  a\n\tb " gives "a b" while a non-breaking
        // space stays.
        return text.replaceAll("\\s+", " ").trim();
    }

    /** True when both are null or equal. */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
