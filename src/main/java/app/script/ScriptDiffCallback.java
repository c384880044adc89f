/*
 * Tells DiffUtil whether entries of two mixed lists are the same entry and whether a row must be
 * redrawn. ScriptItem entries use script-specific rules, and all other entries use the rules of
 * the parent ListDiffCallback. Both checks first reject pairs of different classes, so a header
 * never matches a switch or a script row.
 */
package app.script;

import lib.common.lang.ObjectUtils;
import kit.data.script.model.UserScript;
import kit.support.ui.item.ListDiffCallback;

import java.util.List;

public class ScriptDiffCallback extends ListDiffCallback {
    public ScriptDiffCallback(List<?> oldItems, List<?> newItems) {
        super(oldItems, newItems);
    }

    @Override
    public boolean areContentsTheSame(int oldPos, int newPos) {
        Object oldItem = this.oldItems.get(oldPos);
        Object newItem = this.newItems.get(newPos);
        if (oldItem.getClass() != newItem.getClass()) {
            return false;
        }
        if (!(oldItem instanceof ScriptItem)) {
            return super.areContentsTheSame(oldPos, newPos);
        }
        ScriptItem oldScriptItem = (ScriptItem) oldItem;
        ScriptItem newScriptItem = (ScriptItem) newItem;
        // Only what ScriptAdapter draws is compared: the row flag, the script's enabled state and
        // update flag, its name and its version, with ObjectUtils.equals for the possibly null
        // strings. For example, flipping the global switch changes every ScriptItem's row flag, so
        // every script row is redrawn.
        if (oldScriptItem.isEnabled() != newScriptItem.isEnabled()) {
            return false;
        }
        UserScript oldScript = oldScriptItem.getScript();
        UserScript newScript = newScriptItem.getScript();
        return oldScript.isEnabled() == newScript.isEnabled() && oldScript.isUpdateAvailable() == newScript.isUpdateAvailable() && ObjectUtils.equals(oldScript.getName(), newScript.getName()) && ObjectUtils.equals(oldScript.getVersion(), newScript.getVersion());
    }

    @Override
    public boolean areItemsTheSame(int oldPos, int newPos) {
        Object oldItem = this.oldItems.get(oldPos);
        Object newItem = this.newItems.get(newPos);
        if (oldItem.getClass() != newItem.getClass()) {
            return false;
        }
        if (!(oldItem instanceof ScriptItem)) {
            return super.areItemsTheSame(oldPos, newPos);
        }
        // Identity is the script id, so a script whose name or version changed is animated as a
        // change in place rather than as a removal and an insertion.
        return ((ScriptItem) oldItem).getScript().getId() == ((ScriptItem) newItem).getScript().getId();
    }
}
