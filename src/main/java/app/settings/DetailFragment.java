/*
 * Builds a selectable, scrollable text page under an action bar titled R.string.lk: one line with
 * the R.string.bz text and a version number, a blank line, then one line for each LIBRARIES entry.
 * The view tree is built in code each time createContentView runs, with no layout file.
 */
package app.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tuyafeng.support.widget.TYFActionBar;

import app.script.rules.ActionBarUtils;
import app.ui.fragment.ActionBarFragment;
import browser.centent.com.R;

/**
 * The About screen's last row (R.string.lk): a plain page with the app's name and version and the open-source
 * libraries it is built on.
 */
public class DetailFragment extends ActionBarFragment {
    static final String[] LIBRARIES = {
            "AndroidX (Fragment, RecyclerView, ViewPager2, Lifecycle, Activity, Core) - Apache License 2.0",
            "RxJava 3 and RxAndroid 3 - Apache License 2.0",
            "AutoDispose 2 - Apache License 2.0",
            "Timber - Apache License 2.0",
            "ZXing - Apache License 2.0",
    };

    /**
     * Set by createContentView, so it is null until the content view has been built.
     */
    public TextView textView;

    @Override
    public void onActionBarCreated(TYFActionBar actionBar) {
        super.onActionBarCreated(actionBar);
        ActionBarUtils.setTitle(actionBar, R.string.lk);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        // 16dp converted to pixels and truncated by the cast: density 2.625 gives 42, while 1.33
        // gives 21.28, which becomes 21.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView = new TextView(requireContext());
        textView.setPadding(padding, padding, padding, padding);
        // Selectable so the user can copy the text.
        textView.setTextIsSelectable(true);
        StringBuilder text = new StringBuilder()
                .append(getString(R.string.bz)).append(' ').append("5.3.0").append("\n\n");
        for (String library : LIBRARIES) {
            text.append(library).append('\n');
        }
        textView.setText(text);
        ScrollView scrollView = new ScrollView(requireContext());
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        scrollView.addView(textView);
        return scrollView;
    }
}
