/*
 * Builds the fixed layout of one slider row in code: a one-line title, a value label, a seek bar,
 * and a rounded box of sample text. All four children get static ids that SliderDelegate uses to
 * find and fill them. Building happens once, in the three-argument constructor, which the shorter
 * constructors delegate to.
 */
package app.storage.list;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import browser.centent.com.R;

import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.DimenUtils;
import lib.core.widget.util.ShapeUtils;
import lib.support.ui.util.ThemeColors;
import lib.common.ui.builder.ViewBuilder;
import app.browser.ui.util.TextSizeUtils;

public class SliderRowView extends RelativeLayout {

    /**
     * Generated once per process and shared by every row, so they only need to be unique within a
     * single row.
     */
    public static final int titleId = ActionBarIcons.generateViewId(), seekBarId = ActionBarIcons.generateViewId(),
            valueId = ActionBarIcons.generateViewId(), subtitleId = ActionBarIcons.generateViewId();

    public SliderRowView(Context context) {
        this(context, null);
    }

    public SliderRowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SliderRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Final because the constructor calls it, so a subclass cannot override a method that runs
     * before the subclass's own fields are set.
     */
    public final void initViews() {
        final Context context = getContext();

        final int topPadding = ActionBarIcons.dpToPx(context, 20);
        final int horizontalPadding = ActionBarIcons.dpToPx(context, 16);

        setPadding(horizontalPadding, topPadding, horizontalPadding, topPadding);

        ActionBarIcons.setBackground(this, DimenUtils.getDrawable(context, R.drawable.s));

        TextView title = new ViewBuilder<>(new TextView(context),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                .setId(titleId)
                .configure(new ViewBuilder.Setup<TextView>() {
                    @Override
                    public void apply(TextView view) {
                        view.setTextColor(ThemeColors.resolveColor(context, R.attr.a7));
                        view.setMaxLines(1);
                        view.setLines(1);
                        // The size helpers return pixels, hence COMPLEX_UNIT_PX rather than sp.
                        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.getNormalTextSize(context));
                        view.setEllipsize(TextUtils.TruncateAt.END);
                    }
                }).build();
        TextView value = new ViewBuilder<>(new TextView(context),
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
                .setId(valueId)
                .align(1)
                .addRule(32, titleId)
                .paddingVertical(1, 2)
                .configure(new ViewBuilder.Setup<TextView>() {
                    @Override
                    public void apply(TextView view) {
                        // The 32 dp minimum width stops short values from narrowing the label.
                        view.setMinWidth(ActionBarIcons.dpToPx(context, 32));
                        view.setTextColor(ThemeColors.resolveColor(context, R.attr.a8));
                        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.getNormalTextSize(context));
                        view.setEllipsize(TextUtils.TruncateAt.END);
                        view.setGravity(Gravity.CENTER);
                    }
                }).build();

        // Shifts the seek bar by half a text line minus 3 dp. For example, a 40 px line height at
        // 3x density gives -9 + 20 = 11 px.
        int marginTop = -ActionBarIcons.dpToPx(context, 3) + TextSizeUtils.getTextLineHeight(context) / 2;

        // The seek bar is created with a themed context so that the style applies at construction,
        // before its progress and thumb drawables are replaced below.
        SeekBar seekBar = new ViewBuilder<>(new SeekBar(new ContextThemeWrapper(context, R.style.q)),
                new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                .setId(seekBarId)
                .align(8)
                .addRule(2, valueId)
                .addRule(16, valueId)
                .setMarginTop(marginTop)
                .configure(new ViewBuilder.Setup<SeekBar>() {
                    @Override
                    public void apply(SeekBar seekBar) {
                        seekBar.setProgressDrawable(DimenUtils.getDrawable(context, R.drawable.aj));
                        seekBar.setThumb(DimenUtils.getDrawable(context, R.drawable.ak));
                    }
                }).build();
        TextView subtitle = new ViewBuilder<>(new TextView(context),
                new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                .setId(subtitleId)
                .addRule(32, valueId)
                .setMarginTop(ActionBarIcons.dpToPx(context, 12))
                .padding(1, 16)
                .setBackground(ShapeUtils.createRoundedRect(0x30808080, DimenUtils.getDimension(context, R.dimen.ac)))
                .configure(new ViewBuilder.Setup<TextView>() {
                    @Override
                    public void apply(TextView view) {
                        // Minimum height of 36 dp, with up to three lines of large text that are
                        // ellipsized beyond that; SliderDelegate also resizes this text while the
                        // user drags.
                        view.setMinHeight(ActionBarIcons.dpToPx(context, 36));
                        view.setTextColor(ThemeColors.resolveColor(context, R.attr.a7));
                        view.setMaxLines(3);
                        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.getLargeTextSize(context));
                        view.setEllipsize(TextUtils.TruncateAt.END);
                    }
                }).build();

        // The layout rules above refer to titleId and valueId, so these siblings must all be added
        // to this same layout.
        addView(title);
        addView(value);
        addView(seekBar);
        addView(subtitle);

        // The row takes focus only when no child wants it, so the seek bar can receive focus and
        // SliderDelegate's focus-loss commit can fire.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

}
