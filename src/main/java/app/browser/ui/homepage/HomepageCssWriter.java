/*
 * Builds the home page as two strings, a stylesheet and an HTML body, and writes both into the
 * app's files directory. The stylesheet comes from the logo, search bar, favourite, colour and
 * background design settings; the body comes from the logo setting, the text and the saved
 * favourites. prepare wraps write in an Observable on the I/O scheduler; write builds the CSS,
 * then loads favourites from a fresh BookmarkDatabase and builds the HTML. The HTML links the CSS
 * by file name only, so both files must sit in the same directory.
 */
package app.browser.ui.homepage;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import app.browser.data.db.BookmarkDatabase;
import app.browser.data.request.BookmarkRequest;
import app.browser.env.AppEnvironment;
import app.design.BackgroundDesign;
import app.design.ColorDesign;
import app.design.FavoriteDesign;
import app.design.LogoDesign;
import app.design.SearchBarDesign;
import app.design.storage.BackgroundImages;
import app.settings2.BrowserSettings;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Generates the browser's home page ("about:home") from the design settings: {@code <filesDir>/homepage.css} with the
 * styles and {@code <filesDir>/homepage.html} with the logo, search bar, text and favourites area.
 */
public final class HomepageCssWriter {
    public static final String CSS_FILE = "homepage.css";
    public static final String HTML_FILE = "homepage.html";

    private HomepageCssWriter() {
    }

    /**
     * Writes both files on an I/O thread and emits the URL of the home page.
     */
    public static Observable<String> prepare(Context context) {
        // The application context is kept because the callable runs later on another thread and
        // must not hold on to an Activity.
        final Context app = context.getApplicationContext();
        // Settings are read inside the callable, at subscription time; an IOException from write
        // reaches the subscriber's onError.
        return Observable.fromCallable(() -> write(app, AppEnvironment.getSettings()))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Writes the files now and returns the page's URL.
     */
    public static synchronized String write(Context context, BrowserSettings settings) throws IOException {
        // synchronized keeps two callers from interleaving their output into the same two files.
        File dir = context.getFilesDir();
        writeFile(new File(dir, CSS_FILE), buildCss(context, settings));
        File html = new File(dir, HTML_FILE);
        writeFile(html, buildHtml(settings, loadFavorites(context)));
        // The page is addressed by a file URL, so its relative link to homepage.css resolves in
        // the same directory.
        return "file://" + html.getAbsolutePath();
    }

    private static void writeFile(File file, String text) throws IOException {
        // The stream truncates any existing file, and the writer is closed even when the write
        // fails.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write(text);
        }
    }

    static boolean isLight(int color) {
        // -1, which buildCss treats as no background colour, and fully transparent colours both
        // count as light, so the text defaults to dark.
        if (color == -1 || Color.alpha(color) == 0) {
            return true;
        }
        // Weighted luminance runs from 0 to 255: white gives 255 (light), while mid grey 0x808080
        // gives 128 (dark).
        double lum = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return lum >= 160;
    }

    private static String rgba(int rgb, int opacityPercent) {
        // Locale.US keeps the decimal point a dot: rgba(0xFF202124, 40) gives
        // "rgba(32,33,36,0.40)". The colour's own alpha is ignored.
        return String.format(Locale.US, "rgba(%d,%d,%d,%.2f)", Color.red(rgb), Color.green(rgb), Color.blue(rgb),
                opacityPercent / 100f);
    }

