/*
 * Holds the process-wide on/off switch for script rules, which reports on only when the platform
 * also supports them.
 */
package app.script.rules;

/**
 * Whether script rules run in pages. The state is set from the settings when the app starts and when the user
 * changes it.
 */
public final class ScriptRules {
    /**
     * volatile, so a change made on one thread is seen by page loads on other threads.
     */
    private static volatile boolean enabled;

    private ScriptRules() {
    }

    public static boolean isEnabled() {
        return enabled && RuleSupport.isSupported();
    }

    /**
     * @param value  the new state
     * @param reload whether open pages should pick it up now (they read {@link #isEnabled()} on their next load)
     */
    public static void setEnabled(boolean value, boolean reload) {
        enabled = value;
    }
}
