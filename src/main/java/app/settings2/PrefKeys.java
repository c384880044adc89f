/*
 * Lists preference key names as string arrays in four groups of 1, 2, 30 and 9 keys. Each method
 * fills a new array on every call, so a caller may change the result without affecting later
 * calls.
 */
package app.settings2;

public class PrefKeys {

    public static String[] getNightCssKeys() {
        String[] aKey = new String[1];
        aKey[0] = "nightcss";
        return aKey;
    }

    public static String[] getUpdaterKeys() {
        String[] str = new String[2];
        str[0] = "updater_filter_subscriptions";
        str[1] = "updater_scripts";
        return str;
    }

    /**
     * The size, 30, must match the number of assignments: a slot left unassigned stays null, and
     * an index past 29 throws ArrayIndexOutOfBoundsException.
     */
    public static String[] getSettingKeys() {
        String[] str = new String[30];
        str[0] = "appflag";
        str[1] = "webflag";
        str[2] = "fullscreenmode";
        str[3] = "search2";
        str[4] = "textsize";
        str[5] = "uachoice";
        str[6] = "screenOrientation";
        str[7] = "keyback";
        str[8] = "keyforward";
        str[9] = "keyhome";
        str[10] = "keytab";
        str[11] = "keymenu";
        str[12] = "gesturetoolbarleft";
        str[13] = "gesturetoolbarright";
        str[14] = "urlbox";
        str[15] = "appui2";
        str[16] = "logochioce";
        str[17] = "urlbarcolor";
        str[18] = "fab";
        str[19] = "restoreclosedtabs";
        str[20] = "cleardata2";
        str[21] = "cleardataonexit2";
        str[22] = "version";
        str[23] = "nightfilter";
        str[24] = "bookmarksorder";
        str[25] = "favinfo";
        str[26] = "logoinfo2";
        str[27] = "searchinfo";
        str[28] = "custominfo";
        str[29] = "searchsuggestion";
        return str;
    }

    /**
     * Same pattern with 9 slots; adding a key means raising the size as well as adding an
     * assignment.
     */
    public static String[] getNavigationKeys() {
        String[] str = new String[9];
        str[0] = "home";
        str[1] = "searchurl";
        str[2] = "uastring";
        str[3] = "csstheme";
        str[4] = "taghome";
        str[5] = "dlmanager";
        str[6] = "language";
        str[7] = "videoplayer";
        str[8] = "displayedmenus";
        return str;
    }
}
