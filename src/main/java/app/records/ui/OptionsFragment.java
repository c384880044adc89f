/*
 * Shows the menu for one selected record: a title row with a back icon, and below it a list of
 * options made of three fixed actions followed by the selected record's group names. It shares a
 * RecordsViewModel scoped to the parent fragment, so it sees the same selection, checked state and
 * groups as the list page. Tapping an option posts it through the view model's action event, and
 * the back icon sets the tab index to 0. onCreate must set viewModel first, onCreateView builds
 * the views, and onViewCreated then attaches the adapter and the observers that rebuild the
 * options.
 */
package app.records.ui;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import androidx.lifecycle.ViewModelProvider;

import browser.centent.com.R;
import browser.centent.com.common.widget.SizedLinearLayoutManager;

import app.ui.fragment.BaseTransactionFragment;
import app.script.rules.ViewUtils;
import app.browser.ui.util.TextSizeUtils;

import lib.support.ui.dialog.AlertDialogBuilder;
import lib.common.ui.recycler.ItemLayouts;
import lib.common.ui.recycler.RecyclerAdapter;
import lib.core.widget.holder.ViewHolder;
import lib.support.ui.util.ActionBarIcons;
import kit.ui.util.ColorUtils;
import lib.support.ui.util.DimenUtils;
import kit.ui.builder.LayoutBuilder;

import kit.data.script.model.ScriptInfo;

