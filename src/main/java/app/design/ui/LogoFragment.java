/*
 * Lets the user choose and tune the new-tab logo, whose kind is the integer logo type kept in
 * settings. Type 0 is reset, 1 an imported image, 2 plain text, 3 HTML and 4 a bare "<br>". The
 * options dialog picks a kind, and each path writes the type and value to settings, sets toggle G,
 * rebuilds the item list and refreshes the view model. Text and HTML are also saved to files
 * through prefs on a background thread, so later edits can be prefilled from them. Slider and
 * style rows edit the shared LogoDesign and push it with updateLogo.
 */
package app.design.ui;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentManager;

import core.common.ui.result.PickImageContract;
import lib.support.ui.dialog.AlertDialogBuilder;
import lib.support.ui.util.ArrayUtils;
import lib.support.ui.util.DimenUtils;
import lib.support.ui.util.FragmentUtils;

import app.settings.TextEditFragment;
import app.script.rules.ImageImporter;
import app.script.rules.PathUtils;
import app.script.rules.TaskRunner;
import app.ui.lifecycle.LifecycleBinder;
import app.settings2.TextFileStore;
import app.settings2.ToggleFlags;
import app.design.LogoDesign;
import app.design.ui.model.item.DesignItem;
import app.design.ui.model.item.SliderItem;
import app.design.ui.list.item.SubtitleItem;

