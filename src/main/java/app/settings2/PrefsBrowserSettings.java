/*
 * Stores the browser's settings as single keys in one SharedPrefsStore: each interface getter
 * reads a fixed key with a default, and each setter writes a key. Several methods pair up across
 * unrelated names, so it is the key, not the method name, that tells which getter sees a setter's
 * write. Int lists are kept as comma-joined strings through getInts and putInts, whole settings
 * are exported and imported as JSON, and clearAll wipes the store. The filter settings live in a
 * separate preferences file and the version info only in memory, so clearing and JSON touch
 * neither of them.
 */
package app.settings2;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import app.browser.data.server.ServerConfig;
import app.design.BackgroundDesign;
import app.design.ColorDesign;
import app.design.FavoriteDesign;
import app.design.LogoDesign;
import app.design.SearchBarDesign;

import h.a.y.m.FilterSettings;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BrowserSettings kept in SharedPreferences. Each getter reads the key its callers' setter writes.
 */
public class PrefsBrowserSettings implements BrowserSettings {

    /**
     * The default menu order, returned by getHiddenMenus while displayedmenus is unset; getInts
     * hands out a clone, so callers cannot change this array.
     */
    private static final int[] DEFAULT_MENUS = {
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
            24, 25, 26, 23, 27, 28, 29, 30, 31, 32, 33, 34, 35
    };

    /** The page flags of a new install: dark pages follow night mode (64) and images are shown (16777216). */
    private static final int DEFAULT_WEB_FLAGS = 64 | 16777216;

    /**
     * Every persisted value except filterSettings goes through this store, partly through its
     * prefs field for floats, clearing and export.
     */
    private final SharedPrefsStore store;
    /**
     * Held only in memory: a new instance starts with null, and clearAll and JSON import leave it
     * as it is.
     */
    private VersionInfo versionInfo;

    /**
     * Backed by the app_environment preferences rather than the browser settings store, so
     * clearAll and toJson do not cover it.
     */
    private final FilterSettings filterSettings;

    public PrefsBrowserSettings(Context context) {
        // All other settings share this one store, named browser_settings.
        store = new SharedPrefsStore(context, "browser_settings");
        filterSettings = new FilterSettings(context.getSharedPreferences("app_environment", Context.MODE_PRIVATE));
    }

    /**
     * These four helper pairs only forward to the store, which keeps each getter and setter to a
     * single line.
     */
    private int getInt(String key, int def) {
        return store.getInt(key, def);
    }

    private void putInt(String key, int value) {
        store.putInt(key, value);
    }

    private boolean getBool(String key, boolean def) {
        return store.getBoolean(key, def);
    }

    private void putBool(String key, boolean value) {
        store.putBoolean(key, value);
    }

    private String getStr(String key, String def) {
        return store.getString(key, def);
    }

    private void putStr(String key, String value) {
        store.putString(key, value);
    }

