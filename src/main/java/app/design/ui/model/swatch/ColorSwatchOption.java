/*
 * Wraps one ARGB colour with a label. Equality and hash use the colour only, which
 * SwatchAdapter.setCurrent relies on to find a current colour in its list.
 */
package app.design.ui.model.swatch;

/**
 * A plain background colour; 0 means no colour (the theme's default background).
 */
public class ColorSwatchOption extends SwatchOption {
    private final int color;

    public ColorSwatchOption(int color, String label) {
        super(label);
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ColorSwatchOption && ((ColorSwatchOption) o).color == color;
    }

    @Override
    public int hashCode() {
        return color;
    }
}
