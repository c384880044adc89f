/*
 * Static list helpers: merge builds a new list of subscriptions without duplicates, keeping
 * first-seen order, and toIntArray unboxes a list of Integers into a primitive array.
 */
package core.data.filter;

import java.util.ArrayList;
import java.util.List;

import core.data.model.Subscription;

public final class ListUtils {
    private ListUtils() {
    }

    /**
     * The entries of first, then those of second not already present (Subscription equality, by
     * URL). Null lists count as empty.
     */
    public static List<Subscription> merge(List<Subscription> first, List<Subscription> second) {
        List<Subscription> result = new ArrayList<>();
        if (first != null) {
            for (Subscription s : first) {
                // Checks against result, not against second, so repeats inside first collapse too;
                // contains uses Subscription.equals, which makes the whole merge quadratic in list
                // size.
                if (!result.contains(s)) {
                    result.add(s);
                }
            }
        }
        if (second != null) {
            for (Subscription s : second) {
                if (!result.contains(s)) {
                    result.add(s);
                }
            }
        }
        return result;
    }

    /** The numbers of the list as an array (menu editor). */
    public static int[] toIntArray(List<Integer> list) {
        // A null list or a null element throws NullPointerException; an empty list gives an empty
        // array.
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }
}
