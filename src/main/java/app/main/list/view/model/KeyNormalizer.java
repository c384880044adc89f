package app.main.list.view.model;

import app.browser.settings.sites.model.KeyUtils;

/** The stored form of a site (see KeyUtils.normalize). */
public class KeyNormalizer extends KeyUtils {
}
