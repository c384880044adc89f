/*
 * Returns the engine from RepositoryFactory as the core FileRepository type, so every caller
 * shares one instance.
 */
package lib.downloader.core;

import android.content.Context;

import lib.support.download.RepositoryFactory;

/** Hands out the one download engine. */
public final class FileRepositoryProvider {
    private FileRepositoryProvider() {
    }

    public static FileRepository get(Context context) {
        return RepositoryFactory.create(context);
    }
}
