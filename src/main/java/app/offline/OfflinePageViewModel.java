/*
 * Loads offline pages from PageRepository on an IO thread and publishes them on the main thread
 * into two LiveData values: the page list and whether it is empty. Full loads and searches feed
 * the same LiveData, so observers see whichever result was published last. Each subscription is
 * bound to this view model through LifecycleBinder, and errors are only logged.
 */
package app.offline;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;

import browser.centent.com.common.rx.AutoDisposeViewModel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;

import app.ui.lifecycle.LifecycleBinder;

import app.browser.data.model.OfflinePage;
import app.browser.data.source.page.PageRepository;

import java.util.List;

import timber.log.Timber;

public class OfflinePageViewModel extends AutoDisposeViewModel {

    public final PageRepository repository;

    public final MutableLiveData<List<OfflinePage>> pages = new MutableLiveData<>();
    public final MutableLiveData<Boolean> empty = new MutableLiveData<>();

    /**
     * Starts false and becomes true once the first full load is published, so only the first
     * fetchPages call passes false to repository.load. Search results leave it unchanged.
     */
    public boolean loaded = false;

    public OfflinePageViewModel(PageRepository repository) {
        this.repository = repository;
    }

    public LiveData<List<OfflinePage>> getPages() {
        return pages;
    }

    public LiveData<Boolean> getEmpty() {
        return empty;
    }

    public void loadOfflinePages() {
        Timber.d("load offline pages");

        Single.fromCallable(this::fetchPages)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(LifecycleBinder.forViewModel(this))
                .subscribe(this::publishPages, Timber::d);
    }

    private List<OfflinePage> fetchPages() {
        return repository.load(loaded);
    }

    private void publishPages(List<OfflinePage> pages) {
        loaded = true;
        this.pages.setValue(pages);
        empty.setValue(pages.isEmpty());
    }

    /**
     * Removes the entry from the list object already held in pages and deletes it from the
     * repository. setValue is not called on pages, so its observers are not notified; only empty
     * is updated, and only when the last entry goes. A list not yet loaded or an out-of-range
     * position returns null and changes nothing.
     */
    public OfflinePage removePage(int position) {
        List<OfflinePage> list = pages.getValue();
        if (list == null || position < 0 || position >= list.size()) {
            return null;
        }
        OfflinePage page = list.remove(position);
        repository.delete(page);
        if (list.isEmpty()) {
            empty.setValue(true);
        }
        return page;
    }

    public void search(String keyword) {
        Timber.d("search offline pages by: %s", keyword);
        // Clearing the keyword restores the full list through the same path as the initial load.
        if (keyword == null || keyword.length() == 0) {
            loadOfflinePages();
            return;
        }

        Single.fromCallable(() -> searchPages(keyword))
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(LifecycleBinder.forViewModel(this))
                .subscribe(this::showSearchResults, Timber::d);
    }

    private List<OfflinePage> searchPages(String keyword) {
        return repository.search(keyword);
    }

    private void showSearchResults(List<OfflinePage> pages) {
        this.pages.setValue(pages);
        empty.setValue(pages.isEmpty());
    }

}