import app.browser.icon.DrawableUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OptionsFragment extends BaseTransactionFragment {
    /**
     * Holds the option rows; in both onViewCreated and updateItems the first row is the enable
     * toggle, which updateFirstItem relies on.
     */
    public RecyclerAdapter<AlertDialogBuilder.Option> adapter;
    public RecyclerView list;
    public TextView titleView;
    public ImageView iconView;
    /**
     * Set in onCreate from the parent fragment's provider; it stays null if there was no activity
     * at that moment.
     */
    public RecordsViewModel viewModel;

    private void setupTitle(TextView view) {
        view.setMaxLines(1);
        view.setLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        // TextSizeUtils supplies a size in pixels, so it is applied with COMPLEX_UNIT_PX rather
        // than scaled again as sp.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.titleSize(requireContext()));
        view.setTextColor(ColorUtils.resolveColor(requireContext(), R.attr.a7));
        view.setText(R.string.og);
    }

    private void setupIcon(ImageView view) {
        view.setImageDrawable(DrawableUtils.create(requireContext(),
                R.drawable.b6,
                R.string.qb));
        view.setContentDescription(getString(R.string.ks));
        view.setColorFilter(ColorUtils.resolveColor(requireContext(), R.attr.a5));
    }

    private void setupList(RecyclerView view) {
        SizedLinearLayoutManager layoutManager = new SizedLinearLayoutManager(requireContext());
        // The list height is capped at the smaller of half the screen and 600dp in pixels; for
        // example, if half the screen is 960px and 600dp converts to 1800px, the cap is 960px.
        layoutManager.setMaxHeight(Math.min(ActionBarIcons.screenHeight(requireContext()) / 2, ActionBarIcons.dpToPx(requireContext(), 600.0F)));
        view.setLayoutManager(layoutManager);
        ViewUtils.applyListStyle(view);
    }

    private void onBackClick(View view) {
        // Tab 0 is the record list page; RecordsPagerFragment observes this index and scrolls its
        // pager to it.
        viewModel.setTabIndex(0);
    }

    /**
     * The clicked Option is passed on unchanged; the pager's handler dispatches on its id, and -1
     * marks a group row whose title is the group name.
     */
    private void onOptionClick(View view, int position) {
        AlertDialogBuilder.Option action = adapter.getItem(position);
        viewModel.postAction(action);
    }

    /**
     * Runs on every selection change and rebuilds the whole list, so the toggle label and the
     * group rows match the new record.
     */
    private void bindSelection(ScriptInfo selected) {
        titleView.setText(selected.getName());
        updateItems(selected, viewModel.getSelectedGroup());
    }

    /**
     * The map argument is not used; getSelectedGroup reads the latest map from the view model, so
     * the rows follow whichever record is selected now.
     */
    private void onGroupsChanged(Map<String, List<String>> groups) {
        updateItems(viewModel.getSelectedItem(), viewModel.getSelectedGroup());
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        // Requests a new layout pass each time the fragment resumes; this is skipped when no view
        // exists.
        if (view != null) view.requestLayout();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        iconView.setOnClickListener(v -> onBackClick(v));

        // The starting toggle always uses the R.string.gg label; once a selection is observed,
        // updateItems replaces these rows and picks the label from the record's enabled flag.
        List<AlertDialogBuilder.Option> operations = new ArrayList<>();
        operations.add(new AlertDialogBuilder.Option(
                RecordsViewModel.ACTION_ENABLE, getString(R.string.gg)));
        operations.add(new AlertDialogBuilder.Option(
                RecordsViewModel.ACTION_EDIT, getString(R.string.x)));
        operations.add(new AlertDialogBuilder.Option(
                RecordsViewModel.ACTION_MANAGE, getString(R.string.au)));
        adapter = new RecyclerAdapter<AlertDialogBuilder.Option>(
                ItemLayouts.singleLine(), operations) {
            @Override
            public void bindItem(ViewHolder holder, AlertDialogBuilder.Option t, int position) {
                holder.setText(ItemLayouts.TEXT_ID, t.getTitle());
            }
        };
        adapter.setOnItemClickListener(
                (v, position) -> onOptionClick(v, position));
        list.setAdapter(adapter);

        // LiveData sends its current value when observed, so an existing selection rebuilds the
        // list at once; all three observers stop when the view is destroyed.
        viewModel.selectedItem.observe(getViewLifecycleOwner(), i -> bindSelection(i));
        // checkedState changes only after a toggle, so only the first row's title is updated
        // instead of the whole list being rebuilt.
        viewModel.checkedState.observe(getViewLifecycleOwner(), c -> updateFirstItem(c));
        viewModel.getGroupedItems().observe(getViewLifecycleOwner(), g -> onGroupsChanged(g));
    }

    public final void updateItems(ScriptInfo item, List<String> group) {
        List<AlertDialogBuilder.Option> operations = new ArrayList<>();
        // A null item counts as disabled and gets the R.string.f9 label.
        boolean enabled = item != null && item.isEnabled();
        operations.add(new AlertDialogBuilder.Option(
                RecordsViewModel.ACTION_ENABLE, getString(enabled ? R.string.gg : R.string.f9)));
        operations.add(new AlertDialogBuilder.Option(
                RecordsViewModel.ACTION_EDIT, getString(R.string.x)));
        operations.add(new AlertDialogBuilder.Option(
                RecordsViewModel.ACTION_MANAGE, getString(R.string.au)));

        if (group != null && !group.isEmpty()) {
            for (String str : group) {
                // Group rows get id -1 so the pager treats them as a group choice; for example, a
                // group [a, b] gives five rows: the three actions, then a, then b.
                operations.add(new AlertDialogBuilder.Option(-1, str));
            }
        }
        adapter.setItems(operations);
    }

    public final void updateFirstItem(boolean enabled) {
        // Changes the existing Option in place and refreshes only position 0; it needs the adapter
        // to hold rows already, which onViewCreated ensures before it observes checkedState.
        AlertDialogBuilder.Option first = adapter.getItem(0);
        first.setTitle(getString(enabled ? R.string.gg : R.string.f9));
        adapter.notifyItemChanged(0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() == null) return;
        // Scoped to the parent fragment, the pager host, so both pages and the host share one
        // RecordsViewModel instance.
        viewModel = new ViewModelProvider(requireParentFragment()).get(RecordsViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        titleView = new LayoutBuilder<>(new TextView(requireContext()))
                .id(ActionBarIcons.generateViewId())
                .height(ViewGroup.LayoutParams.WRAP_CONTENT)
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .padding(6, 16, 6, 16, 1)
                .apply(v -> setupTitle(v))
                .build();
        iconView = new LayoutBuilder<>(new ImageView(requireContext()))
                .id(ActionBarIcons.generateViewId())
                .widthWithUnit(48, 1)
                .height(ViewGroup.LayoutParams.WRAP_CONTENT)
                .background(DimenUtils.getDrawable(requireContext(), R.drawable.r))
                .paddingAll(14, 1)
                .apply(v -> setupIcon(v))
                .build();
        list = new LayoutBuilder<>(new RecyclerView(requireContext()))
                .id(ActionBarIcons.generateViewId())
                .height(ViewGroup.LayoutParams.WRAP_CONTENT)
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .apply(v -> setupList(v))
                .build();
        RelativeLayout container2 = new LayoutBuilder<>(new RelativeLayout(requireContext()))
                .build();

        // Children are added first and their relative rules are set afterwards; the rules refer to
        // sibling ids given by generateViewId above.
        container2.addView(titleView);
        container2.addView(list);
        container2.addView(iconView);

        // Copies the built width and height into RelativeLayout params so relative rules can be
        // added; the top and bottom alignment stretches the icon to the title row's height.
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconView.getLayoutParams());
        iconParams.addRule(RelativeLayout.ALIGN_TOP, titleView.getId());
        iconParams.addRule(RelativeLayout.ALIGN_BOTTOM, titleView.getId());
        // At the end of the row, so the title laid out before it keeps the rest of the width.
        iconParams.addRule(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? RelativeLayout.ALIGN_PARENT_END : RelativeLayout.ALIGN_PARENT_RIGHT);
        iconView.setLayoutParams(iconParams);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(titleView.getLayoutParams());
        // START_OF follows the layout direction and exists from API 17; older versions use
        // LEFT_OF.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            titleParams.addRule(RelativeLayout.START_OF, iconView.getId());
        } else {
            titleParams.addRule(RelativeLayout.LEFT_OF, iconView.getId());
        }
        titleView.setLayoutParams(titleParams);

        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(list.getLayoutParams());
        // The list starts under the title row, and its height is set by the capped layout manager.
        listParams.addRule(RelativeLayout.BELOW, titleView.getId());
        list.setLayoutParams(listParams);

        return container2;
    }
}
