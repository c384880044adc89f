/*
 * Group rules for DecorAdapter: isSameGroup compares number keys by calendar day through dayOf and
 * other keys by equals. getTitle names a group with a relative day word, a formatted date or the
 * key's text.
 */
package app.browser.common.decor;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Calendar;

/**
 * How a grouped list forms and names its groups. Number keys are times in milliseconds: rows of the same day form a
 * group named "Today", "Yesterday" or the date. Other keys form a group while equal and are named by their text.
 */
public class DecorStyle {

    public final Context context;

    public DecorStyle(Context context) {
        // The application context is kept when there is one, so the style does not hold on to the
        // context it was given.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Whether two neighbouring rows' keys belong to one group. */
    public boolean isSameGroup(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            // A number key next to a non-number key falls through to equals and so starts a new
            // group.
            return dayOf(((Number) a).longValue()) == dayOf(((Number) b).longValue());
        }
        return a == null ? b == null : a.equals(b);
    }

    /** The header text of the group a key belongs to. */
    public String getTitle(Object key) {
        if (key instanceof Number) {
            long time = ((Number) key).longValue();
            long today = dayOf(System.currentTimeMillis());
            long day = dayOf(time);
            if (day == today || day == dayOf(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS)) {
                // The platform's own "Today" / "Yesterday".
                return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
                        DateUtils.DAY_IN_MILLIS).toString();
            }
            // Days before yesterday get a date with an abbreviated month and the year.
            return DateUtils.formatDateTime(context, time,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
        }
        return key == null ? "" : String.valueOf(key);
    }

    /** A number that is the same for every time of one local calendar day. */
    public static long dayOf(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        // Day of year is at most 366, which is below 400, so year Y and day D give Y*400+D and no
        // two days share a value. Calendar uses the default time zone, so the result follows the
        // device's local day.
        return calendar.get(Calendar.YEAR) * 400L + calendar.get(Calendar.DAY_OF_YEAR);
    }
}
