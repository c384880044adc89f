/*
 * Keeps the home-page dimming and text-colour settings in one packed int, a 7-bit opacity field
 * plus two flags, read and written through the inherited bit helpers.
 */
package app.design;

/**
 * Text colour and dimming over the home background. Bits 0-6 dim opacity (0..80 %), bit 7 the text colour is chosen
 * by the user (override), bit 8 dark text. Default 0.
 */
public class ColorDesign extends PackedDesign {
    public static final int DEFAULT = 0;

    public ColorDesign(int value) {
        super(value);
    }

    public ColorDesign() {
        this(DEFAULT);
    }

    public int getColor() {
        return value;
    }

    public void setColor(int color) {
        value = color;
    }

    /**
     * The field spans bits 0-6, so 434 unpacks as opacity 50 (434 minus 256 minus 128), with bit 7
     * override and bit 8 dark text both on.
     */
    public int getOpacity() {
        return field(0, 7);
    }

    public void setOpacity(int opacity) {
        setField(0, 7, opacity);
    }

    /**
     * The dim level in percent, the opacity of the black layer over the background image.
     */
    public int getDimLevel() {
        return getOpacity();
    }

    public boolean isOverride() {
        return bit(7);
    }

    public void setOverride(boolean override) {
        setBit(7, override);
    }

    public boolean isDarkText() {
        return bit(8);
    }

    public void setDarkText(boolean darkText) {
        setBit(8, darkText);
    }

    @Override
    public String toString() {
        return "ColorDesign{opacity=" + getOpacity() + ", override=" + isOverride() + ", darkText=" + isDarkText() + "}";
    }
}
