/*
 * Base class for the design screens: one horizontal RecyclerView of design items and one shared
 * SeekBar that edits whichever slider is selected. Subclasses supply createItems and react in
 * onItemClicked, which receives committed changes from sliders, toggles and actions alike. The
 * adapter's selected position tracks which slider owns the seek bar, with -1 meaning none. A
 * DesignViewModel scoped to the activity is created in onCreate, so all design fragments share one
 * set of design objects.
 */
package app.design.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import app.browser.env.AppEnvironment;
import app.design.DesignViewModel;
import app.design.ui.adapter.DesignItemAdapter;
import app.design.ui.model.item.ActionItem;
import app.design.ui.model.item.DesignItem;
import app.design.ui.model.item.SliderItem;
import app.design.ui.model.item.ToggleItem;
import app.settings2.BrowserSettings;
import app.ui.fragment.BaseTransactionFragment;
import browser.centent.com.custom.children.view.LinearLayoutPagerManager;

import java.util.List;

public abstract class DesignBaseFragment extends BaseTransactionFragment implements DesignItemAdapter.Listener {
    public DesignItemAdapter itemAdapter;
    public RecyclerView recyclerView;
    public SeekBar seekBar;
    public BrowserSettings settings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(browser.centent.com.R.layout.r, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(browser.centent.com.R.id.d0);
        // With no item animator, calling notifyItemChanged on every slider tick redraws in place
        // without a change animation.
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(new LinearLayoutPagerManager(requireContext(), RecyclerView.HORIZONTAL, 5, false));
        // createItems runs here, inside the subclass's super.onViewCreated call, so subclasses
        // must cope with their own view fields still being unset.
        itemAdapter = new DesignItemAdapter(createItems());
        itemAdapter.setListener(this);
        recyclerView.setAdapter(itemAdapter);
        this.seekBar = view.findViewById(browser.centent.com.R.id.d3);
        recyclerView.requestFocus();
    }

    @Override
    public void onSliderClicked(SliderItem item, int position) {
        // Tapping the slider that already owns the seek bar hides the seek bar and clears the
        // selection.
        if (itemAdapter.getSelectedPosition() == position) {
            seekBar.setVisibility(View.GONE);
            itemAdapter.setSelectedPosition(-1);
        } else {
            itemAdapter.setSelectedPosition(position);
            seekBar.setVisibility(View.VISIBLE);
            // The old listener is removed first so that setMax and setProgress do not fire it and
            // write into the previously selected item.
            seekBar.setOnSeekBarChangeListener(null);
            seekBar.setMax(item.getMax() - item.getMin());
            // The seek bar counts from 0, so a 24 to 80 slider at 40 gets max 56 and progress 16;
            // dragging to 30 sets the value back to 54.
            seekBar.setProgress(item.getValue() - item.getMin());
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                private boolean tracking;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // During a drag the item is only updated and redrawn; the change is committed
                    // when the touch ends.
                    item.setValue(progress + item.getMin());
                    itemAdapter.notifyItemChanged(position);
                    // A change from the keys has no touch to wait for and is committed at once.
                    if (fromUser && !tracking) {
                        onItemClicked(item, position);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    tracking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    tracking = false;
                    onItemClicked(item, position);
                }
            });
            seekBar.requestFocus();
        }
    }

    @Override
    public void onToggleClicked(ToggleItem item, int position) {
        // A toggle or action tap closes any open seek bar before it is handled.
        if (itemAdapter.getSelectedPosition() >= 0) {
            seekBar.setVisibility(View.GONE);
            itemAdapter.setSelectedPosition(-1);
        }
        item.setChecked(!item.isChecked());
        itemAdapter.notifyItemChanged(position);
        onItemClicked(item, position);
    }

    @Override
    public void onActionClicked(ActionItem item, int position) {
        if (itemAdapter.getSelectedPosition() >= 0) {
            seekBar.setVisibility(View.GONE);
            itemAdapter.setSelectedPosition(-1);
        }
        onItemClicked(item, position);
    }

    /**
     * Hook for subclasses; here a committed change does nothing.
     */
    public void onItemClicked(DesignItem item, int position) {

    }

    public abstract List<DesignItem> createItems();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so every design fragment in it gets the same DesignViewModel
        // instance.
        viewModel = new androidx.lifecycle.ViewModelProvider(requireActivity()).get(DesignViewModel.class);
        settings = AppEnvironment.getSettings();
    }

    public DesignViewModel viewModel;
}
