/*
 * Shows a live, non-interactive preview of the browser homepage with a bottom panel of design
 * editors. The preview is a scaled-down WebView, and a radio-button row swaps the editor child
 * fragments into the panel. When the view is created, the current window bar colors are saved and
 * replaced with primaryColor. They are restored in onDestroyView. The WebView loads the URL
 * emitted by HomepageCssWriter.prepare, and any request ending in "homepage.css" is answered from
 * the app files directory. The shared DesignViewModel drives redraws: refresh regenerates the CSS
 * and reloads, reset rebuilds the dimmed background, apply clears the WebView cache, and dirty
 * closes the panel.
 */
package app.design;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import browser.centent.com.R;

import com.tuyafeng.support.widget.TYFActionBar;

import lib.core.widget.click.ActionBarClickListener;
import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.DimenUtils;
import lib.support.ui.util.ThemeColors;
import lib.support.ui.util.ViewBackgrounds;
import lib.support.web.util.WebViewUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import app.design.ui.BackgroundPickerFragment;
import app.design.ui.CustomDesignFragment;
import app.design.ui.EditOptionsFragment;
import app.design.ui.LogoFragment;
import app.design.ui.SliderSettingsFragment;
import app.browser.env.AppEnvironment;
import app.settings2.BrowserSettings;
import app.settings2.ToggleFlags;
import app.ui.fragment.ActionBarFragment;
import app.browser.ui.homepage.HomepageCssWriter;
import app.ui.lifecycle.LifecycleBinder;
import app.browser.ui.util.TextSizeUtils;
import app.script.rules.ActionBarUtils;
import app.browser.ui.view.ScaledBitmapLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;

import timber.log.Timber;

public class HomeFragment extends ActionBarFragment{
    /**
     * Fixed ARGB color applied to the status bar, navigation bar, root layout and action bar while
     * this screen is shown.
     */
    public final int primaryColor = -14540254;
    /**
     * Window values captured by saveWindowStyle before recoloring and written back by
     * applyWindowStyle, so the screen leaves the window as it found it.
     */
    public int savedNavBarColor;
    public int savedNavBarDividerColor;
    public int savedStatusBarColor;
    public int savedUiVisibility;
    public FrameLayout panelContainer;
    public WebView mWebView;
    public BrowserSettings prefs;
    /**
     * Id of the checked nav button whose editor is open, or -1 for none; kept across view
     * recreation and reapplied in onViewCreated.
     */
    public int selectedId = -1;
    public FrameLayout topContainer;
    public DesignViewModel viewModel;
    public RadioGroup navGroup;

    /**
     * Store background.
     */
    public Drawable background = null;

    /**
     * Last applied background overlay alpha, used to skip redundant updates.
     */
    public int backgroundAlpha = -1;

    /**
     * Subscriber for the URL emitted by HomepageCssWriter.prepare on the first load of the
     * preview.
     */
    private void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    /**
     * Observer of viewModel.refresh; the flag value is ignored and the wallpaper and CSS are
     * always rebuilt.
     */
    private void onDarkModeChanged(Boolean aBoolean) {
        loadWallpaper();
    }

    private void onBackgroundRefresh(Void aVoid) {
        loadBackground();
    }

    /**
     * Passing false clears only the in-memory cache and leaves the WebView's disk files in place.
     */
    private void clearWebCache(Boolean aBoolean) {
        mWebView.clearCache(false);
    }

    private void resetSelection(Boolean aBoolean) {
        selectTab(-1);
    }

    /**
     * Ignores the emitted URL and reloads the current page, so the freshly written homepage.css is
     * requested again through shouldInterceptRequest.
     */
    private void reloadWebView(String url) {
        mWebView.reload();
    }

    /**
     * End action of the slide-down in selectTab(-1); resets the nav row to its normal background
     * before the panel disappears.
     */
    private void hideBottomPanel() {
        // restore button color
        ActionBarIcons.setBackground(navGroup, ViewBackgrounds.create(requireContext(), true));

        panelContainer.setVisibility(View.GONE);
     }

    private void showBottomPanel() {
        panelContainer.setVisibility(View.VISIBLE);
    }

    /**
     * End action of the slide-up, giving the nav row the alternate background while a panel is
     * open.
     */
    private void tintNavGroup() {
        // set color for nav button background
        ActionBarIcons.setBackground(navGroup, ViewBackgrounds.createAlternate(requireContext()));
    }

    /**
     * Resetting backgroundAlpha to -1 makes applyBackgroundColor rebuild the layers, since any
     * computed alpha is 0 to 255 and can never equal -1.
     */
    private void applyBackground(BitmapDrawable drawable) {
        background = drawable;
        backgroundAlpha = -1;
        applyBackgroundColor();
    }

