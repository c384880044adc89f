/*
 * Declares the browser's settings as one interface of getters and setters for numbers, strings,
 * int arrays and settings objects. Several groups travel as whole objects rather than single
 * values: the ViewFlags and FeatureFlags bit sets, the app.design types, VersionInfo, ServerConfig
 * and FilterSettings. toJson and fromJson convert to and from a JSONObject, and getDeviceName is
 * the only method that asks for a Context. Only isBlockingEnabled has a body; every other method
 * is left to implementations.
 */
package app.settings2;

import android.content.Context;

import app.design.BackgroundDesign;
import app.design.ColorDesign;
import app.design.FavoriteDesign;
import app.design.LogoDesign;
import app.design.SearchBarDesign;

import app.browser.data.server.ServerConfig;

import h.a.y.m.FilterSettings;

import org.json.JSONException;
import org.json.JSONObject;

public interface BrowserSettings {

    /**
     * The ViewFlags bit set comes from getPageFlags and goes in through setViewFlagsObject.
     * getViewFlags and setViewFlags carry a BackgroundDesign instead, so match these by type
     * rather than by name.
     */
    ViewFlags getPageFlags();

    /**
     * Returns FeatureFlags, the type also returned by getFeatureFlags and taken by
     * setExtendedFlags and saveFeatureFlags; isBlockingEnabled reads through this getter.
     */
    FeatureFlags getExtendedFlags();

    BackgroundDesign getViewFlags();

    /**
     * VersionInfo.fromPackageInfo returns null for a null PackageInfo, so a VersionInfo built that
     * way may be null.
     */
    VersionInfo getVersionInfo();

    String getCustomCss();

    String getName();

    String getLanguage();

    int getPort();

    int getBatchSize();

    int getHighlightColor();

    String getPathName();

    long getUpdatedAt();

    /** Time (ms) of the last filter-list update, shown by getUpdatedAt(). */
    void setUpdatedAt(long time);

    long getCreatedAt();

    /**
     * Keyed longs come in several name pairs: getLongByKey with putLongByKey, getStoredLong with
     * storeLong, getCheckInterval with setCheckInterval, plus putLong; the interface does not tie
     * them to one store.
     */
    long getLongByKey(String key);

    boolean applyFlag(boolean flag);

    /**
     * Gesture codes are an int array here and in setGestureCodes, as hidden menus are in
     * getHiddenMenus and setHiddenMenus.
     */
    int[] getGestureCodes();

    /**
     * getEngineConfig, getFlagsBase, getSyncResult and getFileStore return design objects
     * (SearchBarDesign, FavoriteDesign, ColorDesign, LogoDesign), each with a setter that takes
     * the same type.
     */
    SearchBarDesign getEngineConfig();

    FavoriteDesign getFlagsBase();

    String getDownloadDir();

    String getTheme();

    ColorDesign getSyncResult();

    String getVideoApp();

    int getAccentColor();

    int getMaxRetries();

    boolean isRunning();

    int getFontSize();

    int[] getColorPalette();

    boolean isDebug();

    String getEncoding();

    boolean isBookmarkSync();

    LogoDesign getFileStore();

    int getSavedPosition();

    int getIndex();

    String getUserAgent();

    int getTextSizeLevel();

    int getUserAgentId();

    String getProxyHost();

    int getTotal();

    int getColumnCount();

    int getLastVersion();

    /**
     * Returns a FilterSettings object, while setFilterList takes an int array.
     */
    FilterSettings getFilterSettings();

    /**
     * A float, matching setZoomFactorValue; getZoomLevel and setZoomLevel use an int.
     */
    float getZoomFactor();

    int getRefreshRate();

    int getWindowWidth();

    int getIconSize();

    int[] getHiddenMenus();

    String getHomeUrl();

    int getProxyPort();

    String getSearchName();

    int getMargin();

    int getMaxHistory();

    String getCharset();

    String getSearchUrl();

    int getFormatMode();

    int getNightFilterAlpha();

    int getWindowHeight();

    int getTimeout();

    long getStoredLong(String key);

    int getColor();

    String getFontFamily();

    /**
     * Two setters take a search engine int, setSearchEngineId and setSearchEngineIndex; this
     * getter is the only one whose name matches either.
     */
    int getSearchEngineId();

    int getBackgroundColor();

    /**
     * A single int, while setMenuOrder takes an int array.
     */
    int getMenuOrder();

    int getCount();

    String getExportPath();

    int getSortOrder();

    String getSearchEngine();

    String getSearchSuggest();

    String getStartPage();

    int getZoomLevel();

    int getBrightness();

    int getThemeMode();

    int getOpacity();

    void reset();

    void resetDefaults();

    void clearAll();

    boolean isPrivateMode();

    boolean isHistoryEnabled();

    boolean isCompressed();

    boolean isSecureScreen();

    boolean isFullscreen();

    boolean isEnabled();

    boolean isAutoLoadImages();

    boolean isCookiesEnabled();

    boolean isNewTabOnStart();

    boolean isJavascriptEnabled();

    /**
     * Returns its outcome as a boolean, while toJson declares JSONException, which callers must
     * catch or declare.
     */
    boolean fromJson(JSONObject json);

    JSONObject toJson(boolean includeAll) throws JSONException;

    /**
     * Needs a Context from the caller, unlike the other getters.
     */
    String getDeviceName(Context ctx);

    String getStringByKey(String aKey);

    void putLong(String aKey, long aData);

    void storeLong(String aKey, long aData);

    void setPairFlags(boolean aFlagAlpha, boolean aFlagBeta);

    void setEnabledAll(boolean aEnabled);

    void setMargin(int aMargin);

    void setLineSpacing(int aLineSpacing);

