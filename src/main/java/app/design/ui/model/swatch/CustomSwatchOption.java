/*
 * All instances are equal and hash to 1, so any custom option matches the one SwatchAdapter adds
 * at position 1.
 */
package app.design.ui.model.swatch;

/**
 * The swatch that picks a custom background image.
 */
public class CustomSwatchOption extends SwatchOption {
    public CustomSwatchOption() {
        super("custom");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomSwatchOption;
    }

    @Override
    public int hashCode() {
        return 1;
    }
}
