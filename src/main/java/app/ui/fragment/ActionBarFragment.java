/*
 * Builds a fragment view as a vertical LinearLayout that holds an optional action bar above
 * subclass content, then passes that layout to ActionBarIcons.wrap. Subclasses must supply
 * createContentView and may override hasActionBar, isWrapperEnabled and onActionBarCreated to
 * shape the build. All of these hooks are read inside onCreateView, so their answers apply each
 * time the view is recreated.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tuyafeng.support.widget.TYFActionBar;

import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.DimenUtils;
import lib.common.ui.builder.ViewBuilder;

/**
 * 带 Action bar 的 Fragment
 */
public abstract class ActionBarFragment extends BaseTransactionFragment {
    /**
     * Reassigned on every onCreateView call and stays null until the first view is built.
     */
    public LinearLayout rootLayout;

    public boolean isWrapperEnabled() {
        return true;
    }

    public boolean hasActionBar() {
        // 默认是有 actionbar 的
        return true;
    }

    public abstract View createContentView(LayoutInflater inflater, ViewGroup container);

    public void onActionBarCreated(TYFActionBar actionBar) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = new ViewBuilder<>(new LinearLayout(requireContext()),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .apply(new ViewBuilder.Initializer<LinearLayout>() {
                    @Override
                    public void initialize(LinearLayout view) {
                        view.setOrientation(LinearLayout.VERTICAL);
                    }
                })
                .build();
        // When this is false no bar is built and onActionBarCreated is never called, so the
        // content fills the layout alone.
        if (hasActionBar()) {
            // The bar matches the parent's width and takes its height from a dimension resource;
            // the subclass hook configures it before it is added.
            TYFActionBar actionBar = (TYFActionBar) new ViewBuilder<>(
                    new TYFActionBar(requireContext()),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            DimenUtils.getDimensionPixelSize(requireContext(), browser.centent.com.R.dimen.b_)))
                    .apply(new ViewBuilder.Initializer<TYFActionBar>() {
                        @Override
                        public void initialize(TYFActionBar actionBar) {
                            onActionBarCreated(actionBar);
                        }
                    })
                    .build();
            rootLayout.addView(actionBar);
        }

        // Content is added after the bar, so it sits below the bar in the vertical layout.
        rootLayout.addView(createContentView(inflater, container));
        // isWrapperEnabled is passed through here, letting a subclass switch off the wrapping by
        // returning false.
        return ActionBarIcons.wrap(this, rootLayout, isWrapperEnabled());
    }

}
