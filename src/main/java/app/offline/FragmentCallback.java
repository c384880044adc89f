/*
 * Callback that receives an OfflineCacheFragment, plus a factory that creates such callbacks.
 */
package app.offline;

public interface FragmentCallback {
    void accept(OfflineCacheFragment fragment);

    interface CallbackFactory {
        FragmentCallback create();
    }
}
