package app.bookmarks;

import androidx.lifecycle.ViewModel;

import app.bookmarks.ui.BookmarkListViewModel;
import app.browser.env.AppEnvironment;
import app.browser.main.HistoryViewModel;

/**
 * Creates the bookmark screens' view models for AppEnvironment's ViewModelProvider.Factory, through the
 * screens' own factories where they have one.
 */
public final class BookmarkViewModels {
    private BookmarkViewModels() {
    }

    /** The view model of this class, or null if it is not one of the bookmark screens'. */
    @SuppressWarnings("unchecked")
    public static <T extends ViewModel> T create(Class<T> modelClass) {
        Object vm = null;
        if (modelClass == ItemPickerViewModel.class) {
            vm = ItemPickerViewModel_Factory.create(AppEnvironment::getBookmarkRepository).get();
        } else if (modelClass == FolderEditViewModel.class) {
            vm = FolderEditViewModelFactory.create(AppEnvironment::getBookmarkRepository).get();
        } else if (modelClass == BookmarkEditViewModel.class) {
            vm = BookmarkEditViewModelFactory.create(AppEnvironment::getBookmarkDatabase, AppEnvironment::getBookmarkRepository).get();
        } else if (modelClass == app.bookmark.edit.BookmarkEditViewModel.class) {
            vm = app.bookmark.edit.BookmarkEditViewModelFactory.create(AppEnvironment::getBookmarkDatabase,
                    AppEnvironment::getBookmarkRepository).get();
        } else if (modelClass == BookmarkListViewModel.class) {
            vm = new BookmarkListViewModel(AppEnvironment.getBookmarkRepository(), AppEnvironment.getPreferences(),
                    AppEnvironment.getInstance().getContext());
        } else if (modelClass == HistoryViewModel.class) {
            vm = new HistoryViewModel(AppEnvironment.getBookmarkDatabase());
        }
        return (T) vm;
    }
}