    void setUserAgent(String aUserAgent);

    void setNightFilterAlpha(int aAlpha);

    void setAnimations(boolean aEnabled);

    void setAdvancedFlags(int aFlags);

    void setRetryCount(int aRetryCount);

    void setSearchEngineId(int aEngineId);

    void setProfileName(String aProfileName);

    void setZoomFactorValue(float aFactor);

    void setZoomLevel(int aLevel);

    void setExtendedFlags(FeatureFlags aFlags);

    void setFlagsBase(FavoriteDesign aFlags);

    void setSearchEngineIndex(int aIndex);

    void setTextSizeLevel(int aLevel);

    void setLanguage(String aLanguage);

    void setColumnCount(int aColumnCount);

    void setIconSize(int aSize);

    void setUserAgentId(int aValue);

    void setTabCount(int aValue);

    void setSortKey(String aValue);

    void setDisplayMode(String aValue);

    void setServerUrl(String aValue);

    void setSyncMode(int aValue);

    void setPort(int aValue);

    void setBatchSize(int aValue);

    void setDelay(int aValue);

    void setAccountName(String aValue);

    void setAutoSync(boolean aValue);

    void setNewTabOnStart(boolean aValue);

    void setViewFlags(BackgroundDesign aFlags);

    void setFilterList(int[] aFilterList);

    void setVolume(int aVolume);

    void setMaxTabs(int aValue);

    void setSearchName(String aValue);

    void setHistoryLimit(int aMaxHistory);

    void setCacheSize(int aCacheSize);

    void setHomeUrl(String aUrl);

    void setGestureCodes(int[] aCodes);

    void setHiddenMenus(int[] aMenus);

    void setFontSizeLevel(int aLevel);

    void setWindowHeight(int aValue);

    void setWindowWidth(int aValue);

    void setOpacity(int aValue);

    void setShowToolbar(boolean aValue);

    void setLayoutMode(int layoutMode);

    void setHeight(int aValue);

    void setHighlightColor(int aValue);

    void setTabPosition(int tabPos);

    void setBrightness(int aBrightness);

    void setAccentColor(int aValue);

    void setBackgroundColor(int aValue);

    void setFormatMode(int aValue);

    void setEngineConfig(SearchBarDesign aConfig);

    void setViewFlagsObject(ViewFlags aFlags);

    void setSyncResult(ColorDesign aValue);

    void setFavoriteName(String aValue);

    void setExportFormat(String aValue);

    void setFileStore(LogoDesign aStore);

    void setVersionInfo(VersionInfo aValue);

    void setDownloadPath(String aPath);

    void setNightMode(boolean aValue);

    void setCompressed(boolean aValue);

    void setSecureScreen(boolean aValue);

    void setUserAgentString(String aValue);

    void setVideoApp(String aValue);

    FeatureFlags getFeatureFlags();

    void saveFeatureFlags(FeatureFlags aFlags);

    int getAdvancedFlags();

    long getCheckInterval(String aKey);

    void setCheckInterval(String aKey, long aValue);

    String getDownloadPath();

    int getFlagCount();

    int getFlagMask();

    void setFlagMask(int aMask);

    int getLoadCount();

    /**
     * Clear-data options travel as one int that is set and read whole; getFlagMask and setFlagMask
     * follow the same pattern.
     */
    int getClearDataFlags();

    void setClearDataFlags(int aFlags);

    /**
     * No setter shares this getter's name; setPassword takes the password string.
     */
    String getPasswordHash();

    void setPassword(String aPassword);

    /**
     * No setter takes a ServerConfig; getServerIndex and setServerIndex carry a separate int.
     */
    ServerConfig getServerConfig();

    int getServerIndex();

    void setServerIndex(int aIndex);

    String getUserName();

    void setUserName(String aUserName);

    boolean isGlobalOptionEnabled();

    void setGlobalOptionEnabled(boolean aEnabled);

    boolean isLoggedIn();

    void setLoggedIn(boolean aLoggedIn);

    void putLongByKey(String aKey, long aData);

    void setBookmarkSync(boolean aValue);

    void setFeatureValue(boolean aValue);

    void setIndex(int aIndex);

    void setMenuOrder(int[] aOrder);

    void setThemeMode(int aValue);

    void setTimeout(int aValue);

    void clearHistory();

    /**
     * Home logo kind: 0 default, 1 image, 2 text, 3 HTML, 4 none. The value is written by setLogoValue (and cleared by
     * setAccountName).
     */
    int getLogoType();

    void setLogoType(int aType);

    String getLogoValue();

    void setLogoValue(String aValue);

    /**
     * Free text shown on the home page, edited in the design options panel.
     */
    String getText();

    void setText(String aText);

    /** Bookmark list order ("bookmarksorder"): 0 = manual order, 1 = manual order reversed, 2 = by title. */
    int getBookmarkSort();

    /** The same value as getBookmarkSort. */
    int getBookmarkSortMode();

    void setBookmarkSort(int mode);

    /** Written by the main screen's full screen action; read with isFullscreen. The Options page's "full-screen pages"
     * switch (getFeatureFlags().isPageOptionEnabled) is the same value. */
    void setFullscreen(boolean on);

    /** Written by the menu's auto scroll item; read with isRunning. */
    void setRunning(boolean on);

    /** Whether ad blocking is on (the flag the menu sheet's ad block item shows). */
    default boolean isBlockingEnabled() {
        // Tests bit 524288, which FeatureFlags also reads as isFeatureXi and isLayoutOptionEnabled
        // and writes through setAdBlockEnabled, setLayoutOptionEnabled and setFeatureXi.
        return getExtendedFlags().isAdBlockEnabled();
    }
}
