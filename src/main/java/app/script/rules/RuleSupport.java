/*
 * Answers true from Android KitKat, the level ScriptRules also requires before running rules.
 */
package app.script.rules;

import android.os.Build;

/**
 * Whether this platform can run script rules in pages (WebView script injection with results).
 */
public final class RuleSupport {
    private RuleSupport() {
    }

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
