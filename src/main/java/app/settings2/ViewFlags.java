/*
 * Names eleven view bits as options A to K, plus bit 2048 for script rules, each with a getter and
 * a setter on top of BitFlags.
 */
package app.settings2;

import app.script.rules.KeyboardUtils;
import app.script.rules.RuleSupport;

public class ViewFlags extends BitFlags {
    /**
     * Computed once when the class loads: 2|32|64|128 is 226, plus 1024 when
     * KeyboardUtils.isVisible() or RuleSupport.isSupported() is true, giving 1250. RuleSupport is
     * not asked when the first check is true.
     */
    public static final int defaultFlags
            = (KeyboardUtils.isVisible() || RuleSupport.isSupported() ? 1024 : 0) |
            2 | 32 | 64 | 128;

    /**
     * Takes flags as given; defaultFlags is not applied here.
     */
    public ViewFlags(int flags) {
        super(flags);
    }

    /**
     * Option A is the only default bit that depends on the load-time checks.
     */
    public boolean isOptionA() {
        return hasFlags(1024);
    }

    public boolean isOptionB() {
        return hasFlags(4);
    }

    public boolean isOptionC() {
        return hasFlags(32);
    }

    public boolean isOptionD() {
        return hasFlags(64);
    }

    public boolean isOptionE() {
        return hasFlags(2);
    }

    public boolean isOptionF() {
        return hasFlags(1);
    }

    public boolean isOptionG() {
        return hasFlags(16);
    }

    public boolean isOptionH() {
        return hasFlags(512);
    }

    public boolean isOptionI() {
        return hasFlags(256);
    }

    public boolean isOptionJ() {
        return hasFlags(128);
    }

    public boolean isOptionK() {
        return hasFlags(8);
    }

    public void setOptionA(boolean state) {
        setFlag(1024, state);
    }

    public void setOptionB(boolean state) {
        setFlag(4, state);
    }

    public void setOptionC(boolean state) {
        setFlag(32, state);
    }

    public void setOptionD(boolean state) {
        setFlag(64, state);
    }

    public void setOptionE(boolean state) {
        setFlag(2, state);
    }

    public void setOptionF(boolean state) {
        setFlag(1, state);
    }

    public void setOptionG(boolean state) {
        setFlag(16, state);
    }

    public void setOptionH(boolean state) {
        setFlag(512, state);
    }

    public void setOptionI(boolean state) {
        setFlag(256, state);
    }

    public void setOptionJ(boolean state) {
        setFlag(128, state);
    }

    public void setOptionK(boolean state) {
        setFlag(8, state);
    }

    /**
     * Bit 2048 is not part of defaultFlags, so it starts off in a default set.
     */
    public boolean isScriptRulesEnabled() {
        return hasFlags(2048);
    }

    public void setScriptRulesEnabled(boolean state) {
        setFlag(2048, state);
    }
}
