/*
 * Drives a privacy page with two rows: one opens a dialog holding a night filter slider, and the
 * other toggles secure screen. createSliderView builds the dialog's content once and caches it in
 * cachedView, so later dialogs reuse the same view. Dragging the SeekBar repaints a rounded black
 * shade over the preview text through createShade. The final position is saved as the night filter
 * alpha when the drag ends.
 */
package app.settings;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.tuyafeng.support.widget.TYFActionBar;

import browser.centent.com.R;

import lib.support.ui.dialog.AlertDialogBuilder;
import kit.list.RowAdapter;
import kit.list.RowItem;
import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.DimenUtils;
import lib.support.ui.util.ThemeColors;
import lib.support.ui.util.ToastUtils;
import kit.ui.builder.LayoutBuilder;

import app.browser.ui.util.TextSizeUtils;
import app.script.rules.ActionBarUtils;
import app.script.rules.KeyboardUtils;
import app.settings2.BrowserSettings;
import app.settings2.ToggleFlags;
import app.ui.fragment.PlaceholderFragment;
import app.browser.env.AppEnvironment;

import java.util.ArrayList;
import java.util.List;

public class PrivacyFragment extends PlaceholderFragment implements RowAdapter.RowListener {

    public final BrowserSettings settings = AppEnvironment.getSettings();
    public RowAdapter adapter;
    /**
     * Holds the slider dialog's content between openings, and stays null until the first dialog is
     * built.
     */
    public View cachedView = null;

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        List<RowItem> rows = new ArrayList<>();
        rows.add(new RowItem(1, getString(R.string.ky)));
        rows.add(new RowItem(2, getString(R.string.hl), getString(R.string.hm), settings.isSecureScreen()));

        adapter = new RowAdapter(rows);
        adapter.setRowListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onActionBarCreated(TYFActionBar actionBar) {
        ActionBarUtils.setTitle(actionBar, R.string.a9);
    }

    @Override
    public void onRowAction(View view, int position, RowItem row) {
        int rowType = row.getType();
        // Type 1 only opens the dialog and needs no row refresh.
        if (rowType == 1) {
            showSliderDialog();
            return;
        }
        if (rowType != 2) {
            return;
        }
        boolean enabled = row.isChecked();
        // The toast appears only when enabling while isFeatureChi is false on a system below
        // Android 10 (API 29); the setting is saved either way.
        if (enabled &&
                !settings.getExtendedFlags().isFeatureChi() &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ToastUtils.show(requireContext(), R.string.n3);
        }
        settings.setSecureScreen(enabled);
        adapter.notifyItemChanged(position);
        ToggleFlags.getInstance().setToggleH(true);
    }

    private void setupSeekBar(FrameLayout frameLayout, SeekBar seekBar) {
        // 154 is the top progress value, and progress is used directly as the shade's alpha, so
        // the darkest shade is 154 out of 255 rather than fully opaque.
        seekBar.setMax(154);
        seekBar.setProgressDrawable(DimenUtils.getDrawable(requireContext(), R.drawable.aj));
        seekBar.setThumb(DimenUtils.getDrawable(requireContext(), R.drawable.ak));
        seekBar.setMinimumHeight(ActionBarIcons.toPixels(requireContext(), 2.0f));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The preview is redrawn on every progress change, including programmatic ones
                // such as the initial setProgress.
                frameLayout.setForeground(createShade(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The alpha is saved once, when the drag ends, and the toggle flag is set right
                // after it.
                settings.setNightFilterAlpha(seekBar.getProgress());
                ToggleFlags.getInstance().setToggleH(true);
            }
        });
    }

    /**
     * Turns an alpha from 0 to 255 into a translucent black rounded rectangle; for example, 77
     * gives about 30% black.
     */
    public final Drawable createShade(int alpha) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(DimenUtils.getDimension(requireContext(), R.dimen.ab));
        // Only the alpha varies, and the color channels stay black.
        drawable.setColor(Color.argb(alpha, 0, 0, 0));
        return drawable;
    }

    public final void showSliderDialog() {
        // Each call builds a new dialog around the one cached view.
        AlertDialogBuilder.create(requireContext()).setView(createSliderView()).show();
    }

    public final View createSliderView() {
        if (cachedView == null) {
            // The frame must be built before the SeekBar, because setupSeekBar captures
            // frameLayout to paint the shade on it.
            LayoutBuilder<LinearLayout> llBuilder = new LayoutBuilder<>(new LinearLayout(requireContext()));
            llBuilder.height(WRAP_CONTENT)
                    .width(MATCH_PARENT)
                    .apply(ll -> ll.setOrientation(LinearLayout.VERTICAL));
            LinearLayout layout = llBuilder.build();

            LayoutBuilder<FrameLayout> frameLayoutBuilder = new LayoutBuilder<>(new FrameLayout(requireContext()));
            frameLayoutBuilder.width(MATCH_PARENT)
                    .height(WRAP_CONTENT)
                    .margin(22, 16, 22, 16, 1);
            FrameLayout frameLayout = frameLayoutBuilder.build();
            LayoutBuilder<TextView> tvBuilder = new LayoutBuilder<>(new TextView(requireContext()));
            tvBuilder.width(MATCH_PARENT)
                    .padding(0, 32, 0, 32, 1)
                    .apply(this::styleTitle);

            LayoutBuilder<SeekBar> seekBarBuilder = new LayoutBuilder<>(new SeekBar(
                    new ContextThemeWrapper(requireActivity(), R.style.q)));
            seekBarBuilder.width(MATCH_PARENT)
                    .height(WRAP_CONTENT)
                    .padding(16, 0, 16, 0, 1)
                    .margin(16, 0, 16, 16, 1)
                    .apply(seekBar -> setupSeekBar(frameLayout, seekBar));

            TextView titleText = tvBuilder.build();

            SeekBar seekBar = seekBarBuilder.build();
            frameLayout.addView(titleText);
            layout.addView(frameLayout);
            layout.addView(seekBar);
            // Setting progress after the listener is installed lets onProgressChanged draw the
            // saved shade at once. A saved value of 0 triggers no change callback, so no
            // foreground is drawn.
            seekBar.setProgress(settings.getNightFilterAlpha());
            cachedView = layout;
        } else {
            // The cached view is reused, so detach it from the previous dialog first
            ViewGroup parent = (ViewGroup) cachedView.getParent();
            parent.removeView(cachedView);
        }
        return cachedView;
    }

    private void styleTitle(TextView tv) {
        tv.setText(KeyboardUtils.getLabel());
        // 17 is Gravity.CENTER, which centers the label both horizontally and vertically.
        tv.setGravity(17);
        // The size is already in pixels, so COMPLEX_UNIT_PX keeps it from being scaled a second
        // time.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.getTextSize(requireContext()));
        tv.setTextColor(ThemeColors.resolveColor(requireContext(), R.attr.a7));
    }
}
