/*
 * Orders strings with a Collator for the default locale at secondary strength.
 */
package app.main.ui.util;

import java.text.Collator;
import java.util.Locale;

/**
 * Compares titles the way a user reads them: by the current locale, ignoring case.
 */
public final class StringComparators {
    private StringComparators() {
    }

    public static int compare(String a, String b) {
        if (a == null || b == null) {
            // Nulls sort before any string, and two nulls are equal.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Collator collator = Collator.getInstance(Locale.getDefault());
        collator.setStrength(Collator.SECONDARY);
        int result = collator.compare(a, b);
        // SECONDARY strength treats "a" and "A" as equal, so String.compareTo breaks the tie and
        // the order is always fixed ("A" before "a").
        return result != 0 ? result : a.compareTo(b);
    }
}
