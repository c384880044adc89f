/*
 * Adds alias methods over SiteEditor so each site list page can use its own names. Every alias
 * forwards to one SiteEditor method and holds no state of its own. The three switch aliases all
 * drive the same enabled flag, so turning a site off from any list turns it off for all lists.
 */
package app.browser.data.site;

/**
 * A working copy of one site's rules as the list pages name its members. Each list page turns the
 * site's rules on when it adds the site and changes only its own value.
 */
public class SiteEntry extends SiteEditor {

    public SiteEntry() {
    }

    public SiteEntry(SiteRecord from) {
        super(from);
    }

    /** Images and third-party cookie lists. */
    public void setUpdated(boolean on) { setEnabled(on); }

    /** Location and popup lists. */
    public void setCustomized(boolean on) { setEnabled(on); }

    /** Autoplay and cookie lists. */
    public void setOverridden(boolean on) { setEnabled(on); }

    /** Third-party cookie list (kj). */
    public void setStoredMode(int m) { setThirdPartyCookieMode(m); }

    /** Popup list (d7). */
    public void setPolicy(int m) { setPopupMode(m); }

    /** Location list (ig). */
    public void clearOverride() { clearLocation(); }

    /** Autoplay list (m_). */
    public void clearAllowed() { clearAutoplay(); }

    /** Cookie list (ld). */
    public void setLevel(int m) { setCookieMode(m); }
    /**
     * Same as setLevel: it sets the cookie mode to m after the usual 0..3 clamping rather than
     * clearing it.
     */
    public void resetLevel(int m) { setCookieMode(m); }

    /** Ads list (cl). */
    public void setState(int m) { setAdsMode(m); }
}