    public static String buildCss(Context context, BrowserSettings settings) {
        LogoDesign logo = settings.getFileStore();
        SearchBarDesign bar = settings.getEngineConfig();
        FavoriteDesign fav = settings.getFlagsBase();
        ColorDesign color = settings.getSyncResult();
        BackgroundDesign options = settings.getViewFlags();
        int bgColor = settings.getColumnCount();
        String image = settings.getName();
        boolean hasImage = !TextUtils.isEmpty(image) && new File(image).exists();

        // An explicit colour override wins; otherwise dark text is chosen only for a light plain
        // background, and a background image always gets light text.
        boolean darkText = color.isOverride() ? color.isDarkText() : (!hasImage && isLight(bgColor));
        int textColor = darkText ? 0xFF202124 : 0xFFFFFFFF;
        int fieldColor = darkText ? 0xFFFFFFFF : 0xFF303134;

        StringBuilder css = new StringBuilder();
        css.append("html,body{margin:0;padding:0;min-height:100%;}\n");
        css.append("body{font-family:sans-serif;text-align:center;color:").append(rgba(textColor, 100)).append(';');
        // Both the chosen image path and the stored background file must exist; the CSS names the
        // stored file by file name only, so it is looked up next to homepage.css.
        if (hasImage && BackgroundImages.getFile(context).exists()) {
            css.append("background:url('").append(BackgroundImages.FILE_NAME).append("') center/cover no-repeat fixed;");
        } else if (bgColor != -1) {
            css.append("background-color:").append(rgba(bgColor, 100)).append(';');
        } else {
            css.append("background-color:transparent;");
        }
        css.append("}\n");
        // The fixed overlay darkens only an image background: a dim level of 35 gives alpha 0.35,
        // and without an image the alpha is 0.
        css.append(".dim{position:fixed;left:0;top:0;right:0;bottom:0;z-index:-1;background:rgba(0,0,0,")
                .append(String.format(Locale.US, "%.2f", hasImage ? color.getDimLevel() / 100f : 0f)).append(");}\n");
        // The content starts higher (8vh) when that background option is visible, and at 22vh
        // otherwise.
        css.append("#content{padding-top:").append(options.isVisible() ? "8vh" : "22vh").append(";}\n");

        // logo
        css.append("#logo{opacity:").append(String.format(Locale.US, "%.2f", logo.getOpacity() / 100f)).append(';');
        // The font size never drops below 10px.
        css.append("font-size:").append(Math.max(10, logo.getLogoSize())).append("px;");
        css.append("font-weight:").append(logo.isBold() ? "bold" : "normal").append(';');
        css.append("font-style:").append(logo.isItalic() ? "italic" : "normal").append(";}\n");
        // A stored width or height of 0 means auto sizing.
        String w = logo.getWidth() == 0 ? "auto" : logo.getWidth() + "px";
        String h = logo.getHeight() == 0 ? "auto" : logo.getHeight() + "px";
        css.append("#logo img,#logo .logo-default{width:").append(w).append(";height:").append(h)
                .append(";max-width:90%;}\n");
        css.append("#logo .logo-default{display:inline-block;min-width:48px;min-height:48px;border-radius:50%;")
                .append("background:").append(rgba(textColor, 80)).append(";}\n");

        // search bar
        css.append("#search{margin:").append(bar.getSpacing() / 4f).append("vh auto;width:86%;}\n");
        // Spacing is counted in quarter vh and blur in fifths of a pixel: spacing 40 gives a
        // 10.0vh margin and blur 25 gives blur(5.0px). The field's fill uses the bar's opacity as
        // a percentage.
        css.append("#search input{box-sizing:border-box;width:100%;height:44px;padding:0 16px;font-size:16px;")
                .append("color:").append(rgba(darkText ? 0xFF202124 : 0xFFFFFFFF, 100)).append(';')
                .append("background:").append(rgba(fieldColor, bar.getOpacity())).append(';')
                .append("border:").append(bar.getThickness()).append("px solid ").append(rgba(textColor, 40)).append(';')
                .append("border-radius:").append(bar.isRounded() ? "22px" : "4px").append(';')
                .append("backdrop-filter:blur(").append(bar.getBlur() / 5f).append("px);")
                .append("-webkit-backdrop-filter:blur(").append(bar.getBlur() / 5f).append("px);}\n");

        // text block
        css.append("#text{display:").append(options.isEnabled() ? "block" : "none")
                .append(";margin:12px auto;width:86%;white-space:pre-wrap;}\n");

        // favourites
        int icon = fav.getIconSize() == 0 ? 46 : fav.getIconSize();
        // An icon size or spacing of 0 falls back to 46px icons and 24px spacing.
        int spacing = fav.getSpacing() == 0 ? 24 : fav.getSpacing();
        css.append("#favorites{display:flex;flex-wrap:wrap;justify-content:center;margin:16px auto;width:92%;opacity:")
                .append(String.format(Locale.US, "%.2f", fav.getOpacity() / 100f)).append(";}\n");
        // Each tile is 16px wider than its icon and gets half the spacing as margin on every side:
        // 46 and 24 give a 62px tile with 12px margins, so neighbouring tiles sit 24px apart.
        css.append(".fav{color:inherit;text-decoration:none;margin:").append(spacing / 2).append("px;width:").append(icon + 16).append("px;}\n");
        // The icon's line-height equals its height so the one-letter initial, drawn at half the
        // icon size, is centred vertically.
        css.append(".fav .icon{width:").append(icon).append("px;height:").append(icon)
                .append("px;line-height:").append(icon).append("px;font-size:").append(icon / 2).append("px;margin:auto;border-radius:25%;background:").append(rgba(textColor, 30)).append(";}\n");
        css.append(".fav .title{display:").append(fav.isShowTitles() ? "block" : "none")
                .append(";font-size:12px;overflow:hidden;text-overflow:ellipsis;white-space:nowrap;}\n");
        css.append(".fav .label{display:").append(fav.isShowLabels() ? "block" : "none")
                .append(";font-size:10px;opacity:.7;overflow:hidden;white-space:nowrap;}\n");
        return css.toString();
    }

