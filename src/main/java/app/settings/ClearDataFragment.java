/*
 * Builds a settings list that joins toggle rows with a single item holding five tappable tabs and
 * a slider, and sends each gesture to the shared BrowserSettings. A toggle row writes its checked
 * state back and then refreshes itself. A tab tap or a strong slide reaches openChooser, which
 * reads the current stored value, registers a one-shot fragment result listener and opens
 * ActionPickerFragment; the picked id comes back through applyResult. A long press first shows a
 * confirmation titled through ActionTitles and, if accepted, opens the same chooser.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tuyafeng.support.widget.TYFActionBar;

import browser.centent.com.R;

import kit.list.RowAdapter;
import kit.list.RowItem;
import kit.prompt.ConfirmDialog;
import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.DimenUtils;
import lib.support.ui.util.FragmentUtils;
import kit.ui.builder.LayoutBuilder;
import lib.common.ui.builder.ViewBuilder;
import kit.widget.SliderLayout;

import app.script.rules.ActionBarUtils;
import app.ui.fragment.PlaceholderFragment;
import app.ui.home.TabBar;
import app.webview.WebViewFragment;
import app.settings2.BrowserSettings;
import app.browser.env.AppEnvironment;

import java.util.ArrayList;
import java.util.List;

public class ClearDataFragment extends PlaceholderFragment {

    /**
     * The settings object is fetched once from the app environment and shared by every handler
     * below.
     */
    public final BrowserSettings settings = AppEnvironment.getSettings();

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        List<RowItem> rows = new ArrayList<>();
        // Row types 1, 2 and 4 are toggles seeded from their current setting, while type 3 has no
        // checked state and acts as a link. onToggleRow switches on these same type numbers.
        rows.add(new RowItem(1, getString(R.string.c4), settings.isNewTabOnStart()));
        rows.add(new RowItem(2, getString(R.string.ua), settings.isBookmarkSync()));
        rows.add(new RowItem(4, getString(R.string.ge), getString(R.string.gf), settings.isCompressed()));
        rows.add(new RowItem(3, getString(R.string.jd)));

        RowAdapter rowAdapter = new RowAdapter(rows);
        // The lambda captures rowAdapter, so the handler can refresh exactly the row that was
        // acted on.
        rowAdapter.setRowListener((view1, position, item) -> onToggleRow(rowAdapter, view1, position, item));

        // Positions 0 to 4 come from the tab views and 5 or 6 from the slider, and both paths end
        // in the same confirmClear and openChooser handlers.
        ActionAdapter actionAdapter = new ActionAdapter(new ActionAdapter.ClickListener() {
            @Override
            public void onLongPress(int position) {
                confirmClear(position);
            }

            @Override
            public void onClick(int position) {
                openChooser(position);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // With no item animator, notifyItemChanged rebinds the toggled row in place instead of
        // cross-fading it.
        recyclerView.setItemAnimator(null);
        // ConcatAdapter shows the toggle rows first and then the single action item.
        recyclerView.setAdapter(new ConcatAdapter(rowAdapter, actionAdapter));
    }

    private void onToggleRow(RowAdapter adapter, View view, int position, RowItem item) {
        int type = item.getType();
        // The checked state read from the RowItem is written to settings unchanged.
        if (type == 1) {
            settings.setNewTabOnStart(item.isChecked());
        } else if (type == 2) {
            settings.setBookmarkSync(item.isChecked());
        } else {
            // Type 3 navigates away and returns early, so its row is not refreshed; any other
            // unknown type is ignored.
            if (type == 3) {
                FragmentUtils.open(this, WebViewFragment.class);
                return;
            }
            if (type != 4) {
                return;
            }
            settings.setCompressed(item.isChecked());
        }
        // Only the toggle types reach this refresh, which redraws the row so it matches the saved
        // value.
        adapter.notifyItemChanged(position);
    }

    @Override
    public void onActionBarCreated(TYFActionBar actionBar) {
        super.onActionBarCreated(actionBar);
        ActionBarUtils.setTitle(actionBar, R.string.oe);
    }

    private void reopenChooser(int actionId) {
        openChooser(actionId);
    }

    /**
     * Reads a stored value for action slots 0 to 6 (any other slot leaves 0) and passes that value
     * to ActionTitles as the title id, so a stored value outside 0 to 20 makes titleFor throw.
     * Confirming runs reopenChooser, which leads to the same chooser a tap opens.
     */
    public final void confirmClear(final int actionId) {
        int current = 0;
        switch (actionId) {
            case 0:
                current = settings.getProxyPort();
                break;
            case 1:
                current = settings.getWindowHeight();
                break;
            case 2:
                current = settings.getLoadCount();
                break;
            case 3:
                current = settings.getMenuOrder();
                break;
            case 4:
                current = settings.getTimeout();
                break;
            case 5:
                current = settings.getSavedPosition();
                break;
            case 6:
                current = settings.getTotal();
                break;
        }
        ConfirmDialog confirm = new ConfirmDialog(
                requireActivity(),
                ActionTitles.titleFor(requireContext(), current),
                R.string.a6,
                () -> reopenChooser(actionId)
        );
        confirm.show();
    }

    /**
     * Reads the picked id from the result bundle under "id", with 0 when it is absent, and stores
     * it in the setting chosen by actionId; slots outside 0 to 6 store nothing.
     */
    private void applyResult(int actionId, String str, Bundle bundle) {
        int result = bundle.getInt("id", 0);
        switch (actionId) {
            case 0:
                settings.setLineSpacing(result);
                break;
            case 1:
                settings.setIconSize(result);
                break;
            case 2:
                settings.setVolume(result);
                break;
            case 3:
                settings.setColumnCount(result);
                break;
            case 4:
                settings.setFontSizeLevel(result);
                break;
            case 5:
                settings.setTimeout(result);
                break;
            case 6:
                settings.setTabPosition(result);
                break;
        }
        // Clearing the listener makes it one-shot, so the next openChooser can register a fresh
        // lambda that carries its own actionId.
        getParentFragmentManager().clearFragmentResultListener(ActionPickerFragment.TAG);
    }

    /**
     * The same stored value that confirmClear reads is handed to the picker as its initial value,
     * together with a true flag.
     */
    public final void openChooser(final int actionId) {
        int current = 0;
        switch (actionId) {
            case 0:
                current = settings.getProxyPort();
                break;
            case 1:
                current = settings.getWindowHeight();
                break;
            case 2:
                current = settings.getLoadCount();
                break;
            case 3:
                current = settings.getMenuOrder();
                break;
            case 4:
                current = settings.getTimeout();
                break;
            case 5:
                current = settings.getSavedPosition();
                break;
            case 6:
                current = settings.getTotal();
                break;
        }
        // The listener is registered before the picker opens and is tied to this fragment's
        // lifecycle. It captures actionId so that applyResult knows which setting to write.
        getParentFragmentManager().setFragmentResultListener(ActionPickerFragment.TAG, this,
                (key, bundle) -> applyResult(actionId, key, bundle)
        );
        FragmentUtils.openWithArgs(
                this,
                ActionPickerFragment.class,
                ActionPickerFragment.newArguments(current, true)
        );
    }

    /**
     * Shows exactly one item, a caption above a SliderLayout that wraps a TabBar, and turns taps,
     * long presses and strong slides into action slot numbers for its ClickListener.
     */
    public static class ActionAdapter extends RecyclerView.Adapter<ActionAdapter.ActionHolder> {
        @Override
        public ActionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();

            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The slider gets the static sliderId so
            // that onBindViewHolder can find it again.
            ViewBuilder<SliderLayout> sliderBuilder = new ViewBuilder<>(
                    new SliderLayout(context),
                    new FrameLayout.LayoutParams(-1, -2)
            );
            SliderLayout sliderLayout = sliderBuilder.id(sliderId).build();

            // The TabBar height comes from a dimension resource converted to pixels for the
            // current screen.
            ViewBuilder<TabBar> tabBarBuilder = new ViewBuilder<>(
                    new TabBar(context),
                    new FrameLayout.LayoutParams(-1, DimenUtils.getPixelSize(context, R.dimen.b))
            );
            sliderLayout.addView(tabBarBuilder.build());

            LayoutBuilder<TextView> tvBuilder = new LayoutBuilder<>(
                    new TextView(new ContextThemeWrapper(context, R.style.a9))
            );
            tvBuilder.size(-1, -2)
                    .padding(16, 10, 16, 10, 1)
                    .apply(tv -> tv.setText(R.string.tg));

            LayoutBuilder<LinearLayout> llBuilder = new LayoutBuilder<>(new LinearLayout(context));
            llBuilder.size(-1, -2).apply(ll -> ll.setOrientation(LinearLayout.VERTICAL));
            LinearLayout layout = llBuilder.build();

            layout.addView(tvBuilder.build());
            // The caption is added before the slider, so it sits above the tabs in the vertical
            // layout.
            layout.addView(sliderLayout);
            return new ActionHolder(layout);
        }

        @Override
        public void onBindViewHolder(ActionHolder holder, int position) {
            // viewIds and actionIds are parallel arrays: the view at index i reports action id i,
            // so the five TabBar views map to slots 0 through 4.
            int[] viewIds = {
                    TabBar.tabIdOne,
                    TabBar.tabIdTwo,
                    TabBar.tabIdThree,
                    TabBar.countTextId,
                    TabBar.tabIdFive
            };
            int[] actionIds = { 0, 1, 2, 3, 4 };

            for (int i = 0; i < viewIds.length; i++) {
                View item = holder.itemView.findViewById(viewIds[i]);

                int actionId = actionIds[i];
                // actionId is copied into a local on each pass, so each lambda keeps its own slot;
                // the listeners are reset on every bind.
                item.setOnClickListener(view -> dispatchClick(actionId, view));
                item.setOnLongClickListener(view -> dispatchLongClick(actionId, view));
            }

            SliderLayout slider = holder.itemView.findViewById(sliderId);
            slider.setInterceptTouchEvent(true);
            slider.setSliderListener(this::onSliderChanged);
        }

        @Override
        public int getItemCount() {
            return 1;
        }

        // A strong enough slide triggers action slot 5 or 6 depending on its direction
        private void onSliderChanged(float value, boolean reason) {
            // Only calls with reason true and a magnitude of at least 0.8 count. For example, 0.9
            // sends slot 5, -0.85 sends slot 6, and 0.5 is ignored.
            if (listener == null || !reason || Math.abs(value) < 0.8) return;
            listener.onClick(value > 0.0f ? 5 : 6);
        }

        private boolean dispatchLongClick(int actionId, View view) {
            ClickListener l = listener;
            if (l != null) l.onLongPress(actionId);
            // Returning true consumes the long press, so Android does not also deliver a click for
            // the same touch.
            return true;
        }

        private void dispatchClick(int actionId, View view) {
            ClickListener l = listener;
            if (l != null) l.onClick(actionId);
        }

        /**
         * The id is generated once for the class, so every holder uses the same id and
         * findViewById locates the slider inside its own item.
         */
        public static final int sliderId = ActionBarIcons.generateId();
        public final ClickListener listener;

        public ActionAdapter(ClickListener listener) {
            this.listener = listener;
        }

        public static class ActionHolder extends RecyclerView.ViewHolder {

            public ActionHolder(View itemView) {
                super(itemView);
            }
        }

        public interface ClickListener {
            void onLongPress(int viewId);
            void onClick(int viewId);
        }
    }
}
