/*
 * All four equality names go to Objects.equals, so null equals only null. hash follows
 * Arrays.hashCode, where one null value gives 31 and no values give 1; hashOf gives 0 for null.
 */
package lib.common.lang;

import java.util.Arrays;
import java.util.Objects;

/** Null-safe equality and hashing. */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static int hash(Object... values) {
        return Arrays.hashCode(values);
    }

    public static int hashOf(Object value) {
        return value == null ? 0 : value.hashCode();
    }
}
