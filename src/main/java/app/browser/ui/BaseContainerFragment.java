/*
 * A dialog base fragment that drops the title bar and can close itself, whether it is shown as a
 * dialog or embedded in a container.
 */
package app.browser.ui;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the small screens shown as dialogs (login, in-dialog web page): a DialogFragment without a title bar whose
 * content comes from the subclass's onCreateView.
 */
public class BaseContainerFragment extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set in onCreate, before the dialog is built, for it to take effect.
        setStyle(STYLE_NO_TITLE, 0);
    }

    /** Closes this menu screen: dismisses it when shown as a dialog, else takes it off its container. */
    public void hideMenu() {
        if (getDialog() != null) {
            dismissAllowingStateLoss();
        } else if (isAdded()) {
            androidx.fragment.app.FragmentManager fm = getParentFragmentManager();
            // The back stack is popped only when there is an entry and this fragment is the one in
            // its container; otherwise the fragment is removed directly, so another screen's entry
            // is not popped.
            if (fm.getBackStackEntryCount() > 0 && fm.findFragmentById(getId()) == this) {
                fm.popBackStack();
            } else {
                fm.beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
