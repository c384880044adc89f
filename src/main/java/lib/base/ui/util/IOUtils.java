/*
 * Closes streams and similar resources without a checked exception: an IOException from close is
 * dropped, while unchecked exceptions still reach the caller.
 */
package lib.base.ui.util;

import java.io.Closeable;
import java.io.IOException;

public final class IOUtils {
    private IOUtils() {
    }

    /** Closes quietly; null does nothing. */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // nothing to do
        }
    }
}
