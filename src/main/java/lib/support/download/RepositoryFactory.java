/*
 * A synchronized lazy singleton tied to the application context. If the context differs, the old
 * engine is closed before a new one replaces it.
 */
package lib.support.download;

import android.content.Context;

/** Creates the one download engine on first use and hands the same one out afterwards. */
public final class RepositoryFactory {
    private static FileRepository instance;

    private RepositoryFactory() {
    }

    public static synchronized FileRepository create(Context context) {
        // The application context is the same object from every Activity, so the reference
        // comparison below keeps one engine across screens.
        Context app = context.getApplicationContext();
        if (instance == null || instance.getContext() != app) {
            if (instance != null) {
                instance.close();
            }
            instance = new FileRepository(app);
        }
        return instance;
    }
}
