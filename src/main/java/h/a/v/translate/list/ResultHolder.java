/*
 * Builds and binds one list row showing a title, a shortened URL and speak and copy buttons, with
 * every view created in code rather than from a layout. createHolder places the four views in a
 * RelativeLayout and tags them with the shared static ids; bind fills that row from a ResultItem
 * and routes clicks. Taps on speak and copy go to the optional ActionListener, a tap on the URL
 * text expands or collapses it, and long presses copy the title or the full URL.
 */
package h.a.v.translate.list;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import browser.centent.com.R;

import app.browser.data.url.UrlChecker;
import app.browser.icon.DrawableUtils;
import app.script.rules.IntentUtils;
import app.script.rules.ViewUtils;
import app.browser.ui.util.TextSizeUtils;
import lib.common.model.text.Crypto;
import lib.common.ui.item.ItemDelegate;
import lib.core.widget.click.ActionBarClickListener;
import lib.common.ui.builder.ViewBuilder;
import lib.common.ui.holder.ItemHolder;
import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.DimenUtils;
import lib.support.ui.util.ToastUtils;

public class ResultHolder extends ItemDelegate<ResultItem, ItemHolder> {

    /**
     * Ids are generated once per process and shared by every row, so bind can find views by id and
     * the layout rules can point at siblings.
     */
    public static final int speakId = ActionBarIcons.generateViewId();
    public static final int copyId = ActionBarIcons.generateViewId();
    public static final int titleId = ActionBarIcons.generateViewId();
    public static final int bodyId = ActionBarIcons.generateViewId();

    public interface ActionListener {
        void onSpeak();
        void onCopy();
    }

    public ActionListener listener;

