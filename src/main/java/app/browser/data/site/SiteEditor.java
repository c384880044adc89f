/*
 * Mutable subclass of SiteRecord that makes every write to the protected fields, normalizing
 * values as it goes. Allow/deny setters store ALLOW or DENY, clear methods store UNSET, and mode
 * setters clamp into 0..3. Reading stays on SiteRecord, so a record copied into an editor can be
 * changed without changing the record it came from.
 */
package app.browser.data.site;

/**
 * A working copy of one site's rules. Changes stay in the copy until it is written back with
 * SiteStore.put.
 */
public class SiteEditor extends SiteRecord {

    public SiteEditor() {
    }

    public SiteEditor(SiteRecord from) {
        super(from);
    }

    static int tri(boolean allow) {
        return allow ? ALLOW : DENY;
    }

    static int mode(int m) {
        // Out-of-range modes fall back to 0, which follows the global setting. For example 3 stays
        // 3, while 4 or -1 become 0.
        return m < 0 || m > 3 ? 0 : m;
    }

    public void setEnabled(boolean on) { enabled = on; }

    /**
     * No check is made here; isEmpty counts both null and "" as having no site string.
     */
    public void setSearchUrl(String url) { searchUrl = url; }
    public void setSearchEngineId(int id) { searchEngineId = id; }

    public void clearMicrophone() { microphone = UNSET; }
    public void setMicrophoneAllowed(boolean allow) { microphone = tri(allow); }
    public void clearLocation() { location = UNSET; }
    public void setLocationEnabled(boolean allow) { location = tri(allow); }
    public void clearCamera() { camera = UNSET; }
    public void setCameraAllowed(boolean allow) { camera = tri(allow); }
    public void clearSensor() { sensor = UNSET; }
    public void setSensorAllowed(boolean allow) { sensor = tri(allow); }
    public void clearImages() { images = UNSET; }
    public void setImagesEnabled(boolean allow) { images = tri(allow); }
    public void clearAutoplay() { autoplay = UNSET; }
    public void setAutoplayAllowed(boolean allow) { autoplay = tri(allow); }

    public void setCookieMode(int m) { cookieMode = mode(m); }
    public void setThirdPartyCookieMode(int m) { thirdPartyCookieMode = mode(m); }
    public void setAdsMode(int m) { adsMode = mode(m); }
    public void setPopupMode(int m) { popupMode = mode(m); }

    /** Clears every per-site value; the site switch stays as it is. */
    public void reset() {
        searchUrl = null;
        searchEngineId = ENGINE_DEFAULT;
        // After this isEmpty is true, while enabled keeps whatever value it had.
        microphone = location = camera = sensor = images = autoplay = UNSET;
        cookieMode = thirdPartyCookieMode = adsMode = popupMode = 0;
    }
}