import browser.centent.com.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LogoFragment extends DesignBaseFragment {

	public TextFileStore prefs;
	public LogoDesign logoDesign;

	/**
	 * Registered as a field initializer because AndroidX requires result launchers to be
	 * registered before the fragment is created. A picked Uri goes to importLogo.
	 */
	public final ActivityResultLauncher<Void> imagePicker = registerForActivityResult(new PickImageContract(), this::importLogo);

    public final void openTextEditor() {
        FragmentManager parentFm = getParentFragment() == null ? getParentFragmentManager() : getParentFragment().getParentFragmentManager();
        parentFm.setFragmentResultListener("edit_text_result", this, (rk, res) -> onEditTextResult(parentFm, rk, res));
        // The current value is used as the prefill only when the logo is already HTML. Otherwise
        // the last saved HTML file is used, read with an empty default.
        String initial = settings.getLogoType() == 3 ? settings.getLogoValue() : null;
        if (initial == null || initial.isEmpty()) {
            initial = prefs.readOrDefault("KEY_LOGO_HTML", "");
        }
        FragmentUtils.launch(getParentFragment(), TextEditFragment.class, TextEditFragment.buildArguments(getString(R.string.ib), initial, getString(R.string.ib)));
    }

    /**
     * Restores type 0 with size defaults of width 72, height 0 and opacity 0. The list is rebuilt
     * because the visible rows depend on the type.
     */
    public final void resetLogo() {
        settings.setLogoType(0);
        settings.setLogoValue(null);
        ToggleFlags.getInstance().setToggleG(true);
        logoDesign.setWidth(72);
        logoDesign.setHeight(0);
        logoDesign.setOpacity(0);
        itemAdapter.setItems(createItems());
        viewModel.updateLogo(logoDesign);
    }

    /**
     * Positions follow the order of the R.array.f entries. Position 0 resets, 1 opens the image
     * picker, 2 edits plain text, 3 opens the HTML editor and 4 stores "<br>" as type 4.
     */
    private void onOptionSelected(AdapterView parent, View v, int position, long id) {
        switch (position) {
            case 0:
                resetLogo();
                return;
            case 1:
                try {
                    this.imagePicker.launch(null);
                    return;
                } catch (ActivityNotFoundException e) {
                    Timber.d(e);
                    return;
                }
            case 2:
                showLogoEditor(false);
                return;
            case 3:
                openTextEditor();
                return;
            case 4:
                settings.setLogoValue("<br>");
                settings.setLogoType(4);
                itemAdapter.setItems(createItems());
                ToggleFlags.getInstance().setToggleG(true);
                viewModel.refresh();
                return;
            default:
                return;
        }
    }

    public final void showOptionsMenu() {
        // The current logo type is passed as the checked index, so the dialog shows the active
        // kind selected.
        AlertDialogBuilder.create(requireContext()).setTitle(R.string.ox).setSingleChoiceItems(R.array.f, settings.getLogoType(), (parent, view, position, id) -> onOptionSelected(parent, view, position, id)).show();
    }

    public final void showLogoEditor(boolean html) {
        String current;
        int logoType = settings.getLogoType();
        // Prefill with the current logo if it is of the edited kind, else with the last saved one
        if ((logoType == 2 && !html) || (html && logoType == 3)) {
            current = settings.getLogoValue();
        } else {
            current = null;
        }
        if (current == null || current.isEmpty()) {
            current = prefs.readOrDefault(html ? "KEY_LOGO_HTML" : "KEY_LOGO_TEXT", "");
        }
        AlertDialogBuilder.create(requireContext()).setTitle(html ? R.string.ib : R.string.s3).setInput(0, current, "", 4).setPositiveButton(android.R.string.ok, (v, res) -> onLogoDialogResult(html, v, res)).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Only a non-null value changes anything. When html is false the value becomes a type 2 logo.
     * When html is true and the value is contained in the bundled asset img tag, for example the
     * tag itself, nothing is stored, but toggle G is still set and the view refreshes. Any other
     * HTML value becomes type 3.
     */
    private void onLogoDialogResult(boolean html, View v, AlertDialogBuilder.Result result) {
        String value = result.values[0];
        if (value != null) {
            if (!html || "<img class=\"smaller\" src=\"file:///android_asset/logo.svg\" />".contains(value)) {
                if (!html) {
                    settings.setLogoType(2);
                    settings.setLogoValue(value);
                    itemAdapter.setItems(createItems());
                    // The file write runs off the main thread, while settings are already updated.
                    TaskRunner.runInBackground(() -> saveLogoText(value));
                }
            } else {
                settings.setLogoValue(value);
                settings.setLogoType(3);
                itemAdapter.setItems(createItems());
                TaskRunner.runInBackground(() -> saveLogoHtml(value));
            }
            ToggleFlags.getInstance().setToggleG(true);
            viewModel.refresh();
        }
    }

    private void importLogo(Uri uri) {
        // Import results are observed on the main thread because showLogoImage changes settings,
        // the adapter and the view model. Import errors are only logged.
        ImageImporter.importImage(requireContext(), uri, "logo", ".png").observeOn(AndroidSchedulers.mainThread()).compose(LifecycleBinder.bind(getLifecycle())).subscribe(this::showLogoImage, Timber::d);
    }

    private void showLogoImage(String path) {
        settings.setLogoType(1);
        settings.setLogoValue("<img class=\"smaller\" src=\"file://" + path + "\" />");
        ToggleFlags.getInstance().setToggleG(true);
        logoDesign.setWidth(80);
        logoDesign.setHeight(80);
        logoDesign.setOpacity(100);
        itemAdapter.setItems(createItems());
        viewModel.refreshPreview();
        viewModel.updateLogo(logoDesign);
    }

    private void saveLogoText(String text) {
        prefs.writeText("KEY_LOGO_TEXT", text);
    }

    private void saveLogoHtml(String html) {
        prefs.writeText("KEY_LOGO_HTML", html);
    }

    private void saveEditedHtml(String html) {
        prefs.writeText("KEY_LOGO_HTML", html);
    }

    private void onEditTextResult(FragmentManager parentFm, String requestKey, Bundle result) {
        String text = result.getString("text", null);
        if (text != null) {
            // An empty result is shown as "<br>", but the raw text, even when empty, is what gets
            // saved to the HTML file.
            settings.setLogoValue(text.isEmpty() ? "<br>" : text);
            settings.setLogoType(3);
            itemAdapter.setItems(createItems());
            ToggleFlags.getInstance().setToggleG(true);
            viewModel.refresh();
            TaskRunner.runInBackground(() -> saveEditedHtml(text));
        }
        parentFm.clearFragmentResult("edit_text_result");
    }

    @Override
    public List<DesignItem> createItems() {
        // The rows shown depend on the logo type. Types 0 and 1 get height, width and opacity
        // sliders, type 2 gets a font size slider and a style row, and types 3 and 4 get only the
        // picker row.
        int logoType = settings.getLogoType();
        List<DesignItem> items = new ArrayList<>();
        items.add(DesignItem.newAction(1).setTitle(getString(R.string.ox)).setIcon(DimenUtils.getDrawable(requireContext(), R.drawable.ch)).setSubtitle(ArrayUtils.getArrayItem(requireContext(), R.array.f, settings.getLogoType())).build());
        if (logoType == 0 || logoType == 1) {
            // A stored height or width of 0 is shown as 10, the low end of the 10 to 127 range,
            // where the empty label replaces the number.
            items.add(DesignItem.newItem(3).setLabel(getString(R.string.uk)).setIcon(DimenUtils.getDrawable(requireContext(), R.drawable.ds)).setRange(10, 127).setValue(logoDesign.getHeight() == 0 ? 10 : logoDesign.getHeight()).setFormat("%dpx").setEmptyLabel(10, getString(R.string.aw)).build());
            items.add(DesignItem.newItem(2).setLabel(getString(R.string.hy)).setIcon(DimenUtils.getDrawable(requireContext(), R.drawable.a6)).setRange(10, 127).setValue(logoDesign.getWidth() == 0 ? 10 : logoDesign.getWidth()).setFormat("%dpx").setEmptyLabel(10, getString(R.string.aw)).build());
            items.add(DesignItem.newItem(4).setLabel(getString(R.string.dp)).setIcon(DimenUtils.getDrawable(requireContext(), R.drawable.ct)).setRange(0, 100).setValue(logoDesign.getOpacity()).setFormat("%d%%").setEmptyLabel(-1, null).build());
        } else if (logoType == 2) {
            items.add(DesignItem.newItem(5).setLabel(getString(R.string.ou)).setIcon(DimenUtils.getDrawable(requireContext(), R.drawable.c5)).setRange(10, 63).setValue(logoDesign.getLogoSize()).setFormat("%dpx").build());
            String styleLabel = null;
            if (logoDesign.isBold() || logoDesign.isItalic()) {
                // With bold only, the format gives the cf string plus a trailing space, which trim
                // removes.
                styleLabel = String.format(Locale.getDefault(), "%s %s", logoDesign.isBold() ? getString(R.string.cf) : "", logoDesign.isItalic() ? getString(R.string.j4) : "").trim();
            }
            items.add(DesignItem.newAction(6).setTitle(getString(R.string.hk)).setIcon(DimenUtils.getDrawable(requireContext(), R.drawable.c7)).setSubtitle(styleLabel).build());
        }
        return items;
    }

    @Override
    public void onItemClicked(DesignItem item, int pos) {
        super.onItemClicked(item, pos);
        switch (item.getType()) {
            case 1:
                showOptionsMenu();
                return;
            case 2:
                SliderItem widthItem = (SliderItem) item;
                // When the slider is at its default value, 0 is stored, the same value resetLogo
                // writes, and createItems shows it again as 10.
                logoDesign.setWidth(widthItem.getValue() == widthItem.getDefaultValue() ? 0 : widthItem.getValue());
                viewModel.updateLogo(logoDesign);
                return;
            case 3:
                SliderItem heightItem = (SliderItem) item;
                logoDesign.setHeight(heightItem.getValue() == heightItem.getDefaultValue() ? 0 : heightItem.getValue());
                viewModel.updateLogo(logoDesign);
                return;
            case 4:
                logoDesign.setOpacity(((SliderItem) item).getValue());
                viewModel.updateLogo(logoDesign);
                return;
            case 5:
                logoDesign.setLogoSize(((SliderItem) item).getValue());
                viewModel.updateLogo(logoDesign);
                return;
            case 6:
                // Cycles through none, bold, italic and bold italic
                int state = 1 + (logoDesign.isBold() ? 1 : 0) + (logoDesign.isItalic() ? 2 : 0);
                if (state > 3) {
                    state = 0;
                }
                logoDesign.setBold((state & 1) != 0);
                logoDesign.setItalic((state & 2) != 0);
                viewModel.updateLogo(logoDesign);
                String styleLabel = null;
                if (logoDesign.isBold() || logoDesign.isItalic()) {
                    Object[] formatArgs = new Object[2];
                    String label = "";
                    formatArgs[0] = logoDesign.isBold() ? getString(R.string.cf) : label;
                    if (logoDesign.isItalic()) {
                        label = getString(R.string.j4);
                    }
                    formatArgs[1] = label;
                    styleLabel = String.format(Locale.getDefault(), "%s %s", formatArgs).trim();
                }
                ((SubtitleItem) item).setSubtitle(styleLabel);
                // Only this row is redrawn, because its subtitle was changed in place instead of
                // rebuilding the list.
                itemAdapter.notifyItemChanged(pos);
                return;
            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // prefs must exist before any editor or dialog prefills from it. It is rooted at the app
        // data directory.
        prefs = new TextFileStore(PathUtils.getAppDataDir(requireContext()));
        this.logoDesign = viewModel.getLogoDesign();
    }
}
