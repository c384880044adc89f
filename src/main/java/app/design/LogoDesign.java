/*
 * Reads and writes the home-page logo's settings as bit fields of one int held by PackedDesign.
 * Every getter and setter is a field or bit call with that field's shift and width, so the layout
 * in the class comment and these numbers must change together.
 */
package app.design;

/**
 * Logo size and style. Bits 0-6 height, 7-13 width (0 = default, else 10..127 px), 14-20 opacity (0..100 %),
 * 21-26 text size (10..63 px), bit 27 bold, bit 28 italic. Default 193766400 (width 72, opacity 50, 28 px bold).
 */
public class LogoDesign extends PackedDesign {
    /**
     * Equals 72<<7 + 50<<14 + 28<<21 + 1<<27 = 193766400, with height and italic left at 0.
     */
    public static final int DEFAULT = 193766400;

    public LogoDesign(int value) {
        super(value);
    }

    public LogoDesign() {
        this(DEFAULT);
    }

    public int getLogo() {
        return value;
    }

    /**
     * Replaces every field at once, and no clamping is applied.
     */
    public void setLogo(int logo) {
        value = logo;
    }

    public int getHeight() {
        return field(0, 7);
    }

    public void setHeight(int height) {
        setField(0, 7, height);
    }

    public int getWidth() {
        return field(7, 7);
    }

    public void setWidth(int width) {
        // Clamped only to the 7-bit range 0..127, so setWidth(200) stores 127 and setWidth(5)
        // stores 5.
        setField(7, 7, width);
    }

    public int getOpacity() {
        return field(14, 7);
    }

    public void setOpacity(int opacity) {
        setField(14, 7, opacity);
    }

    public int getLogoSize() {
        return field(21, 6);
    }

    public void setLogoSize(int size) {
        setField(21, 6, size);
    }

    public boolean isBold() {
        return bit(27);
    }

    public void setBold(boolean bold) {
        setBit(27, bold);
    }

    public boolean isItalic() {
        return bit(28);
    }

    public void setItalic(boolean italic) {
        setBit(28, italic);
    }

    @Override
    public String toString() {
        return "LogoDesign{width=" + getWidth() + ", height=" + getHeight() + ", opacity=" + getOpacity()
                + ", size=" + getLogoSize() + ", bold=" + isBold() + ", italic=" + isItalic() + "}";
    }
}
