/*
 * Pairs a UserScript with a row-level enabled flag that ScriptAdapter uses to enable or dim the
 * whole row.
 */
package app.script;

import kit.data.script.model.UserScript;

public class ScriptItem {
    public final boolean enabled;
    public final UserScript script;

    public ScriptItem(UserScript script, boolean enabled) {
        this.script = script;
        this.enabled = enabled;
    }

    public UserScript getScript() {
        return this.script;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
