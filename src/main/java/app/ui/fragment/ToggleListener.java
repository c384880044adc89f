/*
 * Callback contract that receives a boolean open flag from a toggle.
 */
package app.ui.fragment;

public interface ToggleListener {
    void onToggle(boolean open);
}
