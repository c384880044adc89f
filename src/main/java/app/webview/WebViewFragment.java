/*
 * Shows the package name and version of the WebView implementation in use, followed by the default
 * user agent string, in a selectable text view that scrolls. The title is set when the action bar
 * is created, and the text is built once when the content view is made.
 */
package app.webview;

import android.content.pm.PackageInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tuyafeng.support.widget.TYFActionBar;

import app.script.rules.ActionBarUtils;
import app.ui.fragment.ActionBarFragment;
import browser.centent.com.R;

/**
 * The WebView information page (R.string.jd): which WebView package renders the pages, its version and the user
 * agent it sends by default.
 */
public class WebViewFragment extends ActionBarFragment {
    public TextView textView;

    @Override
    public void onActionBarCreated(TYFActionBar actionBar) {
        super.onActionBarCreated(actionBar);
        ActionBarUtils.setTitle(actionBar, R.string.jd);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        // 16 density-independent pixels in raw pixels, for example 32 at density 2.0; the cast
        // drops any fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView = new TextView(requireContext());
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextIsSelectable(true);
        StringBuilder text = new StringBuilder();
        // When no provider package is reported, the first two lines are left out and only the user
        // agent is shown.
        PackageInfo info = WebView.getCurrentWebViewPackage();
        if (info != null) {
            // Package and version each go on their own line, then a blank line comes before the
            // user agent.
            text.append(info.packageName).append('\n').append(info.versionName).append("\n\n");
        }
        try {
            text.append(WebSettings.getDefaultUserAgent(requireContext()));
        } catch (RuntimeException e) {
            // no WebView installed
        }
        textView.setText(text);
        // The scroll view lets a long user agent string scroll instead of being cut off.
        ScrollView scrollView = new ScrollView(requireContext());
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        scrollView.addView(textView);
        return scrollView;
    }
}
