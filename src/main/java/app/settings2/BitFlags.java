/*
 * Keeps a mutable int of bit flags that subclasses give names to; equality needs the same class
 * and the same int.
 */
package app.settings2;



public class BitFlags {
    public int flags;

    public BitFlags(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return this.flags;
    }

    /**
     * True only if every bit of the mask is set: flags 5 with mask 4 gives true, mask 3 gives
     * false, and mask 0 always gives true.
     */
    public boolean hasFlags(int flag) {
        return (this.flags & flag) == flag;
    }

    public void setFlag(int n, boolean b) {
        this.flags = b ? (n | this.flags) : (~n & this.flags);
    }

    public void setFlags(int n) {
        this.flags = n;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        final BitFlags other = (BitFlags) o;
        return this.flags == other.flags;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(this.flags);
    }
}
