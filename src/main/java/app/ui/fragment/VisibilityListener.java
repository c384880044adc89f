/*
 * Callback contract taking a boolean show flag on a visibility change; BaseTransactionFragment
 * implements it.
 */
package app.ui.fragment;

public interface VisibilityListener {
    void onVisibilityChanged(boolean show);
}
