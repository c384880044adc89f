/*
 * Exposes a row's current on/off state as getChoice.
 */
package app.design.ui.list.item;

/**
 * A design row with an on/off choice (implemented by the toggle row).
 */
public interface ChoiceItem {
    boolean getChoice();
}
