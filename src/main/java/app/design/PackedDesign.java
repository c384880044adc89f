/*
 * Keeps bit fields in a single int and gives subclasses clamped read and write helpers. Equality
 * and hashing use only the class and that int.
 */
package app.design;

/**
 * Base of the five home-page design values. Each keeps all its fields in one packed int, so copying that int
 * copies the whole design and settings store it as one number.
 */
public abstract class PackedDesign {
    protected int value;

    protected PackedDesign(int value) {
        this.value = value;
    }

    protected final int field(int shift, int bits) {
        return (value >>> shift) & ((1 << bits) - 1);
    }

    protected final void setField(int shift, int bits, int v) {
        int mask = ((1 << bits) - 1);
        // Out-of-range input is clamped to 0..mask, not masked, so setField(21, 3, 9) stores 7
        // instead of wrapping to 1.
        v = Math.max(0, Math.min(mask, v));
        value = (value & ~(mask << shift)) | (v << shift);
    }

    protected final boolean bit(int shift) {
        return field(shift, 1) != 0;
    }

    protected final void setBit(int shift, boolean on) {
        setField(shift, 1, on ? 1 : 0);
    }

    @Override
    public boolean equals(Object o) {
        // Compares exact classes, so a LogoDesign and a SearchBarDesign holding the same int are
        // not equal.
        return o != null && o.getClass() == getClass() && ((PackedDesign) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }
}
