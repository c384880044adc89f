/*
 * Builds a full-size FrameLayout with a fixed id and puts a file browser child fragment in it,
 * adding the child only when none is already attached to that id.
 */
package browser.ui.sheets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import lib.support.ui.util.ActionBarIcons;
import lib.common.ui.builder.ViewBuilder;

import app.files.browser.FileBrowserFragment;

/**
 * Container fragment that hosts the file browser component.
 */
public class HostFragment extends BaseSheetFragment {

    /**
     * Generated once per process and shared by every instance, so a rebuilt view gets the same id
     * and the child fragment manager can match a kept browser to it.
     */
    public static final int containerId = ActionBarIcons.generateViewId();

    public FrameLayout container;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // As a clickable view, the container consumes taps that no child handles.
        container.setClickable(true);
        container.setFocusable(false);

        // A file browser kept from before the view was made again stays, with its place.
        if (getChildFragmentManager().findFragmentById(containerId) != null) {
            return;
        }
        // The child is located by containerId, the same id the check above searches.
        getChildFragmentManager()
                .beginTransaction()
                .replace(containerId, FileBrowserFragment.class, FileBrowserFragment.createArguments(false), null)
                .commit();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Kept in a field because onViewCreated configures this view after it has been created
        // here.
        container = new ViewBuilder<>(new FrameLayout(requireContext()), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))
                .id(containerId)
                .build();
        return container;
    }
}
