/*
 * Renders each ScriptItem as a ScriptItemLayout row with the script name, an optional version
 * subtitle and an enable checkbox, and reports checkbox changes through ScriptCheckListener. Click
 * and long-click wiring comes from ClickableDelegate through bindListeners, while the owning list
 * registers this delegate for ScriptItem entries and supplies the listener. Rows are reused, so
 * each bind resets every view property it touches instead of relying on what an earlier bind left
 * behind.
 */
package app.script;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import kit.data.script.model.UserScript;
import lib.core.widget.holder.ViewHolder;
import lib.base.ui.list.ScriptItemLayout;
import lib.support.ui.util.ActionBarIcons;
import lib.support.util.TextUtils2;

import app.storage.list.ClickableDelegate;

public class ScriptAdapter extends ClickableDelegate<ScriptItem> {
    /**
     * Set through setCheckListener and may be null; in that case a checkbox change only updates
     * the checkbox itself.
     */
    public ScriptCheckListener listener;

    /**
     * Receives the checkbox view, the holder's position at the moment of the change, the new
     * checked state and the bound item.
     */
    public interface ScriptCheckListener {
        void onCheckedChanged(View view, int position, boolean isChecked, ScriptItem scriptItem);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, ScriptItem item) {
        super.bindListeners(holder, item);
        UserScript script = item.getScript();
        holder.setText(ScriptItemLayout.TITLE_ID, script.getName());
        // The subtitle is hidden when the version is null or empty. Its text is still set on the
        // next line, so a reused row never keeps another script's version.
        holder.setVisible(ScriptItemLayout.SUBTITLE_ID, !TextUtils2.isEmpty(script.getVersion()));
        holder.setText(ScriptItemLayout.SUBTITLE_ID, script.getVersion());
        CheckBox checkBox = (CheckBox) holder.findView(ScriptItemLayout.CHECKBOX_ID);
        ActionBarIcons.tintCheckBox(checkBox, ActionBarIcons.createCheckIcon(holder.getContext(), 24.0f));
        checkBox.setVisibility(View.VISIBLE);
        checkBox.setClickable(true);
        checkBox.setFocusable(true);
        // The listener is detached before setChecked. Otherwise, on a recycled row, setChecked
        // would fire the previous bind's lambda and report the change against the previously bound
        // item.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(script.isEnabled());
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onItemCheckedChanged(holder, item, buttonView, isChecked));
        // item.isEnabled() is the row-level flag, which is separate from the script's own enabled
        // state that the checkbox shows.
        holder.itemView.setEnabled(item.isEnabled());
        // Dim the row when scripts are turned off or this script needs attention
        float alpha = (!item.isEnabled() || script.isUpdateAvailable()) ? 0.5f : 1.0f;
        holder.setAlpha(ScriptItemLayout.TITLE_ID, alpha);
        holder.setAlpha(ScriptItemLayout.SUBTITLE_ID, alpha);
        holder.setAlpha(ScriptItemLayout.CHECKBOX_ID, alpha);
    }

    private void onItemCheckedChanged(ViewHolder holder, ScriptItem item, CompoundButton buttonView, boolean isChecked) {
        if (this.listener != null) {
            // The position is read from the holder when the change happens, not captured at bind
            // time, so it follows any moves since the row was bound.
            this.listener.onCheckedChanged(buttonView, holder.getPosition(), isChecked, item);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(Context context, ViewGroup parent) {
        // The row is built in code rather than inflated. MATCH_PARENT width with WRAP_CONTENT
        // height lets each row span the list and size itself to its text.
        RelativeLayout itemView = new ScriptItemLayout(context);
        itemView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(itemView);
    }

    public void setCheckListener(ScriptCheckListener listener) {
        this.listener = listener;
    }
}
