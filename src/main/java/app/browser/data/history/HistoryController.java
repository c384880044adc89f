/*
 * Builds address-bar suggestions from three sources in a fixed priority: first the open tabs given
 * to setItems, then the repository's bookmark search, then HistoryStore. Every source appends
 * through add(), which enforces the total and skips urls already taken, so a url shown as a tab
 * never reappears as a bookmark or history row. setItems and update change state that later
 * suggest calls read. query wraps suggest for Rx callers.
 */
package app.browser.data.history;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.browser.data.bookmark.Bookmark;
import app.browser.data.request.BookmarkRequest;
import app.data.bookmark.BookmarkRepository;
import io.reactivex.rxjava3.core.Observable;

/**
 * The address bar's suggestions for typed text: open tabs first, then bookmarks, then visited pages, each matched
 * on address or title, without repeating an address.
 */
public class HistoryController {
    private static final int DEFAULT_HISTORY = 5;
    private static final int DEFAULT_TOTAL = 12;

    private final HistoryStore history;
    private final BookmarkRepository bookmarks;
    /**
     * A copy is taken on set, so later changes to the caller's list do not alter suggestions.
     */
    private List<BookmarkRequest> openTabs = Collections.emptyList();
    private int historyLimit = DEFAULT_HISTORY;

    public HistoryController(HistoryStore history, BookmarkRepository bookmarks) {
        this.history = history;
        this.bookmarks = bookmarks;
    }

    /** The open tabs (url, title and tab id); null means none. */
    public void setItems(List<BookmarkRequest> items) {
        openTabs = items == null ? Collections.emptyList() : new ArrayList<>(items);
    }

    /** How many visited pages to suggest at most; 0 or less keeps the default. */
    public void update(int limit) {
        historyLimit = limit > 0 ? limit : DEFAULT_HISTORY;
    }

    /**
     * Emits the suggestions for the text (an empty list for empty text), then an empty closing batch: the address bar
     * keeps the previous rows while a first batch is empty and clears them on the closing one. Total 0 or less is the
     * default.
     */
    public Observable<List<SuggestionItem>> query(String text, int total) {
        // suggest runs lazily on each subscription, on whatever scheduler the subscriber uses.
        return Observable.fromCallable(() -> suggest(text, total > 0 ? total : DEFAULT_TOTAL))
                .concatWith(Observable.just(new ArrayList<>()));
    }

    public List<SuggestionItem> suggest(String text, int total) {
        List<SuggestionItem> result = new ArrayList<>();
        // Lower-cased once with Locale.ROOT for case-insensitive matching; matches lower-cases the
        // candidates the same way.
        String needle = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) {
            return result;
        }
        List<String> seen = new ArrayList<>();
        for (BookmarkRequest tab : openTabs) {
            if (matches(needle, tab.getUrl(), tab.getTitle())) {
                add(result, seen, new SuggestionItem(4, tab.getTitle(), tab.getUrl(), tab.getTabId()), total);
            }
        }
        if (bookmarks != null) {
            // The repository receives the already trimmed, lower-cased text and does its own
            // matching; no match check is applied here.
            for (Bookmark bookmark : bookmarks.searchBookmarks(needle, null, 0)) {
                add(result, seen, new SuggestionItem(2, bookmark.getTitle(), bookmark.getUrl(), 0), total);
            }
        }
        int fromHistory = 0;
        // Asks for historyLimit + total rows because some may be dropped as duplicates or by the
        // cap, e.g. limit 5 and total 12 fetch 17.
        for (BookmarkRequest page : history.search(needle, historyLimit + total)) {
            // Only rows actually added count toward historyLimit, so duplicates do not use it up.
            // Example: total 12 with three tabs and four bookmarks leaves five places, and history
            // fills at most five.
            if (fromHistory < historyLimit && add(result, seen, new SuggestionItem(1, page.getTitle(), page.getUrl(), 0), total)) {
                fromHistory++;
            }
        }
        return result;
    }

    private static boolean matches(String needle, String url, String title) {
        return (url != null && url.toLowerCase(Locale.ROOT).contains(needle))
                || (title != null && title.toLowerCase(Locale.ROOT).contains(needle));
    }

    private static boolean add(List<SuggestionItem> result, List<String> seen, SuggestionItem item, int total) {
        // Rejects items once total rows exist, and items with no url or a url already in seen.
        if (result.size() >= total || item.getUrl() == null || seen.contains(item.getUrl())) {
            return false;
        }
        seen.add(item.getUrl());
        result.add(item);
        return true;
    }
}
