/*
 * Passes every click down a chain of hooks: onClick, onClicked, handleClick, onActionClick,
 * onViewClick. An override that does not call super ends the chain there.
 */
package lib.core.widget.click;

import android.view.View;

/**
 * A click listener whose callers override whichever hook they like: onClick, onClicked, handleClick,
 * onActionClick or onViewClick. Each hook passes the click on to the next one.
 */
public class ActionBarClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        onClicked(v);
    }

    public void onClicked(View v) {
        handleClick(v);
    }

    public void handleClick(View v) {
        onActionClick(v);
    }

    public void onActionClick(View v) {
        onViewClick(v);
    }

    public void onViewClick(View v) {
    }
}