    public ResultHolder() {
        listener = null;
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void bind(ItemHolder holder,
                         final ResultItem model) {
        final Context context = holder.getContext();

        String url = model.getUrl();

        final String title = model.getTitle();
        holder.setText(titleId,
                (title == null || title.isEmpty()) ?
                        context.getString(R.string.tt) : title);

        // A row with no URL, or one UrlChecker says to hide, shows only the title, with no URL
        // text and no buttons.
        if (url == null || url.isEmpty() || UrlChecker.shouldHide(
                context, url)) {
            holder.setVisible(bodyId, false);
            holder.setVisible(copyId, false);
            holder.setVisible(speakId, false);
        } else {
            String replacedUrl = IntentUtils
                    .displayUrl(url);
            SpannableString builder = new SpannableString(
                    replacedUrl);

            // Colors the first five characters, which is the scheme only when the displayed URL
            // starts with https.
            if (model.isSecure() && Crypto.isHttps(replacedUrl)) {
                builder.setSpan(new ForegroundColorSpan(Color.parseColor("#238e45")),
                        0,
                        5,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }

            int indexHost = replacedUrl.indexOf("://") + 3;
            int indexDir = replacedUrl.indexOf('/', indexHost);

            // Show the host in the title color
            if (indexHost < indexDir) {
                builder.setSpan(new ForegroundColorSpan(
                                ((TextView) holder.getView(titleId)).getTextColors()
                                        .getDefaultColor()),
                        indexHost,
                        indexDir,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }

            ((TextView) holder.getView(bodyId)).setText(builder);

            holder.setVisible(bodyId, true);
            holder.setVisible(copyId, true);
            // The speak button appears only for URLs of at most 512 characters.
            holder.setVisible(speakId, url.length() <= 512);
        }

        ActionBarClickListener clickListener = new ActionBarClickListener() {
            @Override
            public void onClicked(View v) {
                // Tapping the body toggles between collapsed and expanded text
                if (bodyId == v.getId() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    TextView view = (TextView) v;

                    // A collapsed view (two lines or fewer) expands to one line per 40 characters,
                    // kept between 3 and 12, and the text shrinks as the line count grows: 300
                    // characters give 7 lines at 13sp, 400 give 10 lines at 12sp, 80 give 3 lines
                    // at 14sp.
                    boolean expand = view.getMaxLines() <= 2;

                    float newSize;
                    if (expand) {
                        int newLines = Math.min(12, Math.max(
                                3, view.getText().length() / 40));
                        view.setMaxLines(newLines);
                        newSize = 14f;
                        if (newLines >= 8) {
                            newSize = 12;
                        } else if (newLines >= 5) {
                            newSize = 13;
                        }
                    } else {
                        // Any expanded view is collapsed back to two lines at the normal 14sp.
                        view.setMaxLines(2);
                        newSize = 14;
                    }
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, newSize);
                }
                // Title and body clicks also reach this point but match neither button id, so they
                // never call the listener.
                if (listener == null) {
                    return;
                }
                if (speakId == v.getId()) {
                    listener.onSpeak();
                } else if (copyId == v.getId()) {
                    listener.onCopy();
                }
            }
        };

        holder.getView(speakId).setOnClickListener(clickListener);
        holder.getView(copyId).setOnClickListener(clickListener);
        holder.getView(titleId).setOnClickListener(clickListener);
        holder.getView(bodyId).setOnClickListener(clickListener);

        holder.getView(titleId)
                .setOnLongClickListener(v -> {
                    if (title != null && !title.isEmpty()) {
                        ToastUtils.copyText(context, title, R.string.t4);
                    }
                    return true;
                });
        holder.getView(bodyId).setOnLongClickListener(v -> {
            // Copies the raw url from the model, not the shortened text shown in the row.
            ToastUtils.copyText(
                    context, url, R.string.t5);
            return true;
        });
    }

    @Override
    public ItemHolder createHolder(Context context, ViewGroup parent) {
        // Width fills the parent and height wraps the content, matching the -1 and -2 layout
        // parameter values.
        RelativeLayout view = new ViewBuilder<>(
                new RelativeLayout(context),
                new FrameLayout.LayoutParams(-1, -2))
                .build();

        int buttonSize = DimenUtils
                .getDimensionPixelSize(context, R.dimen.bc);
        int imgPadding = DimenUtils
                .getDimensionPixelSize(context, R.dimen.bb);

        ImageView speak = new ViewBuilder<>(
                new ImageView(context),
                new RelativeLayout.LayoutParams(
                        buttonSize, buttonSize))
                .id(speakId)
                .contentDescription(context.getString(R.string.mr))
                .padding(imgPadding)
                .background(R.drawable.u)
                .alignParent(152)
                .apply(v -> {
                    ViewUtils.tintIcon(v);
                    ((ImageView) v).setImageDrawable(
                            DrawableUtils.loadIcon(
                                    context, R.drawable.cs, R.string.rr));
                })
                .build();

        ImageView copy = new ViewBuilder<>(
                new ImageView(context),
                new RelativeLayout.LayoutParams(
                        buttonSize, buttonSize))
                .id(copyId)
                .contentDescription(context.getString(R.string.a1))
                .padding(imgPadding)
                .background(R.drawable.u)
                .alignParent(144)
                .addRule(4, speak.getId())
                .alignWithParentIfMissing(true)
                .apply(v -> {
                    ViewUtils.tintIcon(v);
                    ((ImageView) v).setImageDrawable(
                            DrawableUtils.loadIcon(
                                    context, R.drawable.c9,
                                    R.string.qo));
                })
                .build();

        TextView title = new ViewBuilder<>(
                new TextView(context),
                new RelativeLayout.LayoutParams(-1, -2))
                .id(titleId)
                .paddingTop(1, 12)
                .paddingBottom(1, 2)
                .paddingStart(1, 16)
                .paddingEnd(1, 4)
                .addRule(4, copy.getId())
                .apply(v -> {
                    v.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            TextSizeUtils.getTitleTextSize(context));
                    v.setLineSpacing(
                            ActionBarIcons.dpToPx(context, 2),
                            1);
                    v.setTextColor(
                            TextSizeUtils.getTitleColor(context));
                    v.setMaxLines(2);
                    v.setEllipsize(TextUtils.TruncateAt.END);
                })
                .build();

        TextView body = new ViewBuilder<>(
                new TextView(context),
                new RelativeLayout.LayoutParams(-1, -2))
                .id(bodyId)
                .paddingTop(1, 2)
                .paddingBottom(1, 2)
                .paddingStart(1, 4)
                .paddingEnd(1, 4)
                .marginStart(1, 12)
                .marginBottom(1, 8)
                .addRule(4, copy.getId())
                .addRule(32, title.getId())
                .background(R.drawable.e)
                .apply(v -> {
                    v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    v.setLineSpacing(
                            ActionBarIcons.dpToPx(context, 2),
                            1);
                    v.setTextColor(
                            TextSizeUtils.getSummaryColor(context));
                    v.setMaxLines(2);
                    v.setEllipsize(TextUtils.TruncateAt.END);
                })
                .build();

        // Children are added in this order; every rule names a sibling id, and all of them live in
        // this RelativeLayout.
        view.addView(speak);
        view.addView(copy);
        view.addView(body);
        view.addView(title);

        return new ItemHolder(view);
    }
}
