package app.bookmarks;

import androidx.lifecycle.LiveData;

import app.data.repository.BookmarkRepository;
import app.ui.rx.LifecycleBinder;

import b.i.n;

import browser.centent.com.common.rx.AutoDisposeViewModel;

import f.a.a.a.d.b_2;
import f.a.a.b.p;

import java.util.List;

import l.a.a_2;

/**
 *描述：功能①：文件夹选择器
 */

public class ItemPickerViewModel extends AutoDisposeViewModel {
    public final BookmarkRepository repository;
    public final n<List<BookmarkFolderNode>> items = new n<>();

    public String selectedId;

    public ItemPickerViewModel(BookmarkRepository repository) {
        this.repository = repository;
    }

    private List queryItems(String selectedId) {
        return FolderTreeBuilder.buildFolderTree(repository.getBookmarks(), selectedId);
    }

    public LiveData<List<BookmarkFolderNode>> getItems() {
        return items;
    }

    public String getSelectedId() {
        return selectedId;
    }


    /**
     * selectedId is stored at once, so getSelectedId returns it before the list arrives.
     */
    public void loadItems(String selectedId) {
        this.selectedId = selectedId;

        p.f(() -> queryItems(selectedId))
                . k(f.a.a.i.a_2.b())
            .i(b_2.b())
            .l(LifecycleBinder.bind(this))
            .b(items::m, a_2::i);
    }

    /**
     * 设置选中的ID
     */
    public void setSelectedId(String selectedId) {
        // Only records the id. It does not reload the list; the fragment updates the selection
        // marks itself.
        this.selectedId = selectedId;
    }
}
