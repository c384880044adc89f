/*
 * Shows one URL in a WebView inside a dialog-styled fragment, with a bottom button that closes it.
 * newInstance puts the URL and title into the arguments. onCreateView builds the WebView and
 * button in code, onViewCreated configures the WebView and loads the page, and onResume sizes the
 * dialog window. Back presses walk the page history first and dismiss only when there is none.
 * Link taps load in the view only for URLs that Crypto.isWebUrl or Crypto.isInternalUrl accept,
 * and all others are dropped.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import browser.centent.com.R;

import lib.common.model.text.Crypto;
import lib.support.web.util.WebViewUtils;
import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.DimenUtils;
import lib.common.ui.builder.ViewBuilder;

import app.browser.ui.BaseContainerFragment;
import app.script.rules.ViewUtils;
import app.browser.ui.util.TextSizeUtils;

public class WebViewDialog extends BaseContainerFragment {
    /**
     * Created in onCreateView and set to null in onDestroyView, so code that reads it must allow
     * for null.
     */
    public WebView webView;
    // Navigates back inside the page before closing the dialog
    public final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        // Disabling itself before dismiss keeps this callback from taking further back presses, so
        // they pass to the dispatcher's next handler.
        @Override
        public void handleOnBackPressed() {
            if (WebViewDialog.this.webView != null && WebViewDialog.this.webView.canGoBack()) {
                WebViewDialog.this.webView.goBack();
                return;
            }
            setEnabled(false);
            WebViewDialog.this.dismiss();
        }
    };

    private void onCloseClick(View view) {
        dismiss();
    }

    /**
     * Styles the bottom bar as a bold, centred OK label in the link colour, using the shared
     * button text size; a tap dismisses.
     */
    private void styleCloseButton(TextView button) {
        button.setText(android.R.string.ok);
        button.setTextColor(DimenUtils.getColor(requireContext(), R.color.p));
        button.setGravity(Gravity.CENTER);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.getButtonTextSize(requireContext()));
        button.setOnClickListener(view ->
            WebViewDialog.this.onCloseClick(view));
    }

    /**
     * Stores url and title under fixed keys; onViewCreated reads the url key.
     */
    public static Bundle createArguments(String url, String title) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", url);
        return bundle;
    }

    /**
     * Factory that passes the values through setArguments, so they are kept when the fragment is
     * recreated.
     */
    public static WebViewDialog newInstance(String url, String title) {
        Bundle args = createArguments(url, title);
        WebViewDialog dialog = new WebViewDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Destroys the WebView before the superclass tears down the view, and clears the field so the
     * back callback sees null.
     */
    @Override
    public void onDestroyView() {
        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroyView();
    }

    /**
     * Pauses the page while the fragment is not resumed; onResume resumes it.
     */
    @Override
    public void onPause() {
        WebViewUtils.pause(this.webView);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        WebViewUtils.resume(this.webView);

        // No dialog exists when the fragment is shown embedded, so window setup is skipped then.
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        // Outside taps do not close it; the back key still can, through backCallback or the dialog
        // itself.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        // Width is the smaller of 95% of the screen width and 400dp. Example: a 1080px screen at
        // 3x density gives 1026px against 1200px, so 1026px is used; on a wide screen the 400dp
        // cap applies.
        params.width = Math.min((int) (((double) ActionBarIcons.getScreenWidth(requireContext())) * 0.95d), ActionBarIcons.dpToPx(requireContext(), 400.0f));
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a url the fragment pops the parent back stack and returns before any callback is
        // registered or any page is loaded.
        String url = getArguments() == null ? null : getArguments().getString("url");
        if (url == null || url.isEmpty()) {
            getParentFragmentManager().popBackStack();
            return;
        }
        // Tied to the view lifecycle owner, so the callback is removed when the view is destroyed.
        requireActivity()
                .getOnBackPressedDispatcher()
                .addCallback(getViewLifecycleOwner(), this.backCallback);
        this.webView.setWebChromeClient(new WebChromeClient());
        // Both overloads apply the same filter: the request-based one on newer platforms and the
        // String one on older ones. Returning true cancels the navigation, so only web or internal
        // URLs load in this view.
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && request == null) || request.getUrl() == null) ? null : request.getUrl().toString();
                if (url == null || Crypto.isWebUrl(url) || Crypto.isInternalUrl(url)) {
                    return super.shouldOverrideUrlLoading(view, request);
                }
                return true;
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (Crypto.isWebUrl(url) || Crypto.isInternalUrl(url)) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                return true;
            }
        });
        WebViewUtils.applyDefaults(this.webView);
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setLoadWithOverviewMode(false);
        // JavaScript is enabled for the page, but scripts cannot open windows on their own.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        ViewUtils.styleWebView(this.webView);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.loadUrl(url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The WebView fills the frame; the close button is added after it, so it draws on top, and
        // it is pinned at the bottom with a height of 48dp.
        this.webView = new ViewBuilder<>(
            new WebView(requireContext()),
            new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT))
                .setMargins(1, 0, 14, 0, 48)
                .build();

        TextView closeButton = new ViewBuilder<>(
            new TextView(requireContext()),
            new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ActionBarIcons.dpToPx(requireContext(), 48.0f),
                    Gravity.BOTTOM))
                .setBackground(DimenUtils.getDrawable(requireContext(), R.drawable.s))
                .apply(v -> {styleCloseButton(v);})
                .build();

        FrameLayout layout = new ViewBuilder<>(
            new FrameLayout(requireContext()),
            new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT))
                .build();
        layout.addView(this.webView);
        layout.addView(closeButton);
        return layout;
    }

    /**
     * Static accessor for the current WebView; it returns null before onCreateView and after
     * onDestroyView.
     */
    public static WebView getWebView(WebViewDialog dialog) {
        return dialog.webView;
    }
}
