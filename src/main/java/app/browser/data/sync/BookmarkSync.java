/*
 * Turns the bookmark store into the string map the account screen sends, and turns a received
 * bookmark document back into store entries. Both directions go through BookmarkIO, with UTF-8 as
 * the byte encoding between the HTML text and the streams. Neither method throws: errors are
 * logged, and the caller gets a smaller map or false.
 */
package app.browser.data.sync;

import android.content.Context;

import androidx.core.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.browser.data.bookmark.Bookmark;
import app.browser.data.bookmark.BookmarkFolder;
import app.browser.data.db.BookmarkDatabase;
import app.core.common.util.BookmarkIO;
import app.data.bookmark.BookmarkRepository;
import app.player.AppServices;
import app.settings2.BrowserSettings;
import lib.support.account.AccountInfo;
import timber.log.Timber;

/**
 * What the account screen uploads and downloads: the bookmarks (folders included) as a bookmark HTML document
 * under "bookmark", with the device id under "device". Downloaded bookmarks are merged into the store (folders of
 * the same name are joined, a URL already in its folder is skipped).
 */
public final class BookmarkSync {
    /**
     * The class offers only static methods and cannot be instantiated.
     */
    private BookmarkSync() {
    }

    /** The upload form; with includeBookmarks false only the device entry is made. */
    public static Map<String, String> buildPayload(BrowserSettings settings, BookmarkRepository bookmarks,
            BookmarkDatabase favorites, AccountInfo account, AppServices dataManager, Context context,
            boolean includeBookmarks) {
        Map<String, String> payload = new HashMap<>();
        // With no account the map has no device key; with includeBookmarks false or no store, the
        // map can be empty.
        if (account != null) {
            payload.put("device", account.getDeviceId());
        }
        if (includeBookmarks && bookmarks != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                BookmarkIO.write(out, Pair.create(bookmarks.getFolders(), bookmarks.getBookmarks()));
                payload.put("bookmark", new String(out.toByteArray(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                Timber.w(e);
            }
        }
        return payload;
    }

    /** Merges downloaded bookmark data into the store; true when something was added. */
    public static boolean applyPayload(BrowserSettings settings, BookmarkRepository bookmarks,
            BookmarkDatabase favorites, AccountInfo account, AppServices dataManager, Context context,
            String payload) {
        // Null or empty input and a missing store return false before any parsing.
        if (payload == null || payload.isEmpty() || bookmarks == null) {
            return false;
        }
        try {
            Pair<List<BookmarkFolder>, List<Bookmark>> data =
                    BookmarkIO.read(new ByteArrayInputStream(payload.getBytes(StandardCharsets.UTF_8)));
            // The result depends on importAll's count of added items, so a payload whose entries
            // are all present already returns false.
            return bookmarks.importAll(data) > 0;
        } catch (IOException | RuntimeException e) {
            Timber.w(e);
            return false;
        }
    }
}
