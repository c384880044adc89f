/*
 * Gives the check box, title and summary child ids of CheckableItemLayout public names on this
 * subclass, which only passes the context to its parent.
 */
package lib.support.item;

import android.content.Context;

import lib.toolkit.ui.item.CheckableItemLayout;

/**
 * The check box row under the ids UserAgentFragment looks up (CHECKBOX, TITLE, SUMMARY); the same row as
 * {@link CheckableItemLayout}.
 */
public class ItemView extends CheckableItemLayout {
    public static final int CHECKBOX = CHECK_ID;
    public static final int TITLE = TITLE_ID;
    public static final int SUMMARY = SUMMARY_ID;

    public ItemView(Context context) {
        super(context);
    }
}
