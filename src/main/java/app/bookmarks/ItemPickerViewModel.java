/*
 * Holds the folder list and the current selected id for ItemPickerFragment. It loads folders from
 * BookmarkRepository off the main thread and publishes them through items. loadItems and
 * setSelectedId both overwrite selectedId, which the fragment reads when finishing or opening the
 * folder picker.
 */
package app.bookmarks;

import io.reactivex.rxjava3.schedulers.Schedulers;
import androidx.lifecycle.LiveData;

import app.data.bookmark.BookmarkRepository;
import app.ui.lifecycle.LifecycleBinder;

import androidx.lifecycle.MutableLiveData;

import browser.centent.com.common.rx.AutoDisposeViewModel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;

import java.util.List;

import timber.log.Timber;

/**
 *描述：功能①：文件夹选择器
 */

public class ItemPickerViewModel extends AutoDisposeViewModel {
    public final BookmarkRepository repository;
    public final MutableLiveData<List<BookmarkFolderNode>> items = new MutableLiveData<>();

    /**
     * Null until a load or a click supplies an id.
     */
    public String selectedId;

    public ItemPickerViewModel(BookmarkRepository repository) {
        this.repository = repository;
    }

    private List queryItems(String selectedId) {
        // Builds the node list from the repository's folders, handing selectedId to the tree
        // builder.
        return FolderTreeBuilder.buildFolderTree(repository.getFolders(), selectedId);
    }

    public LiveData<List<BookmarkFolderNode>> getItems() {
        return items;
    }

    public String getSelectedId() {
        return selectedId;
    }


    public void loadItems(String selectedId) {
        // Stored synchronously, so getSelectedId returns the new id even before the query
        // finishes.
        this.selectedId = selectedId;

        // The query runs on the IO scheduler, and results move to the main thread because setValue
        // must be called there. Errors are only logged and leave items unchanged.
        Single.fromCallable(() -> queryItems(selectedId))
                . subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(LifecycleBinder.bind(this))
            .subscribe(items::setValue, Timber::e);
    }

    /**
     * 设置选中的ID
     */
    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
    }
}
