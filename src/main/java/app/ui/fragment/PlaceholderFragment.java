/*
 * Shows a RecyclerView inside a FrameLayout and can swap it for a placeholder view that is built
 * only when first needed. createContentView builds the list and resets the placeholder state.
 * setShowingPlaceholder flips visibility between the two sibling views, uses getPlaceholderView to
 * create the placeholder lazily, and then reports the change through onPlaceholderChanged.
 * Subclasses can override createPlaceholderView to supply a different placeholder.
 */
package app.ui.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.script.rules.ViewUtils;
import lib.common.ui.builder.ViewBuilder;

/**
 * 带占位符的 Fragment
 */
public class PlaceholderFragment extends ActionBarFragment {
    public RecyclerView recyclerView;
    public View placeholderView = null;
    /**
     * Holds the last state applied by setShowingPlaceholder; it starts false, matching a visible
     * list.
     */
    public boolean showingPlaceholder = false;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        // The list reference is stored while it is being set up, so the visibility toggles and
        // getPlaceholderView can reach it later.
        ViewUtils.setupRecyclerView(recyclerView = (RecyclerView) new ViewBuilder<>(
                new RecyclerView(requireContext()), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .build());
        FrameLayout root = new FrameLayout(requireContext());
        root.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(recyclerView);
        // A view made again starts with the list shown and builds its own placeholder.
        placeholderView = null;
        showingPlaceholder = false;
        return root;
    }

    public View createPlaceholderView() {
        return ViewUtils.createEmptyView(requireContext());
    }

    /**
     * Lazily built once per view, then added as a sibling of the list inside the FrameLayout root. Calling
     * this before createContentView fails because recyclerView is still null.
     */
    public final View getPlaceholderView() {
        if (placeholderView == null) {
            placeholderView = createPlaceholderView();
            ViewGroup root = (ViewGroup) recyclerView.getParent();
            root.addView(placeholderView);
        }
        return placeholderView;
    }

    public void onPlaceholderChanged(boolean show) {

    }

    public void setShowingPlaceholder(boolean show) {
        // Repeating the current value does nothing, and onPlaceholderChanged does not fire again.
        if (show == showingPlaceholder) {
            return;
        }

        if (show) {
            getPlaceholderView().setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            if (placeholderView != null) {
                placeholderView.setVisibility(View.GONE);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }

        // The state is updated before the hook runs, so onPlaceholderChanged already sees
        // showingPlaceholder equal to show.
        showingPlaceholder = show;
        onPlaceholderChanged(show);
    }
}
