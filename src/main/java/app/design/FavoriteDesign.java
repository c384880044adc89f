/*
 * Packs the favourite-tile layout into one int: three 7-bit fields and two inverted flags, where a
 * set bit hides titles or labels so a cleared bit means shown.
 */
package app.design;

/**
 * Favourite tiles on the home page. Bits 0-6 icon size (0 = default, else 24..80 px), 7-13 spacing (0 = default,
 * else 24..80 px), 14-20 opacity (0..100 %), bit 21 titles hidden, bit 22 labels hidden. Default 1638446.
 */
public class FavoriteDesign extends PackedDesign {
    /**
     * Unpacks as icon size 46 in bits 0-6, spacing 0 meaning default, opacity 100 from bits 16, 19
     * and 20 of the 14-20 field (4 plus 32 plus 64), and titles and labels shown.
     */
    public static final int DEFAULT = 1638446;

    public FavoriteDesign(int value) {
        super(value);
    }

    public FavoriteDesign() {
        this(DEFAULT);
    }

    public int getFavorite() {
        return value;
    }

    public void setFavorite(int favorite) {
        value = favorite;
    }

    public int getIconSize() {
        return field(0, 7);
    }

    public void setIconSize(int size) {
        setField(0, 7, size);
    }

    public int getSpacing() {
        return field(7, 7);
    }

    public void setSpacing(int spacing) {
        setField(7, 7, spacing);
    }

    public int getOpacity() {
        return field(14, 7);
    }

    public void setOpacity(int opacity) {
        setField(14, 7, opacity);
    }

    public boolean isShowTitles() {
        return !bit(21);
    }

    public void setShowTitles(boolean show) {
        // Stores the inverse, so setShowTitles(true) clears bit 21, which is also its state in the
        // default.
        setBit(21, !show);
    }

    public boolean isShowLabels() {
        return !bit(22);
    }

    public void setShowLabels(boolean show) {
        setBit(22, !show);
    }

    @Override
    public String toString() {
        return "FavoriteDesign{iconSize=" + getIconSize() + ", spacing=" + getSpacing() + ", opacity=" + getOpacity()
                + ", titles=" + isShowTitles() + ", labels=" + isShowLabels() + "}";
    }
}
