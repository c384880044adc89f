package app.offline;

/**
 * Вспомогательный класс для внедрения ViewModel (OfflinePageViewModel) во фрагмент.
 */
public final class CacheRepositoryBinder {
    /**
     * Sets the field directly; the fragment's S1 dereferences repository, so this must run first.
     */
    public static void bindRepository(OfflineCacheFragment fragment, OfflinePageViewModel repository) {
        fragment.repository = repository;
    }
}
