/*
 * Fixed build flags: both methods always return false, so callers never see the lite build or a
 * disclaimer page.
 */
package app.browser.base.util;

/**
 * Build flavour flags: this is the full build (not "lite") and it carries no disclaimer page.
 */
public final class BuildUtils {
    private BuildUtils() {
    }

    public static boolean isLite() {
        return false;
    }

    public static boolean hasDisclaimer() {
        return false;
    }
}
