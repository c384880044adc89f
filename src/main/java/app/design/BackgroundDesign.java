/*
 * Packs two home-page switches into the low bits of the inherited int value; getBackground and
 * setBackground read or replace the whole int, the other accessors one bit each.
 */
package app.design;

/**
 * The two home-page options of the options panel. Bit 0: written by setColor, read by isEnabled (shown when the
 * toggle of type 3 is on); bit 1: written by setRadius, read by isVisible (toggle of type 1). Default 0.
 */
public class BackgroundDesign extends PackedDesign {
    public static final int DEFAULT = 0;

    public BackgroundDesign(int value) {
        super(value);
    }

    public BackgroundDesign() {
        this(DEFAULT);
    }

    public int getBackground() {
        return value;
    }

    /**
     * Replaces both bits at once: starting from 0, setColor(true) then setRadius(true) gives 3,
     * the same as setBackground(3).
     */
    public void setBackground(int background) {
        value = background;
    }

    public boolean isEnabled() {
        return bit(0);
    }

    public void setColor(boolean enabled) {
        setBit(0, enabled);
    }

    public boolean isVisible() {
        return bit(1);
    }

    public void setRadius(boolean visible) {
        setBit(1, visible);
    }

    @Override
    public String toString() {
        return "BackgroundDesign{enabled=" + isEnabled() + ", visible=" + isVisible() + "}";
    }
}
