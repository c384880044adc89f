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

import b.a.b_2;

import browser.centent.com.R;

import lib.support.web.util.Crypto;
import lib.support.web.util.WebViewUtils;
import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.DimenUtils;
import lib.support.ui.view.ViewBuilder;

import app.browser.ui.BaseContainerFragment;
import app.script.rules.ViewUtils;
import app.browser.ui.style.TextSizeUtils;

public class WebViewDialog extends BaseContainerFragment {
    public WebView webView;
    // Navigates back inside the page before closing the dialog
    public final b_2 backCallback = new b_2(true) {
        @Override
        public void b() {
            if (WebViewDialog.this.webView != null && WebViewDialog.this.webView.canGoBack()) {
                WebViewDialog.this.webView.goBack();
                return;
            }
            f(false);
            WebViewDialog.this.W2();
        }
    };

    private void onCloseClick(View view) {
        W2();
    }

    private void styleCloseButton(TextView button) {
        button.setText(android.R.string.ok);
        button.setTextColor(DimenUtils.getColor(c0(), R.color.p));
        button.setGravity(Gravity.CENTER);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.getButtonTextSize(c0()));
        button.setOnClickListener(view ->
            WebViewDialog.this.onCloseClick(view));
    }

    public static Bundle createArguments(String url, String title) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", url);
        return bundle;
    }

    public static WebViewDialog newInstance(String url, String title) {
        Bundle args = createArguments(url, title);
        WebViewDialog dialog = new WebViewDialog();
        dialog.E2(args);
        return dialog;
    }

    @Override
    public void A1() {
        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
        super.A1();
    }

    @Override
    public void J1() {
        WebViewUtils.pause(this.webView);
        super.J1();
    }

    @Override
    public void O1() {
        super.O1();
        WebViewUtils.resume(this.webView);

        Dialog dialog = Y2();
        if (dialog == null) {
            return;
        }
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = Math.min((int) (((double) ActionBarIcons.getScreenWidth(c0())) * 0.95d), ActionBarIcons.dpToPx(c0(), 400.0f));
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String url = r0() == null ? null : r0().getString("url");
        if (url == null || url.isEmpty()) {
            G0().Y0();
            return;
        }
        e0()
                .o()
                .a(W0(), this.backCallback);
        this.webView.setWebChromeClient(new WebChromeClient());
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
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        ViewUtils.styleWebView(this.webView);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.loadUrl(url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.webView = new ViewBuilder<>(
            new WebView(c0()),
            new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT))
                .setMargins(1, 0, 14, 0, 48)
                .build();

        TextView closeButton = new ViewBuilder<>(
            new TextView(c0()),
            new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ActionBarIcons.dpToPx(c0(), 48.0f),
                    Gravity.BOTTOM))
                .setBackground(DimenUtils.getDrawable(c0(), R.drawable.s))
                .apply(v -> {styleCloseButton(v);})
                .build();

        FrameLayout layout = new ViewBuilder<>(
            new FrameLayout(c0()),
            new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT))
                .build();
        layout.addView(this.webView);
        layout.addView(closeButton);
        return layout;
    }

    public static WebView getWebView(WebViewDialog dialog) {
        return dialog.webView;
    }
}