    /**
     * There are three cases: no value gives a copy of def, an empty string gives an empty array,
     * and otherwise the text is split on commas, so 3,1,2 becomes {3, 1, 2}. A part that is not a
     * whole number makes parseInt throw NumberFormatException.
     */
    private int[] getInts(String key, int[] def) {
        String value = store.getString(key, null);
        if (value == null) {
            return def.clone();
        }
        if (value.isEmpty()) {
            return new int[0];
        }
        String[] parts = value.split(",");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Integer.parseInt(parts[i]);
        }
        return result;
    }

    /**
     * Joins the values with commas and no spaces, the form getInts splits, so {3, 1, 2} is stored
     * as 3,1,2. An empty array is stored as an empty string, which reads back as an empty array
     * rather than as the default.
     */
    private void putInts(String key, int[] values) {
        if (values == null) {
            // null goes back to the default list
            store.putString(key, null);
            return;
        }
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(values[i]);
            }
        }
        store.putString(key, sb.toString());
    }

    @Override
    public ViewFlags getPageFlags() {
        // Reads appui2, the key that setViewFlagsObject writes; with no value,
        // ViewFlags.defaultFlags applies.
        return new ViewFlags(getInt("appui2", ViewFlags.defaultFlags));
    }

    @Override
    public void setViewFlagsObject(ViewFlags aFlags) {
        putInt("appui2", aFlags.getFlags());
    }

    @Override
    public FeatureFlags getExtendedFlags() {
        // webflag is read by getExtendedFlags and written by setExtendedFlags, and a new install
        // gets DEFAULT_WEB_FLAGS.
        return new FeatureFlags(getInt("webflag", DEFAULT_WEB_FLAGS));
    }

    @Override
    public void setExtendedFlags(FeatureFlags aFlags) {
        putInt("webflag", aFlags.getFlags());
    }

    @Override
    public FeatureFlags getFeatureFlags() {
        // appflag also holds the page option behind isFullscreen and setFullscreen.
        return new FeatureFlags(getInt("appflag", 0));
    }

    @Override
    public void saveFeatureFlags(FeatureFlags aFlags) {
        putInt("appflag", aFlags.getFlags());
    }

    @Override
    public BackgroundDesign getViewFlags() {
        // Each getter and setter pair from here down to getFileStore wraps one int key in a design
        // object and stores it back through that object's getter.
        return new BackgroundDesign(getInt("custominfo", BackgroundDesign.DEFAULT));
    }

    @Override
    public void setViewFlags(BackgroundDesign aFlags) {
        putInt("custominfo", aFlags.getBackground());
    }

    @Override
    public VersionInfo getVersionInfo() {
        // Null until setVersionInfo runs on this instance.
        return versionInfo;
    }

    @Override
    public void setVersionInfo(VersionInfo aValue) {
        versionInfo = aValue;
    }

    @Override
    public SearchBarDesign getEngineConfig() {
        return new SearchBarDesign(getInt("searchinfo", SearchBarDesign.DEFAULT));
    }

    @Override
    public void setEngineConfig(SearchBarDesign aConfig) {
        putInt("searchinfo", aConfig.getSearchBar());
    }

    @Override
    public FavoriteDesign getFlagsBase() {
        return new FavoriteDesign(getInt("favinfo", FavoriteDesign.DEFAULT));
    }

    @Override
    public void setFlagsBase(FavoriteDesign aFlags) {
        putInt("favinfo", aFlags.getFavorite());
    }

    @Override
    public ColorDesign getSyncResult() {
        return new ColorDesign(getInt("colorinfo", ColorDesign.DEFAULT));
    }

    @Override
    public void setSyncResult(ColorDesign aValue) {
        putInt("colorinfo", aValue.getColor());
    }

    @Override
    public LogoDesign getFileStore() {
        return new LogoDesign(getInt("logoinfo2", LogoDesign.DEFAULT));
    }

    @Override
    public void setFileStore(LogoDesign aStore) {
        putInt("logoinfo2", aStore.getLogo());
    }

    @Override
    public FilterSettings getFilterSettings() {
        return filterSettings;
    }

    @Override
    public ServerConfig getServerConfig() {
        // A new ServerConfig is looked up from account_server on every call, so a setServerIndex
        // call shows in the next result.
        return ServerConfig.forIndex(getServerIndex());
    }

    @Override
    public String getCustomCss() {
        // In this class only fromJson writes csstheme, and when unset it reads as an empty string.
        return getStr("csstheme", "");
    }

    @Override
    public String getName() {
        // Reads homebgimage, which setDisplayMode writes.
        return getStr("homebgimage", null);
    }

    @Override
    public void setDisplayMode(String aValue) {
        putStr("homebgimage", aValue);
    }

    @Override
    public int getColumnCount() {
        // Reads homebgcolor, which setZoomLevel writes, and gives -1 when unset.
        return getInt("homebgcolor", -1);
    }

    @Override
    public void setZoomLevel(int aLevel) {
        putInt("homebgcolor", aLevel);
    }

    @Override
    public String getLanguage() {
        // uilanguage has no setter here, while setLanguage writes language, which getSearchName
        // reads.
        return getStr("uilanguage", null);
    }

    @Override
    public String getSearchName() {
        return getStr("language", null);
    }

    @Override
    public void setLanguage(String aLanguage) {
        putStr("language", aLanguage);
    }

    @Override
    public int getPort() {
        // switchtab is read here and written by setHeight.
        return getInt("switchtab", 0);
    }

    @Override
    public void setHeight(int aValue) {
        putInt("switchtab", aValue);
    }

    @Override
    public int getBatchSize() {
        return getInt("batchsize", 0);
    }

    @Override
    public void setBatchSize(int aValue) {
        putInt("batchsize", aValue);
    }

    @Override
    public int getHighlightColor() {
        return getInt("highlightcolor", 0);
    }

    @Override
    public void setHighlightColor(int aValue) {
        putInt("highlightcolor", aValue);
    }

    @Override
    public String getHomeUrl() {
        // When unset, the home page is about:blank, so getWindowWidth returns 1 on a new install.
        return getStr("home", "about:blank");
    }

    @Override
    public void setHomeUrl(String aUrl) {
        putStr("home", aUrl);
    }

    @Override
    public int getWindowWidth() {
        // Maps the home URL to a choice index: about:home gives 0, about:blank 1, about:bookmarks
        // 2, and any other URL, such as a saved web address, 3. Matching is exact and
        // case-sensitive.
        String home = getHomeUrl();
        if ("about:home".equals(home)) {
            return 0;
        } else if ("about:blank".equals(home)) {
            return 1;
        } else if ("about:bookmarks".equals(home)) {
            return 2;
        }
        return 3;
    }

    @Override
    public String getStartPage() {
        return getHomeUrl();
    }

    @Override
    public String getTheme() {
        // apptheme and pathname have no setter here, and when unset they read null.
        return getStr("apptheme", null);
    }

    @Override
    public String getPathName() {
        return getStr("pathname", null);
    }

    @Override
    public long getUpdatedAt() {
        // filterupdated and the lastcheck_ and updater_ families are long keys; fromJson restores
        // them with putLong, so an imported small number is not stored as an int.
        return store.getLong("filterupdated", 0L);
    }

    @Override
    public void setUpdatedAt(long time) {
        store.putLong("filterupdated", time);
    }

    @Override
    public long getCreatedAt() {
        return store.getLong("createdat", 0L);
    }

    @Override
    public long getLongByKey(String key) {
        // The key prefix keeps these per-name times apart, so getLongByKey(x) reads lastcheck_x.
        return store.getLong("lastcheck_" + key, 0L);
    }

    @Override
    public void putLongByKey(String aKey, long aData) {
        store.putLong("lastcheck_" + aKey, aData);
    }

    @Override
    public long getStoredLong(String key) {
        // getStoredLong, putLong, storeLong, getCheckInterval and setCheckInterval all use the
        // updater_ prefix, so setCheckInterval(x, 5) and getStoredLong(x) see the same value.
        return store.getLong("updater_" + key, 0L);
    }

    @Override
    public void putLong(String aKey, long aData) {
        store.putLong("updater_" + aKey, aData);
    }

    @Override
    public void storeLong(String aKey, long aData) {
        store.putLong("updater_" + aKey, aData);
    }

    @Override
    public long getCheckInterval(String aKey) {
        return getStoredLong(aKey);
    }

    @Override
    public void setCheckInterval(String aKey, long aValue) {
        putLong(aKey, aValue);
    }

    @Override
    public boolean applyFlag(boolean flag) {
        // Returns its argument unchanged and stores nothing.
        return flag;
    }

    @Override
    public int[] getHiddenMenus() {
        // Reads displayedmenus, which both setFilterList and setHiddenMenus write; when unset it
        // gives a copy of DEFAULT_MENUS.
        return getInts("displayedmenus", DEFAULT_MENUS);
    }

    @Override
    public void setFilterList(int[] aFilterList) {
        putInts("displayedmenus", aFilterList);
    }

    @Override
    public int[] getGestureCodes() {
        // hiddenmenus is shared by setMenuOrder and setGestureCodes, and when unset it reads as an
        // empty array.
        return getInts("hiddenmenus", new int[0]);
    }

    @Override
    public void setMenuOrder(int[] aOrder) {
        putInts("hiddenmenus", aOrder);
    }

    @Override
    public void setGestureCodes(int[] aCodes) {
        putInts("hiddenmenus", aCodes);
    }

    @Override
    public void setHiddenMenus(int[] aMenus) {
        putInts("displayedmenus", aMenus);
    }

    @Override
    public int[] getColorPalette() {
        // colorpalette has no setter here, and when unset it gives an empty array.
        return getInts("colorpalette", new int[0]);
    }

    @Override
    public String getDownloadPath() {
        // With no saved choice, the value is Environment.DIRECTORY_DOWNLOADS, which is a folder
        // name rather than a full path.
        return getStr("downloaddir", Environment.DIRECTORY_DOWNLOADS);
    }

    @Override
    public String getDownloadDir() {
        return getDownloadPath();
    }

    @Override
    public void setDownloadPath(String aPath) {
        putStr("downloaddir", aPath);
    }

    @Override
    public String getDeviceName(Context ctx) {
        String path = getDownloadPath();
        if (path.startsWith("content://")) {
            String segment = Uri.parse(path).getLastPathSegment();
            return segment != null ? segment : path;
        }
        return path;
    }

    @Override
    public String getVideoApp() {
        return getStr("videoplayer", null);
    }

    @Override
    public void setVideoApp(String aValue) {
        putStr("videoplayer", aValue);
    }

    @Override
    public String getEncoding() {
        // Returns the videoplayer value, the same as getVideoApp.
        return getVideoApp();
    }

    @Override
    public int getAccentColor() {
        return getInt("accentcolorvalue", 0);
    }

    @Override
    public void setAccentColor(int aValue) {
        putInt("accentcolorvalue", aValue);
    }

    @Override
    public int getMaxRetries() {
        return getInt("retrycount", 0);
    }

    @Override
    public void setRetryCount(int aRetryCount) {
        putInt("retrycount", aRetryCount);
    }

    @Override
    public boolean isRunning() {
        return getBool("autoscroll", false);
    }

    @Override
    public int getFontSize() {
        return getInt("fontsize", 0);
    }

    @Override
    public boolean isDebug() {
        return getBool("debug", false);
    }

    @Override
    public void setFeatureValue(boolean aValue) {
        putBool("debug", aValue);
    }

    @Override
    public boolean isBookmarkSync() {
        return getBool("bookmarksync", false);
    }

    @Override
    public void setBookmarkSync(boolean aValue) {
        putBool("bookmarksync", aValue);
    }

    @Override
    public int getSavedPosition() {
        // gesturetoolbarleft is written by setTimeout, and gesturetoolbarright further down is
        // written by setTabPosition.
        return getInt("gesturetoolbarleft", 0);
    }

    @Override
    public void setTimeout(int aValue) {
        putInt("gesturetoolbarleft", aValue);
    }

    @Override
    public int getIndex() {
        return getInt("syncmode", 0);
    }

    @Override
    public void setIndex(int aIndex) {
        putInt("syncmode", aIndex);
    }

    @Override
    public String getUserAgent() {
        // customua is written by both setSortKey and setUserAgentString.
        return getStr("customua", null);
    }

    @Override
    public void setSortKey(String aValue) {
        putStr("customua", aValue);
    }

    @Override
    public void setUserAgentString(String aValue) {
        putStr("customua", aValue);
    }

    @Override
    public int getTextSizeLevel() {
        // historysize and suggestioncount have no setter here, and both read 0 when unset.
        return getInt("historysize", 0);
    }

    @Override
    public int getIconSize() {
        return getInt("suggestioncount", 0);
    }

    @Override
    public int getUserAgentId() {
        // uachoice defaults to 1, not 0.
        return getInt("uachoice", 1);
    }

    @Override
    public void setUserAgentId(int aValue) {
        putInt("uachoice", aValue);
    }

    @Override
    public String getProxyHost() {
        // uastring is read here and written by setUserAgent.
        return getStr("uastring", null);
    }

    @Override
    public void setUserAgent(String aUserAgent) {
        putStr("uastring", aUserAgent);
    }

    @Override
    public int getTotal() {
        return getInt("gesturetoolbarright", 0);
    }

    @Override
    public void setTabPosition(int tabPos) {
        putInt("gesturetoolbarright", tabPos);
    }

    @Override
    public int getLastVersion() {
        // version has no setter here and reads 0 when unset.
        return getInt("version", 0);
    }

    @Override
    public float getZoomFactor() {
        // readaloudspeed is a float kept directly in store.prefs with a default of 1.0, and it is
        // written with apply, which saves to disk asynchronously.
        return store.prefs.getFloat("readaloudspeed", 1.0f);
    }

    @Override
    public void setZoomFactorValue(float aFactor) {
        store.prefs.edit().putFloat("readaloudspeed", aFactor).apply();
    }

    @Override
    public int getRefreshRate() {
        return getInt("refreshrate", 0);
    }

    @Override
    public int getProxyPort() {
        // The key settings below each pair a getter and a setter of unrelated names: keyback with
        // setLineSpacing, keyforward with setIconSize, keyhome with setVolume, keytab with
        // setColumnCount, and keymenu with setFontSizeLevel.
        return getInt("keyback", 0);
    }

    @Override
    public void setLineSpacing(int aLineSpacing) {
        putInt("keyback", aLineSpacing);
    }

    @Override
    public int getWindowHeight() {
        return getInt("keyforward", 0);
    }

    @Override
    public void setIconSize(int aSize) {
        putInt("keyforward", aSize);
    }

    @Override
    public int getLoadCount() {
        return getInt("keyhome", 0);
    }

    @Override
    public void setVolume(int aVolume) {
        putInt("keyhome", aVolume);
    }

    @Override
    public int getMenuOrder() {
        return getInt("keytab", 0);
    }

    @Override
    public void setColumnCount(int aColumnCount) {
        putInt("keytab", aColumnCount);
    }

    @Override
    public int getTimeout() {
        return getInt("keymenu", 0);
    }

    @Override
    public void setFontSizeLevel(int aLevel) {
        putInt("keymenu", aLevel);
    }

    @Override
    public int getMargin() {
        // cleardataonexit2 and cleardata2 are plain ints, and this class gives their bits no
        // meaning.
        return getInt("cleardataonexit2", 0);
    }

    @Override
    public void setMargin(int aMargin) {
        putInt("cleardataonexit2", aMargin);
    }

    @Override
    public int getClearDataFlags() {
        return getInt("cleardata2", 0);
    }

    @Override
    public void setClearDataFlags(int aFlags) {
        putInt("cleardata2", aFlags);
    }

    @Override
    public int getMaxHistory() {
        return getInt("maxhistory", 0);
    }

    @Override
    public void setHistoryLimit(int aMaxHistory) {
        putInt("maxhistory", aMaxHistory);
    }

    @Override
    public int getSearchEngineId() {
        // setSearchEngineId and setSearchEngineIndex both write search2.
        return getInt("search2", 0);
    }

    @Override
    public void setSearchEngineId(int aEngineId) {
        putInt("search2", aEngineId);
    }

    @Override
    public void setSearchEngineIndex(int aIndex) {
        putInt("search2", aIndex);
    }

    @Override
    public String getSearchUrl() {
        // searchurl is written by setServerUrl.
        return getStr("searchurl", null);
    }

    @Override
    public void setServerUrl(String aValue) {
        putStr("searchurl", aValue);
    }

    @Override
    public String getCharset() {
        // charset, and further down color, fontfamily, count, exportpath, searchengine and
        // searchsuggestion, have no setter in this class; within it, only fromJson or clearAll
        // changes them.
        return getStr("charset", null);
    }

    @Override
    public int getFormatMode() {
        // screenOrientation defaults to 1 when unset.
        return getInt("screenOrientation", 1);
    }

    @Override
    public void setFormatMode(int aValue) {
        putInt("screenOrientation", aValue);
    }

    @Override
    public int getNightFilterAlpha() {
        return getInt("nightfilter", 0);
    }

    @Override
    public void setNightFilterAlpha(int aAlpha) {
        putInt("nightfilter", aAlpha);
    }

    @Override
    public int getColor() {
        return getInt("color", 0);
    }

    @Override
    public String getFontFamily() {
        return getStr("fontfamily", null);
    }

    @Override
    public int getBackgroundColor() {
        return getInt("backgroundcolor", 0);
    }

    @Override
    public void setBackgroundColor(int aValue) {
        putInt("backgroundcolor", aValue);
    }

    @Override
    public int getCount() {
        return getInt("count", 0);
    }

    @Override
    public String getExportPath() {
        return getStr("exportpath", null);
    }

    @Override
    public int getSortOrder() {
        // textzoom defaults to 100 and is written by setTabCount.
        return getInt("textzoom", 100);
    }

    @Override
    public void setTabCount(int aValue) {
        putInt("textzoom", aValue);
    }

    @Override
    public String getSearchEngine() {
        return getStr("searchengine", null);
    }

    @Override
    public String getSearchSuggest() {
        return getStr("searchsuggestion", null);
    }

    @Override
    public int getZoomLevel() {
        // textsize is read here and written by setTextSizeLevel; below, filtercount pairs
        // getBrightness with setBrightness, and accentcolor pairs getThemeMode with setThemeMode.
        return getInt("textsize", 0);
    }

    @Override
    public void setTextSizeLevel(int aLevel) {
        putInt("textsize", aLevel);
    }

    @Override
    public int getBrightness() {
        return getInt("filtercount", 0);
    }

    @Override
    public void setBrightness(int aBrightness) {
        putInt("filtercount", aBrightness);
    }

    @Override
    public int getThemeMode() {
        return getInt("accentcolor", 0);
    }

    @Override
    public void setThemeMode(int aValue) {
        putInt("accentcolor", aValue);
    }

    @Override
    public int getAdvancedFlags() {
        return getInt("advancedflags", 0);
    }

    @Override
    public void setAdvancedFlags(int aFlags) {
        putInt("advancedflags", aFlags);
    }

    @Override
    public int getOpacity() {
        return getInt("opacity", 0);
    }

    @Override
    public void setOpacity(int aValue) {
        putInt("opacity", aValue);
    }

    @Override
    public int getFlagMask() {
        return getInt("flagmask", 0);
    }

    @Override
    public int getFlagCount() {
        // Same value as getFlagMask.
        return getFlagMask();
    }

    @Override
    public void setFlagMask(int aMask) {
        putInt("flagmask", aMask);
    }

    @Override
    public String getPasswordHash() {
        // setPassword saves only what PasswordHasher.hash returns for its argument, and this
        // method returns that stored result.
        return getStr("account_password", null);
    }

    @Override
    public void setPassword(String aPassword) {
        putStr("account_password", app.browser.ui.util.PasswordHasher.hash(aPassword));
    }

    @Override
    public int getServerIndex() {
        // The account_ keys are left out of toJson unless includeAll is true.
        return getInt("account_server", 0);
    }

    @Override
    public void setServerIndex(int aIndex) {
        putInt("account_server", aIndex);
    }

    @Override
    public String getUserName() {
        return getStr("account_name", null);
    }

    @Override
    public void setUserName(String aUserName) {
        putStr("account_name", aUserName);
    }

    @Override
    public boolean isLoggedIn() {
        return getBool("account_loggedin", false);
    }

    @Override
    public void setLoggedIn(boolean aLoggedIn) {
        putBool("account_loggedin", aLoggedIn);
    }

    @Override
    public boolean isGlobalOptionEnabled() {
        return getBool("globaloption", false);
    }

    @Override
    public void setGlobalOptionEnabled(boolean aEnabled) {
        putBool("globaloption", aEnabled);
    }

    @Override
    public void reset() {
        // Both reset methods do the same as clearAll.
        clearAll();
    }

    @Override
    public void resetDefaults() {
        clearAll();
    }

    @Override
    public void clearAll() {
        // Removes every key of this store with apply, so later getters return their defaults;
        // filterSettings and versionInfo are not touched.
        store.prefs.edit().clear().apply();
    }

    @Override
    public void clearHistory() {
        // Removes only restoreclosedtabs, and all other keys stay.
        store.prefs.edit().remove("restoreclosedtabs").apply();
    }

    @Override
    public boolean isPrivateMode() {
        // adblockprivate is written by setAutoSync.
        return getBool("adblockprivate", false);
    }

    @Override
    public void setAutoSync(boolean aValue) {
        putBool("adblockprivate", aValue);
    }

    @Override
    public boolean isHistoryEnabled() {
        // historyenabled, enabled, autoloadimages, cookies and javascript default to true, and
        // every other boolean key here defaults to false.
        return getBool("historyenabled", true);
    }

    @Override
    public boolean isCompressed() {
        return getBool("compressed", false);
    }

    @Override
    public void setCompressed(boolean aValue) {
        putBool("compressed", aValue);
    }

    @Override
    public boolean isSecureScreen() {
        return getBool("privacyswitch", false);
    }

    @Override
    public void setSecureScreen(boolean aValue) {
        putBool("privacyswitch", aValue);
    }

    @Override
    public boolean isFullscreen() {
        // Reads the page option bit of appflag, so it changes with saveFeatureFlags as well as
        // with setFullscreen.
        return getFeatureFlags().isPageOptionEnabled();
    }

    @Override
    public boolean isEnabled() {
        return getBool("enabled", true);
    }

    @Override
    public void setEnabledAll(boolean aEnabled) {
        putBool("enabled", aEnabled);
    }

    @Override
    public boolean isAutoLoadImages() {
        return getBool("autoloadimages", true);
    }

    @Override
    public boolean isCookiesEnabled() {
        return getBool("cookies", true);
    }

    @Override
    public boolean isNewTabOnStart() {
        return getBool("newtabonstart", false);
    }

    @Override
    public void setNewTabOnStart(boolean aValue) {
        putBool("newtabonstart", aValue);
    }

    @Override
    public boolean isJavascriptEnabled() {
        return getBool("javascript", true);
    }

    @Override
    public boolean fromJson(JSONObject json) {
        // Null gives false and writes nothing; keys already in the store but absent from json are
        // kept, so an import merges rather than replaces.
        if (json == null) {
            return false;
        }
        try {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.get(key);
                // JSON keeps no number type: whole-number floats and small longs come back as ints, so
                // the keys stored as long or float are put back in their own type.
                if (value instanceof Number
                        && (key.equals("filterupdated") || key.startsWith("lastcheck_") || key.startsWith("updater_"))) {
                    // Branch order matters: the named long and float keys are tested before
                    // Integer, so filterupdated: 5, which parses as an Integer, is saved with
                    // putLong.
                    store.putLong(key, ((Number) value).longValue());
                } else if (value instanceof Number && key.equals("readaloudspeed")) {
                    store.prefs.edit().putFloat(key, ((Number) value).floatValue()).apply();
                } else if (value instanceof Boolean) {
                    putBool(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    // Any remaining Integer goes through putInt, and after that a Long goes
                    // through putLong.
                    putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    store.putLong(key, (Long) value);
                } else if (value instanceof Number) {
                    // Other numbers, such as the Double 1.5, are saved as a float, which can drop
                    // precision.
                    store.prefs.edit().putFloat(key, ((Number) value).floatValue()).apply();
                } else {
                    // Everything else, strings included, is saved as text through String.valueOf,
                    // so JSONObject.NULL becomes the text null.
                    putStr(key, String.valueOf(value));
                }
            }
            return true;
        } catch (JSONException e) {
            // Each key is written as soon as it is read, so a JSONException part way through
            // leaves the earlier keys saved even though false is returned.
            return false;
        }
    }

    @Override
    public JSONObject toJson(boolean includeAll) throws JSONException {
        JSONObject json = new JSONObject();
        // getAll gives every stored value in its own type, so ints, longs, floats, booleans and
        // strings keep their JSON type, while the comma-joined int lists go out as strings.
        for (Map.Entry<String, ?> entry : store.prefs.getAll().entrySet()) {
            if (includeAll || !entry.getKey().startsWith("account_")) {
                json.put(entry.getKey(), entry.getValue());
            }
        }
        return json;
    }

    @Override
    public String getStringByKey(String aKey) {
        // Reads any key as a string, giving null when unset.
        return getStr(aKey, null);
    }

    @Override
    public void setPairFlags(boolean aFlagAlpha, boolean aFlagBeta) {
        // The keys from pairflagalpha through nightmode below are only written; no getter here
        // reads them, though toJson exports them.
        putBool("pairflagalpha", aFlagAlpha);
        putBool("pairflagbeta", aFlagBeta);
    }

    @Override
    public void setAnimations(boolean aEnabled) {
        putBool("animations", aEnabled);
    }

    @Override
    public void setProfileName(String aProfileName) {
        putStr("profilename", aProfileName);
    }

    @Override
    public void setSyncMode(int aValue) {
        putInt("syncmodevalue", aValue);
    }

    @Override
    public void setPort(int aValue) {
        putInt("port", aValue);
    }

    @Override
    public void setDelay(int aValue) {
        putInt("delay", aValue);
    }

    @Override
    public void setAccountName(String aValue) {
        // Writes logovalue, the same key as setLogoValue, which getLogoValue reads.
        putStr("logovalue", aValue);
    }

    @Override
    public void setMaxTabs(int aValue) {
        putInt("maxtabs", aValue);
    }

    @Override
    public void setSearchName(String aValue) {
        putStr("searchname", aValue);
    }

    @Override
    public void setCacheSize(int aCacheSize) {
        putInt("cachesize", aCacheSize);
    }

    @Override
    public void setWindowHeight(int aValue) {
        putInt("windowheight", aValue);
    }

    @Override
    public void setWindowWidth(int aValue) {
        putInt("windowwidth", aValue);
    }

    @Override
    public void setShowToolbar(boolean aValue) {
        putBool("showtoolbar", aValue);
    }

    @Override
    public void setLayoutMode(int layoutMode) {
        putInt("layoutmode", layoutMode);
    }

    @Override
    public void setFavoriteName(String aValue) {
        putStr("favoritename", aValue);
    }

    @Override
    public void setExportFormat(String aValue) {
        putStr("exportformat", aValue);
    }

    @Override
    public void setNightMode(boolean aValue) {
        putBool("nightmode", aValue);
    }

    @Override
    public int getLogoType() {
        // The value is stored under logochioce exactly, and a different spelling would not find
        // values saved earlier.
        return getInt("logochioce", 0);
    }

    @Override
    public void setLogoType(int aType) {
        putInt("logochioce", aType);
    }

    @Override
    public String getLogoValue() {
        return getStr("logovalue", null);
    }

    @Override
    public void setLogoValue(String aValue) {
        putStr("logovalue", aValue);
    }

    @Override
    public String getText() {
        // hometext reads as an empty string when unset, not as null.
        return getStr("hometext", "");
    }

    @Override
    public void setText(String aText) {
        putStr("hometext", aText);
    }

    @Override
    public int getBookmarkSort() {
        // getBookmarkSortMode reads the same bookmarksorder value.
        return getInt("bookmarksorder", 0);
    }

    @Override
    public int getBookmarkSortMode() {
        return getBookmarkSort();
    }

    @Override
    public void setBookmarkSort(int mode) {
        putInt("bookmarksorder", mode);
    }

    @Override
    public void setFullscreen(boolean on) {
        // Reads, changes one option and writes back, so the other bits of appflag keep their
        // stored values.
        FeatureFlags flags = getFeatureFlags();
        flags.setPageOptionEnabled(on);
        saveFeatureFlags(flags);
    }

    @Override
    public void setRunning(boolean on) {
        // autoscroll is the key that isRunning reads.
        putBool("autoscroll", on);
    }
}
