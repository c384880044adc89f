/*
 * Shows the URL from the fragment arguments in a WebView built in code, with a thin progress bar
 * over its top edge and a bottom OK button that leaves the screen. createContentView creates
 * webView and progressController, and onViewCreated then uses them to attach clients, apply
 * settings and load the page. The WebView clients feed page progress and titles into the progress
 * bar and the action bar, and they cancel navigation to URLs that the Crypto checks reject. Back
 * presses first step through the WebView history; when there is none, or when the OK button is
 * pressed, the back callback is disabled and the back press is dispatched again.
 */
package app.privacy.ui;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.tuyafeng.support.widget.TYFActionBar;

import browser.centent.com.R;

import lib.common.model.text.Crypto;
import lib.support.web.util.WebViewHelper;
import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.DimenUtils;
import lib.common.ui.builder.ViewBuilder;
import lib.common.ui.progress.ProgressController;

import app.browser.ui.util.TextSizeUtils;
import app.script.rules.ActionBarUtils;
import app.script.rules.ViewUtils;
import app.ui.fragment.ActionBarFragment;

public class WebPageFragment extends ActionBarFragment {

    /**
     * Set in createContentView, then destroyed and set to null in onDestroyView.
     */
    public WebView webView;
    public ProgressController progressController;
    public TYFActionBar actionBar;

    /**
     * Registered for the view's lifecycle in onViewCreated; it starts enabled so that it catches
     * back presses while history remains.
     */
    public final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                // Disabling the callback before dispatching again stops this callback from
                // catching the same back press, so the next handler takes it instead.
                setEnabled(false);
                WebPageFragment.this.requireActivity().onBackPressed();
            }
        }
    };

    private void onBackClick(View v) {
        goBack2();
    }

    /**
     * A determinate range of 0 to 100 matches the progress values that WebChromeClient reports.
     */
    private void styleProgressBar(ProgressBar progressBar) {
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.setIndeterminate(false);
        Drawable dr = DimenUtils.getDrawable(requireContext(), R.drawable.at);
        progressBar.setProgressDrawable(dr);
    }

    private void styleTextButton(TextView textView) {
        textView.setText(android.R.string.ok);
        textView.setTextColor(DimenUtils.getColor(requireContext(), R.color.p));
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        float textSize = TextSizeUtils.getTextSize(requireContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // The OK button leaves the page directly through goBack2 and skips the WebView history.
        textView.setOnClickListener(v -> WebPageFragment.this.onBackClick(v));
    }

    /**
     * Writes the "title" and "url" keys that onViewCreated reads back.
     */
    public static Bundle newArguments(String url, String title) {
        Bundle arg = new Bundle();
        arg.putString("title", title);
        arg.putString("url", url);
        return arg;
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // The reference is set to null after destroy, so the back callback's null check sees
            // that no WebView exists.
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        WebViewHelper.pause(webView);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        WebViewHelper.resume(webView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String url = getArguments() == null ? null : getArguments().getString("url");
        // With no URL to show, the fragment pops itself from the back stack and returns before it
        // registers anything or loads a page.
        if (url == null || url.isEmpty() ) {
            getParentFragmentManager().popBackStack();
            return ;
        }

        // Tied to the view's lifecycle owner, so the callback is removed automatically when the
        // view is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressController.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                actionBar.setTitle(title);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressController.setProgress(100);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each new page resets the bar to 0, and onPageFinished forces it to 100, even if
                // the last reported progress was lower.
                progressController.setProgress(0);
            }

            // URLs rejected by both checks are swallowed instead of loaded
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && request == null
                        ? null : request.getUrl() == null ? null : request.getUrl().toString();
                // The default WebViewClient returns false, so the WebView loads a URL that passes
                // a check (or a null URL) in place; true cancels the navigation.
                if (url == null || Crypto.isWebUrl(url) || Crypto.isLocalUrl(url)) {
                    return super.shouldOverrideUrlLoading(view, request);
                }
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Same rule for the older String overload that earlier platform versions call.
                if (Crypto.isWebUrl(url) || Crypto.isLocalUrl(url)) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                return true;
            }
        });
        WebViewHelper.setup(webView);
        WebSettings settings = webView.getSettings();
        // These settings are applied after WebViewHelper.setup, so they replace any values the
        // helper set for the same options.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setLoadWithOverviewMode(false);
        settings.setJavaScriptEnabled(true);

        settings.setJavaScriptCanOpenWindowsAutomatically(false);

        ViewUtils.applyStyle(webView);
        webView.setHorizontalScrollBarEnabled(false);
        webView.loadUrl(url);

        // Sets the first title; onReceivedTitle replaces it once the page reports its own title.
        String title = getArguments() == null ? getString(R.string.tt) : getArguments().getString("title");
        ActionBarUtils.setTitle(actionBar, title);

    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent) {

        // A size of -1 means MATCH_PARENT. The bottom margin uses the same dimension as the bottom
        // button's height, so the button does not cover the page.
        webView = new ViewBuilder<>(new WebView(requireContext()),
                new FrameLayout.LayoutParams(-1, -1))
                .bottomMargin(DimenUtils.getDimensionPixelSize(requireContext(), R.dimen.ba))
                .build();

        // Two dp high and matching the parent's width; it is wrapped in progressController below.
        ProgressBar progressBar = new ViewBuilder<>(new ProgressBar(requireContext(), null, android.R.attr.progressBarStyleHorizontal),
                new FrameLayout.LayoutParams(-1, ActionBarIcons.dpToPx(requireContext(), 2.0F)))
                .visibility(0)
                .apply(view -> styleProgressBar(view))
                .build();

        TextView tv = new ViewBuilder<>(new TextView(requireContext()),
                new FrameLayout.LayoutParams(-1, DimenUtils.getDimensionPixelSize(requireContext(), R.dimen.ba), Gravity.BOTTOM))
                .background(R.drawable.s)
                .apply(view -> styleTextButton(view))
                .build();

        FrameLayout layout = new ViewBuilder<>(new FrameLayout(requireContext()),
                new FrameLayout.LayoutParams(-1, -1))
                .build();
        // FrameLayout draws children in the order they are added, so the progress bar and the
        // button appear on top of the WebView.
        layout.addView(webView);
        layout.addView(progressBar);
        layout.addView(tv);

        progressController = new ProgressController(progressBar);

        return layout;
    }

    @Override
    public void onActionBarCreated(TYFActionBar actionBar) {
        super.onActionBarCreated(actionBar);
        // Kept so that onReceivedTitle can update the title.
        this.actionBar = actionBar;
    }

    public final void goBack2() {
        // The callback is not turned back on here, so the next back press goes straight to the
        // activity.
        backCallback.setEnabled(false);
        requireActivity().onBackPressed();
    }
}