    private static String escape(String text) {
        // Null text becomes empty, and HTML special characters are encoded.
        return TextUtils.htmlEncode(text == null ? "" : text);
    }

    public static String buildLogo(BrowserSettings settings) {
        String value = settings.getLogoValue();
        // Types 1 and 3 use the value directly, or a line break when it is empty; type 2 is
        // escaped text, type 4 a blank line, and any other type the round placeholder styled in
        // buildCss.
        switch (settings.getLogoType()) {
            case 1:
            case 3:
                return TextUtils.isEmpty(value) ? "<br>" : value;
            case 2:
                return escape(value);
            case 4:
                return "<br>";
            default:
                return "<div class=\"logo-default\"></div>";
        }
    }

    private static List<BookmarkRequest> loadFavorites(Context context) {
        // A new database is opened on each call and closed in finally; a read failure yields no
        // favourites, so the page is still written.
        BookmarkDatabase db = new BookmarkDatabase(context);
        try {
            return db.getFavorites();
        } catch (RuntimeException e) {
            Timber.e(e);
            return new ArrayList<>();
        } finally {
            db.close();
        }
    }

    private static String buildFavorites(List<BookmarkRequest> favorites) {
        StringBuilder out = new StringBuilder();
        for (BookmarkRequest favorite : favorites) {
            String url = favorite.getUrl() == null ? "" : favorite.getUrl();
            String title = TextUtils.isEmpty(favorite.getTitle()) ? url : favorite.getTitle();
            String host = Uri.parse(url).getHost();
            out.append("<a class=\"fav\" href=\"").append(escape(url)).append("\"><div class=\"icon\">")
                    .append(escape(title.isEmpty() ? "" : title.substring(0, 1).toUpperCase(Locale.ROOT)))
                    .append("</div><div class=\"title\">").append(escape(title))
                    .append("</div><div class=\"label\">").append(escape(host == null ? url : host))
                    .append("</div></a>");
        }
        return out.toString();
    }

    public static String buildHtml(BrowserSettings settings, List<BookmarkRequest> favorites) {
        StringBuilder html = new StringBuilder();
        // The text and favourites are escaped, and the logo comes from buildLogo; the search form
        // sends its query as q to about:search.
        html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">")
                .append("<title>Home</title><link rel=\"stylesheet\" href=\"").append(CSS_FILE).append("\"></head>")
                .append("<body><div class=\"dim\"></div><div id=\"content\">")
                .append("<div id=\"logo\">").append(buildLogo(settings)).append("</div>")
                .append("<form id=\"search\" action=\"about:search\"><input type=\"search\" name=\"q\"></form>")
                .append("<div id=\"text\">").append(escape(settings.getText())).append("</div>")
                .append("<div id=\"favorites\">").append(buildFavorites(favorites)).append("</div>")
                .append("</div></body></html>");
        return html.toString();
    }
}
