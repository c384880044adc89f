/*
 * Extends the base action bar so that its action clicks go to one replaceable listener. All four
 * add methods go through addAction, differ only in name, and each returns the view that addAction
 * made. Clicks on actions of other item types are ignored, as are all clicks while no listener is
 * set.
 */
package base.kit.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.tuyafeng.support.widget.TYFActionBar;

/**
 * The action bar used at the bottom of list screens: a {@link TYFActionBar} whose actions report their clicks to
 * one listener.
 */
public class ActionBar extends TYFActionBar {
    private OnActionClickListener onActionClickListener;

    public ActionBar(Context context) {
        super(context);
    }

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnActionClickListener(OnActionClickListener listener) {
        this.onActionClickListener = listener;
    }

    public View addItem(ActionItem item) {
        return addAction(item);
    }

    public View addEndAction(ActionItem item) {
        return addAction(item);
    }

    /** Adds an action that stays in the bar (the file list's select-all). */
    public View addPinnedItem(ActionItem item) {
        return addAction(item);
    }

    /** Adds an action after the others (the bookmark list's select-mode toggle). */
    public View addTrailingItem(ActionItem item) {
        return addAction(item);
    }

    @Override
    protected void onActionClicked(View view, TYFActionBar.ActionItem item) {
        // Only items of this class's ActionItem type reach the listener, cast back so the listener
        // gets the subtype.
        if (onActionClickListener != null && item instanceof ActionItem) {
            onActionClickListener.onActionClick(view, (ActionItem) item);
        }
    }

    /** Receives the clicks on the bar's actions. */
    public interface OnActionClickListener {
        /**
         * Receives the clicked view together with its item, so the listener can choose the action
         * by the item's id.
         */
        void onActionClick(View view, ActionItem item);
    }

    /** An action of this bar, made from an id and a title. */
    public static class ActionItem extends TYFActionBar.ActionItem {
        public ActionItem(int id, String title) {
            super(id, title);
        }
    }
}
