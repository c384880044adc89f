package app.main.settings.site.model;

import app.browser.settings.sites.model.KeyUtils;

/** The stored form of a site (see KeyUtils.normalize). */
public class SiteKeys extends KeyUtils {
}
