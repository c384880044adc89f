/*
 * Base for sheets over the main screen. onCreate reads the "gravity" argument, and onCreateView
 * builds a dimmed full-size FrameLayout whose click dismisses the sheet, with the subclass content
 * pinned by that gravity. setGravity can move the content later. dismiss pops the parent manager's
 * back stack. The content reference lives only between onCreateView and onDestroyView.
 */
package browser.ui.sheets;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import lib.support.ui.util.DimenUtils;

/**
 * A sheet shown over the main screen: a dimmed full-size layer (a tap on it closes the sheet) holding the
 * subclass's content at the top or the bottom ({@link #gravity}, argument "gravity", default bottom).
 */
public abstract class BaseSheetFragment extends Fragment {

    /**
     * Any Gravity value. It is applied as the content's FrameLayout gravity, so TOP or BOTTOM
     * place the sheet.
     */
    public int gravity = Gravity.BOTTOM;

    private View content;

    public abstract View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Read in onCreate, which runs before onCreateView, so the first layout already uses
            // it. A missing key keeps the current value.
            gravity = getArguments().getInt("gravity", gravity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(requireContext());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.setBackgroundColor(0x55000000);
        root.setOnClickListener(v -> dismiss());
        // The subclass must return a view. A null return fails at setClickable on the next line.
        content = createContentView(inflater, root, savedInstanceState);
        // Without this, taps inside the content would fall through to the root and close the
        // sheet.
        content.setClickable(true);
        content.setBackgroundColor(DimenUtils.getColor(requireContext(), android.R.color.white));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = gravity;
        root.addView(content, params);
        return root;
    }

    /** Moves the sheet to the top or the bottom. */
    public void setGravity(int gravity) {
        this.gravity = gravity;
        // Before onCreateView or after onDestroyView only the field changes. It takes effect at
        // the next onCreateView.
        if (content != null && content.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content.getLayoutParams();
            params.gravity = gravity;
            content.setLayoutParams(params);
        }
    }

    /** Closes the sheet (it was opened with back stack). */
    public void dismiss() {
        // popBackStack after state is saved throws IllegalStateException, so a dismiss at that
        // point is dropped. It pops whatever entry is on top, which is this sheet only if nothing
        // was added after it.
        if (isAdded() && !getParentFragmentManager().isStateSaved()) {
            getParentFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDestroyView() {
        // Dropping the view reference keeps setGravity from touching a detached view.
        content = null;
        super.onDestroyView();
    }
}
