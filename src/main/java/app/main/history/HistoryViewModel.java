/*
 * Keeps the loaded history rows in one list and fills it in pages from the store. The store is
 * read on the io scheduler and the result is handled on the main thread, so rows is only changed
 * on the main thread. load, search and clear increase a generation counter, and a fetch whose
 * generation is no longer current has its result dropped. A newer search therefore cannot be
 * overwritten by an older page that arrives late. Observers receive copies of rows through the
 * LiveData fields.
 */
package app.main.history;

import androidx.core.util.Pair;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.browser.data.history.HistoryStore;
import app.browser.data.request.BookmarkRequest;
import app.ui.lifecycle.LifecycleBinder;
import browser.centent.com.common.rx.AutoDisposeViewModel;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import timber.log.Timber;

/**
 * The history screen's list: pages of the visited-pages store (newest first), loaded a page at a time, filtered by
 * a search text. Each load publishes a copy of the rows in {@link #history}, whether the list is {@link #empty} and
 * whether more pages can be loaded ({@link #editMode}). Opening a row asks the host to load its address
 * ({@link #getOpenRequests()}; modes as app.browser.main.HistoryViewModel: 0 current tab, 1 background, 2 new tab).
 */
public class HistoryViewModel extends AutoDisposeViewModel {
    /**
     * fetch asks the store for one row more than this, to learn whether another page exists.
     */
    public static final int PAGE_SIZE = 50;

    public final MutableLiveData<List<BookmarkRequest>> history = new MutableLiveData<>();
    public final MutableLiveData<Boolean> empty = new MutableLiveData<>();
    /** 2 while the history page is the one showing in its host (its back handling is on). */
    public final MutableLiveData<Integer> selectionMode = new MutableLiveData<>(0);
    /** true while more pages can be loaded, false once the end is reached. */
    public final MutableLiveData<Boolean> editMode = new MutableLiveData<>();
    private final MutableLiveData<app.browser.main.HistoryViewModel.OpenRequest> openRequests = new MutableLiveData<>();

    private final HistoryStore store;
    /**
     * All rows loaded so far, in store order; loadMore uses its size as the next offset.
     */
    private final List<BookmarkRequest> rows = new ArrayList<>();
    private String query = "";
    /**
     * Each fetch keeps the value it started with; a mismatch when the result arrives means the
     * result is discarded.
     */
    private int generation;
    /**
     * Set by every fetch and cleared when a current result or any error arrives; only loadMore
     * looks at it.
     */
    private boolean loading;

    public HistoryViewModel(HistoryStore store) {
        this.store = store;
    }

    /** Appends the next page. */
    public void loadMore() {
        // While any fetch is pending, a second loadMore would ask for the same offset again, so it
        // is skipped.
        if (loading) {
            return;
        }
        fetch(rows.size(), PAGE_SIZE, false);
    }

    /** Reloads at least the first minRows rows. */
    public void load(int minRows) {
        generation++;
        // Keeps as many rows as the caller shows. With 120 rows loaded, load(120) reloads 120
        // rows; load(10) still loads a full page of 50.
        fetch(0, Math.max(minRows, PAGE_SIZE), true);
    }

    /** Lists the pages whose address or title contains the text (all pages for empty text). */
    public void search(String text) {
        // Trimmed, so a search of blanks behaves like an empty search and lists every page.
        query = text == null ? "" : text.trim();
        generation++;
        fetch(0, PAGE_SIZE, true);
    }

    private void fetch(int offset, int count, boolean replace) {
        final int gen = generation;
        final String text = query;
        loading = true;
        // Example: with count 50 the store is asked for 51. If 51 come back, more is true and the
        // 51st is dropped; if 50 or fewer come back, this was the last page.
        Single.fromCallable(() -> store.page(text, offset, count + 1))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(LifecycleBinder.bind(this))
                .subscribe(result -> {
                    // A stale result leaves loading untouched, so the newer fetch still counts as
                    // pending.
                    if (gen != generation) {
                        return;
                    }
                    loading = false;
                    boolean more = result.size() > count;
                    if (more) {
                        result.remove(result.size() - 1);
                    }
                    // load and search replace the list from offset 0; loadMore appends to it.
                    if (replace) {
                        rows.clear();
                    }
                    rows.addAll(result);
                    publish(more);
                }, e -> {
                    // After an error nothing is published, so the rows and LiveData keep their
                    // last values.
                    loading = false;
                    Timber.e(e);
                });
    }

    private void publish(boolean more) {
        // A copy, so later changes to rows never reach a list an observer already holds.
        history.setValue(new ArrayList<>(rows));
        empty.setValue(rows.isEmpty());
        editMode.setValue(more);
    }

    public String getUrl(int pos) {
        // Out of range gives null, which makes open do nothing.
        return pos >= 0 && pos < rows.size() ? rows.get(pos).getUrl() : null;
    }

    /** Asks the host to open the row's page; mode 0 = current tab, 1 = background tab, 2 = new tab. */
    public void open(int pos, int mode) {
        String url = getUrl(pos);
        if (url != null) {
            openRequests.setValue(new app.browser.main.HistoryViewModel.OpenRequest(url, mode));
        }
    }

    public LiveData<app.browser.main.HistoryViewModel.OpenRequest> getOpenRequests() {
        return openRequests;
    }

    public void consumeOpenRequest() {
        // LiveData hands its last value to every new observer; setting null stops the same request
        // from being delivered again.
        openRequests.setValue(null);
    }

    /** Removes one row from the store; returns it, or null when there is no such row. The screen removes the
     * row from its own list. */
    public Object delete(int pos) {
        // Only empty is published here, and only when the last row goes; history keeps its old
        // list, because the screen removes the row itself.
        if (pos < 0 || pos >= rows.size()) {
            return null;
        }
        BookmarkRequest removed = rows.remove(pos);
        // The store call runs on the caller's thread, unlike fetch.
        store.delete(removed.getUrl());
        if (rows.isEmpty()) {
            empty.setValue(true);
        }
        return removed;
    }

    /** Empties the history. */
    public void clear() {
        store.clear();
        // Increasing the generation makes a fetch still in flight drop its result instead of
        // refilling the list that was just cleared.
        generation++;
        loading = false;
        rows.clear();
        publish(false);
    }

    /** The ranges past hour, today, past 7 days, past 30 days and all time, narrow to wide, each as (start in ms,
     * number of pages visited since). Delivered on the main thread. */
    public Single<List<Pair<Long, Integer>>> loadRangeCounts() {
        // The start times are fixed when this is called, not when the Single is subscribed.
        // Example: at 15:30 the past hour starts at 14:30 and today starts at 00:00 local time.
        long now = System.currentTimeMillis();
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(now);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // 7 and 30 days are counted as 7 × 86,400,000 and 30 × 86,400,000 ms back from now; 0
        // counts everything.
        long[] starts = {now - 3600_000L, midnight.getTimeInMillis(), now - 7 * 86400_000L, now - 30 * 86400_000L, 0L};
        // The five counts are queried one after another on the io scheduler.
        return Single.fromCallable(() -> {
            List<Pair<Long, Integer>> result = new ArrayList<>();
            for (long start : starts) {
                result.add(new Pair<>(start, store.countSince(start)));
            }
            return result;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /** Deletes the pages visited at or after the time (ms) and reloads the list. */
    public void deleteSince(long since) {
        store.deleteSince(since);
        // Reloads with the current row count, so the list keeps roughly as many rows as were
        // showing (at least 50). The store delete runs on the caller's thread.
        load(rows.size());
    }
}