    public HomeFragment() {
        background = null;
        backgroundAlpha = -1;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Window colors are restored before the WebView is torn down, and mWebView is nulled so
        // late async callbacks hit the null checks in loadBackground and applyBackgroundColor.
        applyWindowStyle();
        WebViewUtils.destroy(mWebView);
        mWebView = null;
    }

    /**
     * Repaints the overlay at once with the current dim level, then regenerates the CSS and
     * reloads the page when it is written; the subscription is dropped with the view lifecycle.
     */
    public final void loadWallpaper() {
        applyBackgroundColor();

        HomepageCssWriter.prepare(requireContext())
                .observeOn(AndroidSchedulers.mainThread())
                .to(LifecycleBinder.bind(getViewLifecycleOwner()))
                .subscribe(this::reloadWebView, Timber::d);
    }

    /**
     * Writes back the values from saveWindowStyle; both methods skip pre-Lollipop, so nothing is
     * ever restored there.
     */
    public final void applyWindowStyle() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // no need to restyle window for old platforms
            return;
        }

        Window window = getActivity().getWindow();
        if (window == null) {
            return;
        }

        window.getDecorView().setSystemUiVisibility(savedUiVisibility);
        window.setStatusBarColor(savedStatusBarColor);
        window.setNavigationBarColor(savedNavBarColor);

        // The divider color API exists only from P; on older releases the saved field stays at its
        // default and is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.setNavigationBarDividerColor(savedNavBarDividerColor);
        }
    }

    public final void saveWindowStyle() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // no need to restyle window for old platforms
            return;
        }

        Window window = getActivity().getWindow();
        if (window == null) {
            return;
        }

        savedUiVisibility = window.getDecorView().getSystemUiVisibility();
        savedStatusBarColor = window.getStatusBarColor();
        savedNavBarColor = window.getNavigationBarColor();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            savedNavBarDividerColor = window.getNavigationBarDividerColor();
        }
    }

    /**
     * -1 closes the panel; any other id opens it and replaces the child fragment in R.id.bf, which
     * is panelContainer. Animations run only when the visibility actually changes state. An id
     * outside the five known buttons returns before selectedId is updated.
     */
    public final void selectTab(final int i) {
        if (i == -1) {
            if (panelContainer.getVisibility() == View.VISIBLE) {
                // Slides the panel down by its own height and only then hides it, so it stays
                // translated for the next opening animation.
                androidx.core.view.ViewCompat.animate(panelContainer)
                        .translationY(panelContainer.getHeight())
                        .withEndAction(() -> hideBottomPanel())
                        .setDuration(200L)
                        .setInterpolator(TextSizeUtils.getInterpolator())
                        .start();
            }
            selectedId = i;
        } else {
            if (panelContainer.getVisibility() == View.GONE) {
                // The start action makes the panel visible first, so the slide from the translated
                // position back to 0 is seen.
                androidx.core.view.ViewCompat.animate(panelContainer)
                        .translationY(0)
                        .withStartAction(() -> showBottomPanel())
                        .withEndAction(() -> tintNavGroup())
                        .setDuration(200L)
                        .setInterpolator(TextSizeUtils.getInterpolator())
                        .start();
            }

            // set fragment class
            Class fragmentClass = null;
            if (i == R.id.ct) {
                fragmentClass = LogoFragment.class;
            } else if (i == R.id.cr) {
                fragmentClass = BackgroundPickerFragment.class;
            } else if (i == R.id.cs) {
                    fragmentClass = CustomDesignFragment.class;
            } else if (i == R.id.cu) {
                    fragmentClass = SliderSettingsFragment.class;
            } else if (i == R.id.cq) {
                    fragmentClass = EditOptionsFragment.class;
            }

            if (fragmentClass == null) {
                return;
            }

            selectedId = i;

            // Passing a Class lets the child FragmentManager create the editor, which allows it to
            // be recreated after a configuration change.
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.bf, fragmentClass, null, null)
                    .commit();
        }
    }

    /**
     * Uses prefs.getName() as an image path. If that file exists, it is decoded off the main
     * thread at the WebView's size; otherwise the color from prefs.getColumnCount() is used, with
     * -1 meaning the theme attribute a2. Called through mWebView.post, so the size is already laid
     * out.
     */
    public final void loadBackground() {
        if (mWebView == null) {
            return;
        }

        String path = prefs.getName();
        File backgroundFile = path == null || path.isEmpty() ? null : new File(path);

        if (backgroundFile != null && backgroundFile.exists()) {
            // Sizes are read on the main thread before the work moves to the io scheduler.
            final int height = mWebView.getHeight();
            final int width = mWebView.getWidth();
            io.reactivex.rxjava3.core.Maybe.fromCallable(() -> {
                        Bitmap bitmap = ScaledBitmapLoader.decode(path, width, height);
                        // Returning null makes the Maybe complete empty, so applyBackground is not
                        // called and the previous background stays.
                        return bitmap != null ? new BitmapDrawable(bitmap) : null;
                    }).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .to(LifecycleBinder.bind(getViewLifecycleOwner()))
                    .subscribe(this::applyBackground, Timber::d);
        } else {
            int colorId = prefs.getColumnCount();
            if (colorId == -1) {
                colorId = ThemeColors.resolveColor(requireContext(), R.attr.a2);
            }
            background = new ColorDrawable(colorId);
            backgroundAlpha = -1;
            applyBackgroundColor();
        }
    }

    /**
     * Overlay alpha is max(min, dimLevel% of 255). min is 128 for a light color, 64 for a dark
     * one, and 0 when prefs.isRunning() is false. Example: dim 30 gives 0.3*255 = 76.5, cast to
     * 76. A light color then yields 128, a dark one 76. Dim 10 gives 25, which a dark color raises
     * to 64.
     */
    public final void applyBackgroundColor() {
        if (mWebView == null) {
            return;
        }
        if (background == null) {
            // No background is loaded yet, so the plain theme color is shown without an overlay,
            // and backgroundAlpha is left untouched.
            androidx.core.view.ViewCompat.setBackground(mWebView, new ColorDrawable(ThemeColors.resolveColor(requireContext(), R.attr.a2)));
            return;
        }
        // darkening wallpaper if it's set
        int min = ActionBarIcons.isLightColor(prefs.getColumnCount()) ? 128 : 64;
        if (!prefs.isRunning()) {
            min = 0;
        }
        int numLoaded = Math.max(min, (int) ((viewModel.getColorDesign().getDimLevel() / 100f) * 255));
        if (backgroundAlpha == numLoaded) {
            return;
        }
        backgroundAlpha = numLoaded;
        // The background is drawn first with the translucent black layer on top, which darkens it
        // by backgroundAlpha/255.
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{
                background,
                new ColorDrawable(Color.argb(backgroundAlpha, 0, 0, 0))
        });
        androidx.core.view.ViewCompat.setBackground(mWebView, drawable);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        // Must run before the recoloring below, or the primary colors would be saved and later
        // "restored".
        saveWindowStyle();

        // set colors for action bar, tabs, screen
        ActionBarIcons.setStatusBarColor(getActivity(), primaryColor);
        ActionBarIcons.setNavigationBarColor(getActivity(), primaryColor);
        ActionBarIcons.setBackground(rootLayout, new ColorDrawable(primaryColor));

        // fetch layouts and view
        topContainer = view.findViewById(R.id.be);
        panelContainer = view.findViewById(R.id.bf);
        navGroup = view.findViewById(R.id.cv);

        // check(-1) clears the group, so a fresh view starts with nothing checked.
        navGroup.check(selectedId);
        // Reopens the panel without animation when an editor was open before the view was
        // recreated.
        if (selectedId != -1) panelContainer.setVisibility(View.VISIBLE);

        // set button color
        ActionBarIcons.setBackground(navGroup, ViewBackgrounds.create(requireContext(), true));
        // update button color for panel
        ActionBarIcons.setBackground(panelContainer, ViewBackgrounds.create(requireContext(), true));

        int childCount = navGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = navGroup.getChildAt(i);
            // Tapping the already open button closes the panel and unchecks it; tapping another
            // one switches the editor.
            childAt.setOnClickListener(new ActionBarClickListener() {
                @Override
                public void onClicked(View view) {
                    if (HomeFragment.this.selectedId == view.getId()) {
                        HomeFragment.this.selectTab(-1);
                        HomeFragment.this.navGroup.clearCheck();
                        return;
                    }
                    HomeFragment.this.selectTab(view.getId());
                    HomeFragment.this.navGroup.check(view.getId());
                }
            });
        }

        // Must come after topContainer is found and before the observers and the post below, which
        // all use mWebView.
        createWebView();
        HomepageCssWriter.prepare(requireContext())
                .observeOn(AndroidSchedulers.mainThread())
                .to(LifecycleBinder.bind(getViewLifecycleOwner()))
                .subscribe(this::loadUrl, Timber::d);

        // view model observers
        viewModel.refresh.observe(getViewLifecycleOwner(), aBoolean -> onDarkModeChanged(aBoolean));
        viewModel.reset.observe(getViewLifecycleOwner(), aVoid -> onBackgroundRefresh(aVoid));
        viewModel.apply.observe(getViewLifecycleOwner(), aBoolean -> clearWebCache(aBoolean));
        viewModel.dirty.observe(getViewLifecycleOwner(), aBoolean -> resetSelection(aBoolean));

        // load the background once the web view has been laid out
        final HomeFragment self = this;
        // Posting defers the call until after layout, so loadBackground reads a non-zero WebView
        // size for the scaled decode.
        mWebView.post(() -> self.loadBackground());

        // if theme is already applied hide the hint
        if ("about:home".equals(prefs.getHomeUrl())) {
            view.findViewById(R.id.cf).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.cf).setVisibility(View.VISIBLE);

            view.findViewById(R.id.es).setOnClickListener(new ActionBarClickListener() {
                @Override
                public void onClicked(View view) {
                    View view2 = HomeFragment.this.getView();
                    if (view2 != null) {
                        final View findViewById = view2.findViewById(R.id.cf);
                        androidx.core.view.ViewCompat.animate(findViewById)
                                .alpha(0)
                                .translationY(-100)
                                .setDuration(240)
                                .withEndAction(() -> findViewById.setVisibility(View.GONE))
                                .start();
                    }

                    // apply theme
                    HomeFragment.this.prefs.setHomeUrl("about:home");
                    ToggleFlags.getInstance().setToggleH(true);
                }
            });
        }

    }

    @Override
    public View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return layoutInflater.inflate(R.layout.q, viewGroup, false);
    }

    @Override
    public void onActionBarCreated(TYFActionBar actionBar) {
        super.onActionBarCreated(actionBar);
        ActionBarUtils.setTitle(actionBar, R.string.oh);
        actionBar.setBackgroundColor(primaryColor);
        actionBar.setContentColor(-1);
    }

    /**
     * Serves files/homepage.css to the preview. A missing file yields null, which lets the WebView
     * handle the request itself. The no-cache header makes every reload fetch the current file,
     * and response headers can only be set from Lollipop.
     */
    public final WebResourceResponse buildHomepageCss() {
        WebResourceResponse response = null;
        try {
            String filePath = new File(requireContext().getFilesDir(), "homepage.css").getAbsolutePath();
            response = new WebResourceResponse("text/css", "UTF-8", new BufferedInputStream(new FileInputStream(filePath)));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Cache-Control", "no-cache");
                headers.put("Access-Control-Allow-Origin", "*");
                headers.put("Content-Type", "text/css");
                response.setResponseHeaders(headers);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Builds the preview WebView inside topContainer. Consuming every touch blocks scrolling and
     * taps, and the view is scaled to 95%. JavaScript and file access are enabled for the page.
     * Both shouldInterceptRequest overloads are overridden so older and newer WebView versions
     * route homepage.css the same way.
     */
    @SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled"})
    public final void createWebView() {
        mWebView = new WebView(requireContext());
        topContainer.addView(mWebView);

        // dont allow scrolling the web page
        mWebView.setOnTouchListener((v, event) -> true);

        // hide scroll bars
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);

        // transparent background
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        // apply scale
        mWebView.setScaleX(0.95F);
        mWebView.setScaleY(0.95F);

        // the preview is not interactive
        mWebView.setClickable(false);
        mWebView.setFocusable(false);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(true);
        }
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (request.getUrl().toString().endsWith("homepage.css")) {
                    return HomeFragment.this.buildHomepageCss();
                }
                return null;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (url == null) {
                    return null;
                }
                if (url.endsWith("homepage.css")) {
                    return HomeFragment.this.buildHomepageCss();
                }
                return null;
            }
        });
        // rounded corners
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Rounds the outline with radius R.dimen.ab; setClipToOutline then clips the page
            // content to those corners.
            mWebView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                            DimenUtils.getPixelSize(HomeFragment.this.requireContext(), R.dimen.ab));
                }
            });
            mWebView.setClipToOutline(true);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // retrieve view model
        viewModel = new androidx.lifecycle.ViewModelProvider(requireActivity()).get(DesignViewModel.class);
        // retrieve shared prefs
        prefs = AppEnvironment.getSettings();

        // Turns on toggles G and F while this screen exists; onDestroy sets G to true again.
        ToggleFlags.getInstance()
                .setToggleG(true)
                .setToggleF(true);
    }

    @Override
    public void onDestroy() {
        ToggleFlags.getInstance().setToggleG(true);
        // Clears the container and destroys any WebView still held before the fragment goes away.
        topContainer.removeAllViews();
        WebViewUtils.destroy(mWebView);
        mWebView = null;
        super.onDestroy();
    }
}
