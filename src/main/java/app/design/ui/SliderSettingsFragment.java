/*
 * Edits the search bar look through one list of four sliders and a rounded-shape toggle, all read
 * from the view model's SearchBarDesign. Each handled click writes one field and then pushes the
 * whole design back with updateSearchBar.
 */
package app.design.ui;

import android.os.Bundle;

import lib.support.ui.util.DimenUtils;

import app.design.SearchBarDesign;
import app.design.ui.list.item.ChoiceItem;
import app.design.ui.model.item.DesignItem;
import app.design.ui.model.item.SliderItem;

import browser.centent.com.R;

import java.util.ArrayList;
import java.util.List;

public class SliderSettingsFragment extends DesignBaseFragment {

	public SearchBarDesign searchBarDesign;

	@Override
	public List<DesignItem> createItems() {
		List<DesignItem> items = new ArrayList<>();
		items.add(DesignItem.newItem(1)
				.setLabel(getString(R.string.dp))
				.setIcon(DimenUtils.getDrawable(requireContext(), R.drawable.ct))
				.setRange(0, 100)
				.setValue(searchBarDesign.getOpacity())
				.setFormat("%d%%")
				.build());
		items.add(DesignItem.newItem(2)
				.setLabel(getString(R.string.lb))
				.setIcon(DimenUtils.getDrawable(requireContext(), R.drawable.b7))
				.setRange(0, 100)
				.setValue(searchBarDesign.getBlur())
				.setFormat("%d%%")
				.build());
		// Thickness uses a narrow range of 0 to 7 shown in px, while the other sliders run from 0
		// to 100 and are shown as percentages.
		items.add(DesignItem.newItem(4)
				.setLabel(getString(R.string.pl))
				.setIcon(DimenUtils.getDrawable(requireContext(), R.drawable.df))
				.setRange(0, 7)
				.setValue(searchBarDesign.getThickness())
				.setFormat("%dpx")
				.build());
		// Rows are added in type order 1, 2, 4, 3, 5, so onItemClicked must match on type and not
		// on list position.
		items.add(DesignItem.newItem(3)
				.setLabel(getString(R.string.pk))
				.setIcon(DimenUtils.getDrawable(requireContext(), R.drawable.de))
				.setRange(0, 100)
				.setValue(searchBarDesign.getSpacing())
				.setFormat("%d%%")
				.build());
		items.add(DesignItem.newToggle(5)
				.setIcon(DimenUtils.getDrawable(requireContext(), R.drawable.b8))
				.setSummaries(getString(R.string.nt), getString(R.string.nu))
				.setLabels(getString(R.string.nt), getString(R.string.nv))
				.setChecked(searchBarDesign.isRounded())
				.build());
		return items;
	}

	@Override
	public void onItemClicked(DesignItem item, int pos) {
		super.onItemClicked(item, pos);
		switch (item.getType()) {
			case 1:
				searchBarDesign.setOpacity(((SliderItem) item).getValue());
				break;
			case 2:
				searchBarDesign.setBlur(((SliderItem) item).getValue());
				break;
			case 3:
				searchBarDesign.setSpacing(((SliderItem) item).getValue());
				break;
			case 4:
				searchBarDesign.setThickness(((SliderItem) item).getValue());
				break;
			case 5:
				searchBarDesign.setShape(((ChoiceItem) item).getChoice());
				break;
			// Unknown types return early, so updateSearchBar runs only after a field has actually
			// been written.
			default:
				return;
		}
		viewModel.updateSearchBar(searchBarDesign);
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// Loaded after super.onCreate so the design exists before createItems or any click reads
		// it.
		this.searchBarDesign = viewModel.getSearchBarDesign();
	}
}
