/*
 * Names the bits of a settings int as chainable toggles, with each setter returning this. Bits 1,
 * 4, 8, 16, 32, 64, 128 and 256 have getters. Bits 2 and 512 through 32768 only have setters here
 * and are read back through getValue or hasFlags.
 */
package app.settings2;

public class ToggleFlags extends BitFlags {
    /**
     * Created by the first getInstance call with every bit clear; because the field is public it
     * can also be assigned directly, and getInstance then returns that object.
     */
    public static ToggleFlags instance;

    public ToggleFlags(int flags) {
        super(flags);
    }

    /**
     * Later calls return the same object, so changes made through it are seen by every caller.
     */
    public static ToggleFlags getInstance() {
        if (instance == null) {
            instance = new ToggleFlags(0);
        }
        return instance;
    }

    public boolean isToggleA() {
        return hasFlags(32);
    }

    public boolean isToggleB() {
        return hasFlags(256);
    }

    public boolean isToggleC() {
        return hasFlags(8);
    }

    public boolean isToggleD() {
        return hasFlags(64);
    }

    public boolean isToggleE() {
        return hasFlags(16);
    }

    public boolean isToggleF() {
        return hasFlags(4);
    }

    public boolean isToggleG() {
        return hasFlags(1);
    }

    public boolean isToggleH() {
        return hasFlags(128);
    }

    public ToggleFlags setToggleA(boolean state) {
        setFlag(32, state);
        return this;
    }

    /**
     * Sets or clears toggles G, F, C, E, A, D and B (bits 1, 4, 8, 16, 32, 64, 256) but leaves H
     * and the setter-only bits alone: setAllToggles(true) on 0 yields 381.
     */
    public ToggleFlags setAllToggles(boolean state) {
        return setToggleG(state).setToggleF(state).setToggleC(state)
                .setToggleE(state).setToggleA(state).setToggleD(state)
                .setToggleB(state);
    }

    public ToggleFlags setToggleB(boolean state) {
        setFlag(256, state);
        return this;
    }

    public ToggleFlags setToggleC(boolean state) {
        setFlag(8, state);
        return this;
    }

    public ToggleFlags setToggleD(boolean state) {
        setFlag(64, state);
        return this;
    }

    public ToggleFlags setToggleE(boolean state) {
        setFlag(16, state);
        return this;
    }

    public ToggleFlags setToggleF(boolean state) {
        setFlag(4, state);
        return this;
    }

    public ToggleFlags setToggleG(boolean state) {
        setFlag(1, state);
        return this;
    }

    public ToggleFlags setToggleH(boolean state) {
        setFlag(128, state);
        return this;
    }

    public ToggleFlags setNeedsRefresh(boolean state) {
        setFlag(2, state);
        return this;
    }

    public ToggleFlags setChanged(boolean state) {
        setFlag(512, state);
        return this;
    }

    public ToggleFlags setDirty(boolean state) {
        setFlag(1024, state);
        return this;
    }

    public ToggleFlags setBookmarksChanged(boolean state) {
        setFlag(2048, state);
        return this;
    }

    public ToggleFlags setFavoritesChanged(boolean state) {
        setFlag(4096, state);
        return this;
    }

    public ToggleFlags setDataCleared(boolean state) {
        setFlag(8192, state);
        return this;
    }

    public ToggleFlags setPermissionsChanged(boolean state) {
        setFlag(16384, state);
        return this;
    }

    public ToggleFlags setSettingsChanged(boolean state) {
        setFlag(32768, state);
        return this;
    }

    public int getValue() {
        return getFlags();
    }
}
