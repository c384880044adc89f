/*
 * Stores a display label. Equality is left to subclasses, and SwatchAdapter's indexOf lookup
 * depends on it.
 */
package app.design.ui.model.swatch;

/**
 * One swatch of the background picker: a colour or the custom image.
 */
public abstract class SwatchOption {
    private final String label;

    protected SwatchOption(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
