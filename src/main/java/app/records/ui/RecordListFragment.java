/*
 * Lists the records stored for the current path, each with a checkbox for its enabled state, under
 * a header that shows the path's host and an add icon. Tapping a row stores it as the selected
 * record and switches the pager to tab 1. Ticking a box writes the state through the view model,
 * and the add icon posts ACTION_ADD. It observes the shared RecordsViewModel's items to choose
 * between the list and an empty message, and it observes checkedState to keep the selected row's
 * box in step with toggles made on the options page.
 */
package app.records.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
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

import lib.common.model.text.Crypto;
import kit.data.script.model.ScriptInfo;
import lib.support.ui.dialog.AlertDialogBuilder;
import kit.ui.widget.RecordItemView;
import lib.common.ui.list.ItemAdapter;
import lib.core.widget.holder.ViewHolder;
import lib.support.ui.util.ActionBarIcons;
import kit.ui.util.ColorUtils;
import lib.support.ui.util.DimenUtils;
import kit.ui.builder.LayoutBuilder;
import lib.common.ui.builder.ViewBuilder;

import app.browser.icon.DrawableUtils;

import java.util.ArrayList;
import java.util.List;

public class RecordListFragment extends BaseTransactionFragment {
    /**
     * Starts empty; rows come only from onRecordsChanged when the items LiveData emits.
     */
    public ItemAdapter<ScriptInfo> adapter;
    public RecyclerView list;
    public TextView summaryView;
    public ImageView iconView;
    public TextView emptyView;
    public RecordsViewModel viewModel;

    /**
     * The anonymous adapter calls this, so its checkbox handler reads the fragment's viewModel
     * field at the moment of each change.
     */
    public static RecordsViewModel getViewModel(RecordListFragment fragment) {
        return fragment.viewModel;
    }

