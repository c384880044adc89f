/*
 * Fragment base that handles a visibility change by detaching and re-attaching itself, which
 * rebuilds its view.
 */
package app.ui.fragment;

import androidx.fragment.app.Fragment;

public class BaseTransactionFragment extends Fragment implements VisibilityListener {
    @Override
    public void onVisibilityChanged(boolean show) {
        getParentFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }
}
