/*
 * Turns a numeric action id into its localized title. A switch picks one string resource for each
 * id, and the context resolves it into text, so every settings screen that shows an action name
 * uses the same mapping.
 */
package app.settings;

import android.content.Context;

import browser.centent.com.R;

public class ActionTitles {

    /**
     * Only ids 0 through 20 are accepted. For example, titleFor(context, 5) resolves R.string.a8,
     * while 21 or -1 falls to the default branch and throws IllegalArgumentException rather than
     * returning some placeholder title.
     */
    public static String titleFor(Context context, int actionId) {
        int title;
        switch (actionId) {
            case 0:
                title = R.string.lv;
                break;
            case 1:
                title = R.string.ly;
                break;
            case 2:
                title = R.string.lz;
                break;
            case 3:
                title = R.string.ln;
                break;
            case 4:
                title = R.string.ls;
                break;
            case 5:
                title = R.string.a8;
                break;
            case 6:
                title = R.string.a;
                break;
            case 7:
                title = R.string.lw;
                break;
            case 8:
                title = R.string.lx;
                break;
            case 9:
                title = R.string.lo;
                break;
            case 10:
                title = R.string.lt;
                break;
            case 11:
                title = R.string.lu;
                break;
            case 12:
                title = R.string.lp;
                break;
            case 13:
                title = R.string.lq;
                break;
            case 14:
                title = R.string.z;
                break;
            case 15:
                title = R.string.ap;
                break;
            case 16:
                title = R.string.j;
                break;
            case 17:
                title = R.string.mf;
                break;
            case 18:
                title = R.string.m6;
                break;
            case 19:
                title = R.string.ak;
                break;
            case 20:
                title = R.string.an;
                break;
            default:
                throw new IllegalArgumentException("No title for action: " + actionId);
        }
        // The string is looked up only after the switch has checked the id, so an unknown id never
        // reaches a resource lookup.
        return context.getString(title);
    }
}
