/*
 * Lets code replace a row's subtitle after the row is built.
 */
package app.design.ui.list.item;

/**
 * A design row whose subtitle can be changed after it is built (implemented by the action row).
 */
public interface SubtitleItem {
    void setSubtitle(String subtitle);
}
