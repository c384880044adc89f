/*
 * Callback contract for attaching a fragment through a given fragment manager.
 */
package app.ui.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public interface FragmentAttachListener {
    void attachFragment(FragmentManager manager, Fragment fragment);
}
