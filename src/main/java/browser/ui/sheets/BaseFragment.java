/*
 * Base for full-screen fragments shown over the main screen. onCreateView takes the subclass's
 * view and makes it block touches from reaching the screen below. A view without a background is
 * given the theme's window background color, or white when that attribute is not a plain color.
 */
package browser.ui.sheets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * A full screen shown over the main screen (added to the main container with back stack): its content view comes
 * from {@link #createContentView}; the view takes the clicks so nothing below it reacts, and gets the window background when it has
 * none of its own.
 */
public abstract class BaseFragment extends Fragment {

    /** The content view of this screen. */
    public abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle args);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The third argument is the saved-state bundle, not getArguments(), so it is null on first
        // creation. A null view is returned as is.
        View view = createContentView(inflater, container, savedInstanceState);
        if (view != null) {
            view.setClickable(true);
            if (view.getBackground() == null) {
                android.util.TypedValue value = new android.util.TypedValue();
                // windowBackground often resolves to a drawable rather than a color. Its type then
                // falls outside the color-int range, and the view gets opaque white instead.
                if (requireContext().getTheme().resolveAttribute(android.R.attr.windowBackground, value, true)
                        && value.type >= android.util.TypedValue.TYPE_FIRST_COLOR_INT
                        && value.type <= android.util.TypedValue.TYPE_LAST_COLOR_INT) {
                    view.setBackgroundColor(value.data);
                } else {
                    view.setBackgroundColor(0xFFFFFFFF);
                }
            }
        }
        return view;
    }
}
