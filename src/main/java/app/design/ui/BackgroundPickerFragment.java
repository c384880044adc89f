/*
 * Lets the user choose the home background from a strip of colour swatches or a custom image
 * picked from the device. Picking a colour clears stored images and saves the colour. Picking an
 * image copies the file, decodes a small sample to read its corner pixel as a fallback colour, and
 * saves the path. The fragment swaps one RecyclerView between the swatch strip and a list of
 * design items. That list shows a text-colour toggle and an opacity slider only when the custom
 * option is selected. Edits go to the ColorDesign shared through DesignViewModel, followed by
 * reset and refresh signals.
 */
package app.design.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import app.design.storage.BackgroundImages;
import app.design.ColorDesign;
import app.design.ui.adapter.SwatchAdapter;
import app.design.ui.model.item.DesignItem;
import app.design.ui.model.item.SliderItem;
import app.design.ui.model.item.ToggleItem;
import app.design.ui.model.swatch.ColorSwatchOption;
import app.design.ui.model.swatch.CustomSwatchOption;
import app.design.ui.model.swatch.SwatchOption;
import app.settings2.ToggleFlags;
import app.ui.lifecycle.LifecycleBinder;
import app.ui.util.BackgroundTasks;
import app.ui.task.FileCopier;
import browser.centent.com.custom.children.view.LinearLayoutPagerManager;

import core.common.ui.result.PickImageContract;
import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.DimenUtils;

import java.util.ArrayList;
import java.util.List;

public class BackgroundPickerFragment extends DesignBaseFragment {
    public SwatchAdapter swatchAdapter;
    public ColorDesign colorDesign;
    /**
     * The launcher is registered in a field initializer because registerForActivityResult must be
     * called before the fragment reaches the started state.
     */
    public final androidx.activity.result.ActivityResultLauncher<Void> imagePicker = registerForActivityResult(new PickImageContract(),
            uri -> copyPickedImage(uri));

