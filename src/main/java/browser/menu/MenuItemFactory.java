/*
 * Turns numeric menu ids into MenuItem objects by picking an icon, a description and a title
 * resource for each id, then resolving them against a Context in buildMenuItem. Any id outside the
 * switch becomes the blank id 22 with no resources, so callers always get an item back.
 * defaultMenuIds gives the ids the switch knows, which are all ids from 1 to 35 except 21 and 22.
 */
package browser.menu;

import android.content.Context;

import browser.centent.com.R;

import app.main.browser.menuitems.MenuItem;
import app.browser.icon.DrawableUtils;

import java.util.HashSet;
import java.util.Set;

public class MenuItemFactory {
    /**
     * Each case only sets the three resource ids, and the item is built once at the end. A new id
     * therefore needs a case here and, to be offered by default, an entry in defaultMenuIds.
     */
    public static MenuItem createMenuItem(Context context, int id) {
        // Zero marks no resource; buildMenuItem compares title against zero, so zero must stay the
        // value used on the placeholder path.
        int icon = 0;
        int desc = 0;
        int title = 0;

        switch (id) {
            case 1:
                icon = R.drawable.cl;
                desc = R.string.r9;
                title = R.string.menu_auto_scroll;
                break;
            case 2:
                icon = R.drawable.b_;
                desc = R.string.qw;
                title = R.string.g;
                break;
            case 3:
                icon = R.drawable.c_;
                desc = R.string.r4;
                title = R.string.a1;
                break;
            case 4:
                icon = R.drawable.bk;
                desc = R.string.r0;
                title = R.string.w;
                break;
            case 5:
                icon = R.drawable.cf;
                desc = R.string.r6;
                title = R.string.a2;
                break;
            case 6:
                icon = R.drawable.d9;
                desc = R.string.rj;
                title = R.string.am;
                break;
            case 7:
                icon = R.drawable.b4;
                desc = R.string.qu;
                title = R.string.a;
                break;
            case 8:
                icon = R.drawable.bh;
                desc = R.string.qz;
                title = R.string.ac;
                break;
            case 9:
                icon = R.drawable.dk;
                desc = R.string.rl;
                title = R.string.ao;
                break;
            case 10:
                icon = R.drawable.d7;
                desc = R.string.ri;
                title = R.string.o_;
                break;
            case 11:
                icon = R.drawable.c2;
                desc = R.string.r1;
                title = R.string.z;
                break;
            case 12:
                icon = R.drawable.d0;
                desc = R.string.re;
                title = R.string.ai;
                break;
            case 13:
                icon = R.drawable.cm;
                desc = R.string.rf;
                title = R.string.al;
                break;
            case 14:
                icon = R.drawable.dn;
                desc = R.string.rm;
                title = R.string.ap;
                break;
            case 15:
                icon = R.drawable.dp;
                desc = R.string.ro;
                title = R.string.an;
                break;
            case 16:
                icon = R.drawable.c8;
                desc = R.string.r3;
                title = R.string.a0;
                break;
            case 17:
                icon = R.drawable.ce;
                desc = R.string.r5;
                title = R.string.night_mode;
                break;
            case 18:
                icon = R.drawable.cy;
                desc = R.string.rc;
                title = R.string.n6;
                break;
            case 19:
                icon = R.drawable.ic_user_agent;
                desc = R.string.rn;
                title = R.string.b8;
                break;
            case 20:
                icon = R.drawable.ck;
                desc = R.string.r8;
                title = R.string.ku;
                break;
            case 23:
                icon = R.drawable.ci;
                desc = R.string.r7;
                title = R.string.a5;
                break;
            case 24:
                icon = R.drawable.cw;
                desc = R.string.rb;
                title = R.string.ly;
                break;
            case 25:
                icon = R.drawable.d2;
                desc = R.string.rg;
                title = R.string.nj;
                break;
            case 26:
                icon = R.drawable.d_;
                desc = R.string.rk;
                title = R.string.or;
                break;
            case 27:
                icon = R.drawable.d3;
                desc = R.string.rh;
                title = R.string.og;
                break;
            case 28:
                icon = R.drawable.b2;
                desc = R.string.qt;
                title = R.string.ca;
                break;
            case 29:
                icon = R.drawable.c6;
                desc = R.string.r2;
                title = R.string.ou;
                break;
            case 30:
                icon = R.drawable.cz;
                desc = R.string.rd;
                title = R.string.m2;
                break;
            case 31:
                icon = R.drawable.bf;
                desc = R.string.qy;
                title = R.string.d3;
                break;
            case 32:
                icon = R.drawable.cq;
                desc = R.string.r_;
                title = R.string.mo;
                break;
            case 33:
                icon = R.drawable.cu;
                desc = R.string.ra;
                title = R.string.mv;
                break;
            case 34:
                icon = R.drawable.b5;
                desc = R.string.qv;
                title = R.string.b4;
                break;
            case 35:
                icon = R.drawable.bm;
                desc = R.string.qx;
                title = R.string.e1;
                break;
            default:
                // 未知的 id 作为空白占位项
                id = 22;
                icon = 0;
                desc = 0;
                title = 0;
                break;
        }

        // Every item made here is passed selected true and checkable false.
        return buildMenuItem(context, id, icon, desc, title, true, false);
    }

    /**
     * Resolves the resources in one place. A zero title becomes an empty string instead of going
     * to getString, which throws Resources.NotFoundException for an id that does not exist, so the
     * placeholder path does not fail. The icon and desc ids go to DrawableUtils.getIcon as given,
     * zero included.
     */
    public static MenuItem buildMenuItem(Context context, int id, int icon, int desc, int title,
                                         boolean selected, boolean checkable) {
        return new MenuItem(id, DrawableUtils.getIcon(context, icon, desc), title == 0 ? "" : context.getString(title), selected, checkable);
    }

    /**
     * Returns the 33 ids in the array, which are the ones the switch maps: 1 to 20 and 23 to 35.
     * Array order is lost because the result is a HashSet, so 23 coming after 26 has no effect,
     * and any duplicate would collapse to one entry.
     */
    public static Set<Integer> defaultMenuIds() {
        int[] defaults = new int[]{
                1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
                24, 25, 26, 23, 27, 28, 29, 30, 31, 32, 33, 34, 35
        };
        // A new set is built on each call, so a caller can change it without affecting later
        // calls.
        Set<Integer> result = new HashSet<>();
        for (int i = 0; i < defaults.length; i++) {
            result.add(defaults[i]);
        }
        return result;
    }
}
