/*
 * Receives tab list changes one by one, each call carrying the position it concerns and, when a
 * tab was added or changed, the tab itself.
 */
package lib.common.model.tab;

/**
 * Tab events sent by the tabs model after it changed its list.
 */
public interface TabEventListener {
    void onTabAdded(TabItem data, int pos);

    void onTabRemoved(int pos);

    void onTabChanged(TabItem data, int pos);

    void onTabMoved(int position, int offset);

    void onCurrentTabChanged(int position, int offset, int selectedPosition);
}
