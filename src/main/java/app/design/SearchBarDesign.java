/*
 * Packs the home-page search bar's settings into PackedDesign's int: three 7-bit fields, a 3-bit
 * thickness and a rounded flag. Each is read and written through field, setField and the bit
 * helpers.
 */
package app.design;

/**
 * Search bar on the home page. Bits 0-6 opacity, 7-13 blur, 14-20 spacing (all 0..100 %), 21-23 border thickness
 * (0..7 px), bit 24 rounded. Default 2490468 (opacity 100, spacing 24, thickness 1).
 */
public class SearchBarDesign extends PackedDesign {
    /**
     * Equals 100 + 24<<14 + 1<<21 = 2490468, with blur 0 and rounded off.
     */
    public static final int DEFAULT = 2490468;

    public SearchBarDesign(int value) {
        super(value);
    }

    public SearchBarDesign() {
        this(DEFAULT);
    }

    public int getSearchBar() {
        return value;
    }

    public void setSearchBar(int searchBar) {
        value = searchBar;
    }

    public int getOpacity() {
        return field(0, 7);
    }

    public void setOpacity(int opacity) {
        setField(0, 7, opacity);
    }

    public int getBlur() {
        return field(7, 7);
    }

    public void setBlur(int blur) {
        setField(7, 7, blur);
    }

    public int getSpacing() {
        return field(14, 7);
    }

    public void setSpacing(int spacing) {
        setField(14, 7, spacing);
    }

    public int getThickness() {
        return field(21, 3);
    }

    public void setThickness(int thickness) {
        // Only three bits, so values above 7 are stored as 7 and negatives as 0.
        setField(21, 3, thickness);
    }

    public boolean isRounded() {
        return bit(24);
    }

    /**
     * The panel's rounded-corners toggle.
     */
    public void setShape(boolean rounded) {
        // Writes the same bit 24 that isRounded reads.
        setBit(24, rounded);
    }

    @Override
    public String toString() {
        return "SearchBarDesign{opacity=" + getOpacity() + ", blur=" + getBlur() + ", spacing=" + getSpacing()
                + ", thickness=" + getThickness() + ", rounded=" + isRounded() + "}";
    }
}
