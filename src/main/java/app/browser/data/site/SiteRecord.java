/*
 * Read-only view of one host's rules, held in protected fields that only subclasses write.
 * Allow/deny values are resolved through pick against a default supplied by the caller, so the
 * global setting is never stored here; mode values are returned raw. Several methods are extra
 * names for the same field so each list page can read with its own vocabulary. equals and hashCode
 * cover every field, including the site switch that isEmpty ignores.
 */
package app.browser.data.site;

/**
 * The rules stored for one site (host): a read view. One record holds every per-site value, so the
 * site detail page and each list page (images, location, camera, cookies, ...) read the same data.
 *
 * Allow/deny values are kept as UNSET (follow the global setting), ALLOW or DENY; the mode values
 * (cookies, third-party cookies, ads, popups) as 0 (follow the global setting) to 3. The user agent
 * is an engine id: -1000 follows the global choice, -999 uses the site's own string (searchUrl).
 * "enabled" is the site switch (rules on for this site); it is not part of isEmpty().
 */
public class SiteRecord {
    /**
     * UNSET is 0, so the int fields of a new record and the table's column defaults both mean
     * "follow the global setting".
     */
    public static final int UNSET = 0;
    public static final int ALLOW = 1;
    public static final int DENY = 2;
    public static final int ENGINE_DEFAULT = -1000;
    public static final int ENGINE_CUSTOM = -999;

    /**
     * A new record starts with the switch on and no rules of its own.
     */
    protected boolean enabled = true;
    protected String searchUrl;
    /**
     * Starts at ENGINE_DEFAULT rather than 0 so an untouched record counts as empty.
     */
    protected int searchEngineId = ENGINE_DEFAULT;
    protected int microphone;
    protected int location;
    protected int camera;
    protected int sensor;
    protected int images;
    protected int autoplay;
    protected int cookieMode;
    protected int thirdPartyCookieMode;
    protected int adsMode;
    protected int popupMode;

    public SiteRecord() {
    }

    /** Copies every value of another record. */
    public SiteRecord(SiteRecord other) {
        copyFrom(other);
    }

    /**
     * Final, so the copy constructor never runs a subclass override before that subclass is built.
     * Any new field must be added here and in equals, hashCode and isEmpty, or copies and
     * comparisons will drop it.
     */
    protected final void copyFrom(SiteRecord o) {
        enabled = o.enabled;
        searchUrl = o.searchUrl;
        searchEngineId = o.searchEngineId;
        microphone = o.microphone;
        location = o.location;
        camera = o.camera;
        sensor = o.sensor;
        images = o.images;
        autoplay = o.autoplay;
        cookieMode = o.cookieMode;
        thirdPartyCookieMode = o.thirdPartyCookieMode;
        adsMode = o.adsMode;
        popupMode = o.popupMode;
    }

    static boolean pick(int value, boolean def) {
        // UNSET yields def; otherwise only ALLOW is true. So pick(DENY, true) is false and
        // pick(UNSET, true) is true.
        return value == UNSET ? def : value == ALLOW;
    }

    public boolean isEnabled() { return enabled; }

    /** Name used by the images and third-party cookie lists. */
    public boolean isValid() { return enabled; }

    /** Name used by the location, popup, autoplay and cookie lists. */
    public boolean isActive() { return enabled; }

    /** The record has rules of its own and they are on (menu "site settings" item check mark). */
    public boolean isCustomized() { return enabled && !isEmpty(); }

    /**
     * A null url gives def, while "" is returned as it is.
     */
    public String getSearchUrl(String def) { return searchUrl == null ? def : searchUrl; }
    public int getSearchEngineId() { return searchEngineId; }

    public boolean hasMicrophoneSetting() { return microphone != UNSET; }
    /**
     * def is used only while no microphone value is stored; each of the is...Allowed and
     * is...Enabled methods below works the same way.
     */
    public boolean isMicrophoneAllowed(boolean def) { return pick(microphone, def); }
    public boolean hasLocationSetting() { return location != UNSET; }
    public boolean isLocationEnabled(boolean def) { return pick(location, def); }
    public boolean hasCameraSetting() { return camera != UNSET; }
    public boolean isCameraAllowed(boolean def) { return pick(camera, def); }
    public boolean hasSensorSetting() { return sensor != UNSET; }
    public boolean isSensorAllowed(boolean def) { return pick(sensor, def); }
    public boolean hasImagesSetting() { return images != UNSET; }
    public boolean isImagesEnabled(boolean def) { return pick(images, def); }
    public boolean hasAutoplaySetting() { return autoplay != UNSET; }
    public boolean isAutoplayAllowed(boolean def) { return pick(autoplay, def); }

    /**
     * Modes come back raw, in 0..3 because SiteEditor clamps them; 0 means the global setting
     * applies.
     */
    public int getCookieMode() { return cookieMode; }
    public int getThirdPartyCookieMode() { return thirdPartyCookieMode; }
    public int getAdsMode() { return adsMode; }
    public int getPopupMode() { return popupMode; }

    /** Location list (ig) names. */
    public boolean hasPolicy() { return hasLocationSetting(); }
    public boolean isAllowed(boolean def) { return isLocationEnabled(def); }

    /** Popup list (d7) name. */
    public int getPolicy() { return popupMode; }

    /** Cookie list (ld) name. */
    public int getLevel() { return cookieMode; }

    /** True when no per-site value is set (the site switch does not count). */
    public boolean isEmpty() {
        // searchUrl null and "" are treated alike, so a record holding only an empty site string
        // still counts as empty. enabled is not read.
        return searchEngineId == ENGINE_DEFAULT && (searchUrl == null || searchUrl.isEmpty())
                && microphone == UNSET && location == UNSET && camera == UNSET && sensor == UNSET
                && images == UNSET && autoplay == UNSET && cookieMode == 0 && thirdPartyCookieMode == 0
                && adsMode == 0 && popupMode == 0;
    }

    /** Lists that leave a site only when it has no value left use this name. */
    public boolean isDefault() { return isEmpty(); }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof SiteRecord)) return false;
        SiteRecord o = (SiteRecord) obj;
        // Unlike isEmpty, the site switch is compared, so two records that differ only in enabled
        // are not equal.
        return enabled == o.enabled && searchEngineId == o.searchEngineId
                && (searchUrl == null ? o.searchUrl == null : searchUrl.equals(o.searchUrl))
                && microphone == o.microphone && location == o.location && camera == o.camera
                && sensor == o.sensor && images == o.images && autoplay == o.autoplay
                && cookieMode == o.cookieMode && thirdPartyCookieMode == o.thirdPartyCookieMode
                && adsMode == o.adsMode && popupMode == o.popupMode;
    }

    @Override
    public int hashCode() {
        int h = enabled ? 1 : 0;
        h = 31 * h + searchEngineId;
        h = 31 * h + (searchUrl == null ? 0 : searchUrl.hashCode());
        // The ten int values are folded in the same order as equals compares them.
        int[] v = {microphone, location, camera, sensor, images, autoplay, cookieMode,
                thirdPartyCookieMode, adsMode, popupMode};
        for (int x : v) h = 31 * h + x;
        return h;
    }
}