    private void setupTitle(TextView view) {
        view.setMaxLines(1);
        view.setLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.titleSize(requireContext()));
        view.setTextColor(ColorUtils.resolveColor(requireContext(), R.attr.a7));
        view.setText(R.string.og);
    }

    private void setupIcon(ImageView view) {
        view.setImageDrawable(DrawableUtils.create(requireContext(), R.drawable.b3,
                R.string.qa));
        view.setColorFilter(ColorUtils.resolveColor(requireContext(), R.attr.a5));
        view.setContentDescription(getString(R.string.b1));
    }

    private void setupList(RecyclerView view) {
        SizedLinearLayoutManager layoutManager = new SizedLinearLayoutManager(requireContext());
        layoutManager.setMaxHeight(Math.min(ActionBarIcons.screenHeight(requireContext()) / 2, ActionBarIcons.dpToPx(requireContext(), 600.0F)));
        view.setLayoutManager(layoutManager);
        ViewUtils.applyListStyle(view);
    }

    private void styleEmptyView(TextView view) {
        ViewUtils.applyTextStyle(view);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.messageSize(requireContext()));
        view.setTextColor(ColorUtils.resolveColor(requireContext(), R.attr.a7));
        // Starts hidden; onRecordsChanged shows it when the list is empty.
        view.setVisibility(View.GONE);
        view.setGravity(Gravity.CENTER);
    }

    /**
     * Stores the record and then switches to tab 1, the options page, whose selection observer
     * rebuilds its rows for this record.
     */
    private void onRecordClick(View view, int position) {
        ScriptInfo script = adapter.getItem(position);
        viewModel.setSelectedItem(script);
        viewModel.setTabIndex(1);
    }

    private void onAddClick(View view) {
        // The Option has a null title; for ACTION_ADD the pager uses only the id and opens the
        // editor with the current path.
        viewModel.postAction(new AlertDialogBuilder.Option(RecordsViewModel.ACTION_ADD, null));
    }

    private void onRecordsChanged(List<ScriptInfo> items) {
        adapter.setItems(items);
        // Only one of the message and the list is visible at a time, and both sit below the
        // summary. items must not be null, which queryRecords ensures by turning a null result
        // into an empty list.
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        list.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void onCheckedChanged(boolean checked) {
        // checkedState carries only a boolean, so the row is found by the selected record's id.
        // toggleSelected already flipped that same ScriptInfo object, since the selection was
        // taken from this adapter, so this refreshes its row.
        setCheckedById(viewModel.getSelectedId(), checked);
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        if (view != null) view.requestLayout();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new ItemAdapter<ScriptInfo>(new ArrayList<ScriptInfo>()) {
            @Override
            public void bindItem(ViewHolder holder, ScriptInfo item, int position) {
                RecordItemView view = (RecordItemView) holder.itemView;
                holder.setText(RecordItemView.TITLE_ID, item.getName());

                // The listener is cleared before setChecked, so setting the box while a recycled
                // view is rebound does not call onItemCheck with the earlier row's item; a
                // listener tied to this item is then attached.
                CheckBox check = (CheckBox) view.findViewById(RecordItemView.CHECK_ID);
                check.setOnCheckedChangeListener(null);
                check.setChecked(item.isEnabled());
                check.setOnCheckedChangeListener(
                        (buttonView, isChecked) -> onItemCheck(item, buttonView, isChecked));
            }

            @Override
            public View createItemView(Context context, ViewGroup parent) {
                return new ViewBuilder<>(
                        new RecordItemView(context),
                        new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT))
                        .padding(1, 16)
                        .apply(view -> bindItemView(view))
                        .build();
            }

            // Writes through the view model, which sets the record's flag and stores it in the
            // repository by id.
            private void onItemCheck(ScriptInfo item, CompoundButton buttonView, boolean isChecked) {
                getViewModel(RecordListFragment.this).setItemChecked(
                        item, isChecked);
            }

            // Runs once for each new item view, not on every bind: it sets the title size, hides
            // the extra view, and sizes the box to 24dp.
            private void bindItemView(RecordItemView view) {
                ((TextView) view.findViewById(RecordItemView.TITLE_ID))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.itemSize(requireContext()));
                view.findViewById(RecordItemView.EXTRA_ID)
                        .setVisibility(View.GONE);
                CheckBox check = (CheckBox) view.findViewById(RecordItemView.CHECK_ID);
                // The box is made clickable and focusable so it takes its own taps.
                check.setClickable(true);
                check.setFocusable(true);
                ActionBarIcons.setSize(check, ActionBarIcons.dpToPx(requireContext(), 24.0F));
            }
        };
        adapter.setOnItemClickListener(
                (v, position) -> onRecordClick(v, position));
        list.setAdapter(adapter);
        iconView.setOnClickListener(v -> onAddClick(v));

        // An empty host falls back to the plain title; otherwise the host is formatted into
        // R.string.sv.
        String path = Crypto.getHost(viewModel.getPath());
        summaryView.setText(path.isEmpty() ? getString(R.string.og) :
                getString(R.string.sv, path));

        // Both observers stop when the view is destroyed; the current items are sent at once if
        // they have already loaded.
        viewModel.items.observe(getViewLifecycleOwner(), t -> onRecordsChanged(t));
        viewModel.checkedState.observe(getViewLifecycleOwner(), c -> onCheckedChanged(c));
    }

    /**
     * A linear scan of the adapter rows by id that returns the first match, or -1 if there is
     * none; for example, ids [4, 7, 9] with id 7 give 1.
     */
    public final int findPositionById(int id) {
        int count = adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            ScriptInfo script = adapter.getItem(i);
            if (script.getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Updates the row's model in place and refreshes only that position, so bindItem runs again
     * and resets the box for that one row.
     */
    public final void setCheckedById(int id, boolean value) {
        int index = findPositionById(id);
        ScriptInfo item = adapter.getItem(index);
        if (item == null) return;
        item.setEnabled(value);
        adapter.notifyItemChanged(index);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() == null) return;
        // Scoped to the parent fragment, the pager host, so this page shares one instance with the
        // options page and the host.
        viewModel = new ViewModelProvider(requireParentFragment()).get(RecordsViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        summaryView = new LayoutBuilder<>(new TextView(requireContext()))
                .id(ActionBarIcons.generateViewId())
                .height(ViewGroup.LayoutParams.WRAP_CONTENT)
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .padding(16, 16, 16, 16, 1)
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
        emptyView = new LayoutBuilder<>(new TextView(requireContext()))
                .id(ActionBarIcons.generateViewId())
                .heightWithUnit(100, 1)
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .apply(v -> styleEmptyView(v))
                .build();
        RelativeLayout container2 = new LayoutBuilder<>(new RelativeLayout(requireContext()))
                .build();

        // The list and the empty view both hang below the summary and take the same space;
        // onRecordsChanged keeps only one of them visible.
        container2.addView(summaryView);
        container2.addView(iconView);
        container2.addView(list);
        container2.addView(emptyView);

        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconView.getLayoutParams());
        // 17 is the API level where the start and end rules appear; older versions align to the
        // right edge instead.
        iconParams.addRule(Build.VERSION.SDK_INT >= 17 ? RelativeLayout.ALIGN_PARENT_END : RelativeLayout.ALIGN_PARENT_RIGHT);

        iconParams.addRule(RelativeLayout.ALIGN_TOP, summaryView.getId());
        iconParams.addRule(RelativeLayout.ALIGN_BOTTOM, summaryView.getId());
        iconView.setLayoutParams(iconParams);

        RelativeLayout.LayoutParams summaryParams = new RelativeLayout.LayoutParams(summaryView.getLayoutParams());
        // The summary ends at the icon's start, so a long host is ellipsized instead of running
        // under the icon.
        summaryParams.addRule(
                Build.VERSION.SDK_INT >= 17 ? RelativeLayout.START_OF : RelativeLayout.LEFT_OF,
                iconView.getId());
        summaryView.setLayoutParams(summaryParams);

        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(list.getLayoutParams());
        listParams.addRule(RelativeLayout.BELOW, summaryView.getId());
        list.setLayoutParams(listParams);

        RelativeLayout.LayoutParams emptyParams = new RelativeLayout.LayoutParams(emptyView.getLayoutParams());
        emptyParams.addRule(RelativeLayout.BELOW, summaryView.getId());
        emptyView.setLayoutParams(emptyParams);

        return container2;
    }
}