    private void copyPickedImage(Uri uri) {
        // The copy result is handled on the main thread and bound to the view lifecycle owner; a
        // failed copy is only logged, and nothing in the settings changes.
        FileCopier.copyFile(requireContext(), uri, "bg", ".png").observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).to(LifecycleBinder.bind(
                getViewLifecycleOwner())).subscribe(imagePath -> decodeBackgroundBitmap(imagePath), timber.log.Timber::d);
    }

    private void saveBackgroundImage(String imagePath) {
        BackgroundImages.save(requireContext(), imagePath);
    }

    private void decodeBackgroundBitmap(String imagePath) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A sample size of 8 decodes one pixel per 8 in each direction, so a 4000 by 3000 image
        // becomes 500 by 375, enough to read one pixel cheaply.
        opts.inSampleSize = 8;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, opts);
        int selectedPosition;
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            // An image that fails to decode falls back to swatch position 0 and clears the colour,
            // path, override and opacity.
            selectedPosition = 0;
            settings.setZoomLevel(-1);
            settings.setDisplayMode(null);
            colorDesign.setOverride(false);
            colorDesign.setOpacity(0);
            viewModel.updateColorDesign(colorDesign, false);
        } else {
            selectedPosition = 1;
            int pixel = bitmap.getPixel(0, 0);
            if (pixel == 0) {
                // A pixel value of 0 (fully transparent) is stored as opaque black, so an image
                // background never stores 0.
                pixel = Color.BLACK;
            }
            settings.setZoomLevel(pixel);
            settings.setDisplayMode(imagePath);
            colorDesign.setOverride(false);
            viewModel.updateColorDesign(colorDesign, false);
            // The decoded path is saved off the main thread; the settings above already point at
            // it.
            BackgroundTasks.runInBackground(() -> saveBackgroundImage(imagePath));
        }
        ToggleFlags.getInstance().setToggleG(true).setToggleF(true);
        viewModel.triggerReset();
        viewModel.triggerRefresh();
        swatchAdapter.setSelectedPosition(selectedPosition);
        refreshItems();
        // After a pick, the strip gives way to the item list again, showing five items per view.
        restoreDefaultAdapter();
    }

    private void onSwatchClicked(View view, int position) {
        applySwatch(swatchAdapter.getItem(position), position);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SwatchOption curOpt;
        String accountName = settings.getName();
        // An empty or missing name selects a plain colour swatch, with a stored -1 shown as colour
        // 0; any name selects the custom image option.
        if (accountName == null || accountName.isEmpty()) {
            int color = settings.getColumnCount();
            if (color == -1) {
                color = 0;
            }
            curOpt = new ColorSwatchOption(color, "Selected");
        } else {
            curOpt = new CustomSwatchOption();
        }
        swatchAdapter = new SwatchAdapter(requireContext());
        swatchAdapter.setCurrent(curOpt);
        swatchAdapter.setOnSwatchClickListener((v, p) -> onSwatchClicked(v, p));
        // Keep the parent from intercepting the drag while the list can still scroll back.
        recyclerView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.getParent().requestDisallowInterceptTouchEvent(
                    v.canScrollHorizontally(-1));
                    break;
                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
            // Returning false leaves the event for the RecyclerView to scroll normally.
            return false;
        });

        if (curOpt instanceof CustomSwatchOption) {
            refreshItems();
        } else {
            // The swatch layout needs the measured width, so it is posted to run after layout
            // rather than computed now.
            recyclerView.post(() -> updateRecyclerLayout());
        }
    }

    @Override
    public List<DesignItem> createItems() {
        List<DesignItem> items = new ArrayList<>();
        // super.onViewCreated calls this before the swatch adapter exists, so the first list is
        // empty until refreshItems is called.
        if (swatchAdapter == null) {
            return items;
        }

        SwatchOption selectedOption = swatchAdapter.getSelectedOption();
        if (selectedOption == null) {
            return items;
        }

        boolean isDarkText = true;
        boolean hasColorSelected = false;
        String sub = getString(browser.centent.com.R.string.ed);

        if (selectedOption instanceof CustomSwatchOption) {
            hasColorSelected = true;
            sub = getString(browser.centent.com.R.string.c6);
            // For the custom option, the dark-text default comes from whether the stored colour is
            // light.
            isDarkText = ActionBarIcons.isLightColor(settings.getColumnCount());
        } else if (selectedOption instanceof ColorSwatchOption) {
            int color = ((ColorSwatchOption)selectedOption).getColor();
            if (color != 0) {
                sub = getString(browser.centent.com.R.string.c5);
                isDarkText = ActionBarIcons.isLightColor(color);
            }
        }

        if (colorDesign.isOverride()) {
            // Once the user has set the text toggle, that choice wins over the colour-based guess.
            isDarkText = colorDesign.isDarkText();
        }

        items.add(DesignItem.basic(1).title(getString(browser.centent.com.R.string.ov)).subtitle(
                sub).icon(DimenUtils.getDrawable(requireContext(),
                browser.centent.com.R.drawable.a3)).build());

        // The text toggle and the opacity slider only apply to a custom image.
        if (!hasColorSelected) {
            return items;
        }
        items.add(DesignItem.toggle(3).titles(
                getString(browser.centent.com.R.string.s5), getString(browser.centent.com.R.string.s6)).subtitles(
                        getString(browser.centent.com.R.string.s5),
                getString(
                        browser.centent.com.R.string.s7)).checked(isDarkText).icon(
                DimenUtils.getDrawable(requireContext(),
                        browser.centent.com.R.drawable.dj)).build());

        items.add(DesignItem.slider(2).heading(getString(browser.centent.com.R.string.lb)).icon(
                DimenUtils.getDrawable(requireContext(),
                        browser.centent.com.R.drawable.a4)).range(0, 80).value(
                colorDesign.getOpacity()).format("%d%%").build());

        return items;
    }

    @Override
    public void onItemClicked(DesignItem item, int position) {
        super.onItemClicked(item, position);
        switch (item.getId()) {
            case 1:
                // Item 1 only opens the swatch strip and saves nothing.
                updateRecyclerLayout();
                return;
            case 2:
                colorDesign.setOpacity(((SliderItem)item).getValue());
                break;
            case 3:
                colorDesign.setOverride(true);
                // Setting the toggle turns override on, so createItems keeps the user's text
                // choice from now on.
                colorDesign.setDarkText(((ToggleItem)item).isChecked());
                break;
            default:
                return;
        }
        viewModel.updateColorDesign(colorDesign, true);
    }

    public final void applySwatch(SwatchOption option, int position) {
        if (option instanceof CustomSwatchOption) {
            try {
                imagePicker.launch(null);
            } catch (ActivityNotFoundException e) {
                timber.log.Timber.d(e);
            }
        } else if (position != swatchAdapter.getSelectedPosition() && option instanceof ColorSwatchOption) {
            int color = ((ColorSwatchOption)option).getColor();
            BackgroundImages.clear(requireContext());
            settings.setDisplayMode("");
            // Colour 0 is stored as -1, the same value used elsewhere for no colour.
            settings.setZoomLevel(color == 0 ? -1 : color);
            colorDesign.setOverride(false);
            colorDesign.setOpacity(0);
            ToggleFlags.getInstance().setToggleG(true).setToggleF(true);
            viewModel.updateColorDesign(colorDesign, false);
            viewModel.triggerReset();
            viewModel.triggerRefresh();
            // The strip stays visible here, unlike after an image pick, so the user can keep
            // choosing.
            swatchAdapter.setSelectedPosition(position);
            refreshItems();
        }
    }

    public final void updateRecyclerLayout() {
        if (swatchAdapter != null && recyclerView != null && recyclerView.getLayoutManager() != null) {
            int measuredWidth = recyclerView.getWidth();
            float iconSizePx = ActionBarIcons.toPixels(requireContext(), 56f);
            // The page count is the width divided by the converted 56 size, rounded up. If
            // toPixels returns 168, a 1080-pixel list gives ceil(6.43) = 7 columns.
            int columns = (int) Math.ceil((float) measuredWidth / iconSizePx);
            LinearLayoutPagerManager pagerManager = (LinearLayoutPagerManager) recyclerView.getLayoutManager();
            pagerManager.setPagesPerView(Math.max(1, columns));
            recyclerView.setAdapter(swatchAdapter);
            // Scrolls so the selection sits near the middle: with 7 columns and selection 10 this
            // scrolls to 7, and small selections clamp to 0.
            int selPosition = Math.max(0, swatchAdapter.getSelectedPosition() - columns / 2);
            recyclerView.scrollToPosition(selPosition);
        }
    }

    public final void restoreDefaultAdapter() {
        if (itemAdapter != null && recyclerView != null && recyclerView.getLayoutManager() != null) {
            LinearLayoutPagerManager pagerManager = (LinearLayoutPagerManager) recyclerView.getLayoutManager();
            // Five per view matches the count the base fragment uses for the item list.
            pagerManager.setPagesPerView(5);
            recyclerView.setAdapter(itemAdapter);
        }
    }

    public final void refreshItems() {
        itemAdapter.setItems(createItems());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is set in super.onCreate, so this must follow it; the object is shared
        // with DesignViewModel, not copied here.
        colorDesign = viewModel.getColorDesign();
    }
}
