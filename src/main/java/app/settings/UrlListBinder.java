package app.settings;

import app.browser.data.store.url.UrlStore;

/**
 * Lets outside code give a UrlListFragment its url store.
 */
public final class UrlListBinder {

    /**
     * Writes the store straight into the fragment's public field.
     */
    public static void bindUrlStore(UrlListFragment fragment, UrlStore urlStore) {
        fragment.urlStore = urlStore;
    }

}
