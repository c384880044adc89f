/*
 * Edits how favorites look: icon size, spacing and opacity as sliders, and titles and labels as
 * toggles. The items are built from the shared FavoriteDesign. Each committed change is written
 * into that object and then saved and signalled through DesignViewModel.updateFavoriteDesign.
 */
package app.design.ui;

import android.os.Bundle;

import app.design.FavoriteDesign;
import app.design.ui.model.item.DesignItem;
import app.design.ui.model.item.SliderItem;
import app.design.ui.model.item.ToggleItem;
import app.settings2.ToggleFlags;

import lib.support.ui.util.DimenUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomDesignFragment extends DesignBaseFragment {
    public FavoriteDesign favoriteDesign;

    @Override
    public List<DesignItem> createItems() {
        List<DesignItem> items = new ArrayList<>();
        items.add(DesignItem.slider(1).heading(getString(browser.centent.com.R.string.uk)).icon(
                DimenUtils.getDrawable(requireContext(),
                browser.centent.com.R.drawable.ds)).range(24,
                80).value(favoriteDesign.getIconSize() == 0 ? 24 : favoriteDesign.getIconSize()).minAndSuffix(
                24, getString(browser.centent.com.R.string.aw)).format("%dpx").build());

        items.add(DesignItem.slider(2).heading(getString(browser.centent.com.R.string.hy)).icon(
                DimenUtils.getDrawable(requireContext(),
                        browser.centent.com.R.drawable.a6)).range(24, 80).value(
                favoriteDesign.getSpacing() == 0 ? 24 : favoriteDesign.getSpacing()).minAndSuffix(24,
                getString(browser.centent.com.R.string.aw)).format("%dpx").build());

        items.add(DesignItem.slider(3).heading(getString(browser.centent.com.R.string.dp)).icon(
                DimenUtils.getDrawable(requireContext(),
                        browser.centent.com.R.drawable.ct)).range(0, 100).value(
                favoriteDesign.getOpacity()).format("%d%%").build());

        items.add(DesignItem.toggle(4).icon(DimenUtils.getDrawable(requireContext(),
                browser.centent.com.R.drawable.bs)).titles(getString(browser.centent.com.R.string.h3),
                getString(
                        browser.centent.com.R.string.h5)).subtitles(
                getString(browser.centent.com.R.string.h3),
                getString(
                        browser.centent.com.R.string.h4)).checked(favoriteDesign.isShowTitles()).build());

        items.add(DesignItem.toggle(5).icon(DimenUtils.getDrawable(requireContext(),
                browser.centent.com.R.drawable.bq)).titles(getString(browser.centent.com.R.string.h0),
                getString(
                        browser.centent.com.R.string.h2)).subtitles(
                getString(browser.centent.com.R.string.h0),
                getString(
                        browser.centent.com.R.string.h1)).checked(favoriteDesign.isShowLabels()).build());

        return items;
    }

    @Override
    public void onItemClicked(DesignItem item, int position) {
        super.onItemClicked(item, position);
        int val = 0;
        boolean on = false;

        // A slider left at its default value is stored as 0.
        if (item instanceof SliderItem) {
            SliderItem slider = (SliderItem) item;
            // Both val and on are computed before the switch, but each id uses only the one that
            // fits its item type.
            val = slider.getValue() == slider.getDefaultValue() ? 0 : slider.getValue();
        } else if (item instanceof ToggleItem) {
            on = ((ToggleItem) item).isChecked();
        }

        switch (item.getId()) {
            case 1:
                favoriteDesign.setIconSize(val);
                break;
            case 2:
                favoriteDesign.setSpacing(val);
                break;
            case 3:
                favoriteDesign.setOpacity(val);
                break;
            case 4:
                favoriteDesign.setShowTitles(on);
                // Title and label changes also set ToggleG; size, spacing and opacity changes do
                // not.
                ToggleFlags.getInstance().setToggleG(true);
                break;
            case 5:
                favoriteDesign.setShowLabels(on);
                ToggleFlags.getInstance().setToggleG(true);
                break;
            default:
                // Unknown ids return without saving or signalling.
                return;
        }
        viewModel.updateFavoriteDesign(favoriteDesign);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come after super.onCreate, which sets viewModel; the fragment then edits the view
        // model's own FavoriteDesign.
        favoriteDesign = viewModel.getFavoriteDesign();
    }
}
