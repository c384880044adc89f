package app.settings2;

/**
 * Besides the bit field, this holds flagValue. That boolean is outside getFlags, so equals and
 * hashCode ignore it.
 */
public class FeatureFlags extends BitFlags {

    public boolean flagValue;

    public FeatureFlags(int flags) {
        super(flags);
    }

    public boolean isFeatureAlpha() {
        return hasFlags(256);
    }

    public boolean isFeatureBeta() {
        return hasFlags(4);
    }

    public boolean isFeatureGamma() {
        return hasFlags(65536);
    }

    public boolean isFeatureDelta() {
        return hasFlags(16384);
    }

    /**
     * Stored inverted: a set bit means the feature is off, so flags 0 reports it on.
     */
    public boolean isFeatureEpsilon() {
        return !hasFlags(268435456);
    }

    public boolean isFeatureZeta() {
        return hasFlags(4096);
    }

    public boolean isFeatureEta() {
        return hasFlags(1);
    }

    public boolean isFeatureTheta() {
        return hasFlags(32768);
    }

    public boolean isFeatureIota() {
        return hasFlags(8388608);
    }

    public boolean isFeatureKappa() {
        return hasFlags(8192);
    }

    public boolean isFeatureLambda() {
        // Inverted like Epsilon: bit 134217728 set means off.
        return !hasFlags(134217728);
    }

    public boolean isFeatureMu() {
        return hasFlags(2048);
    }

    public boolean isFeatureNu() {
        return hasFlags(128);
    }

    public boolean isFeatureXi() {
        return hasFlags(524288);
    }

    public boolean isFeatureOmicron() {
        return hasFlags(1024);
    }

    public boolean isFeaturePi() {
        return hasFlags(512);
    }

    public boolean isFeatureRho() {
        return hasFlags(16);
    }

    public boolean isFeatureSigma() {
        return hasFlags(32);
    }

    public boolean isFeatureTau() {
        return hasFlags(64);
    }

    public boolean isFeatureUpsilon() {
        return hasFlags(8);
    }

    public boolean isFeaturePhi() {
        return hasFlags(2);
    }

    public boolean isFeatureChi() {
        return hasFlags(16777216);
    }

    public boolean isFeaturePsi() {
        return hasFlags(4194304);
    }

    public boolean isFlagValue() {
        return flagValue;
    }

    public boolean isFeatureOmega() {
        return hasFlags(1048576);
    }

    public boolean isFeatureAlphaTwo() {
        return hasFlags(2097152);
    }

    /**
     * With Sigma on, the result follows flagValue, and with Sigma off, it follows Rho. For
     * example, flags 16 gives true, and flags 48 with flagValue false gives false.
     */
    public boolean isCombinedFeature() {
        return (isFeatureSigma() && isFlagValue()) || (!isFeatureSigma() && isFeatureRho());
    }

    public void setFeatureAlpha(boolean on) {
        setFlag(256, on);
    }

    public void setFeatureBeta(boolean on) {
        setFlag(4, on);
    }

    public void setFeatureGamma(boolean on) {
        setFlag(65536, on);
    }

    public void setFeatureDelta(boolean on) {
        setFlag(16384, on);
    }

    /**
     * Inverts on to match the inverted read in isFeatureEpsilon.
     */
    public void setFeatureEpsilon(boolean on) {
        setFlag(268435456, !on);
    }

    public void setFeatureEta(boolean on) {
        setFlag(1, on);
    }

    public void setFeatureTheta(boolean on) {
        setFlag(32768, on);
    }

    public void setFeatureIota(boolean on) {
        setFlag(8388608, on);
    }

    public void setFeatureKappa(boolean on) {
        setFlag(8192, on);
    }

    public void setFeatureLambda(boolean on) {
        setFlag(134217728, !on);
    }

    public void setFeatureMu(boolean on) {
        setFlag(2048, on);
    }

    public void setFeatureNu(boolean on) {
        setFlag(128, on);
    }

    public void setFeatureXi(boolean on) {
        setFlag(524288, on);
    }

    public void setFeatureOmicron(boolean on) {
        setFlag(1024, on);
    }

    public void setFeaturePi(boolean on) {
        setFlag(512, on);
    }

    public void setFeatureRho(boolean on) {
        setFlag(16, on);
    }

    public void setFeatureSigma(boolean on) {
        setFlag(32, on);
    }

    public void setFeatureTau(boolean on) {
        setFlag(64, on);
    }

    public void setFeatureUpsilon(boolean on) {
        setFlag(8, on);
    }

    public void setFeaturePhi(boolean on) {
        setFlag(2, on);
    }

    public void setFeatureChi(boolean on) {
        setFlag(16777216, on);
    }

    public void setFeaturePsi(boolean on) {
        setFlag(4194304, on);
    }

    public void setFeatureOmega(boolean on) {
        setFlag(1048576, on);
    }

    public void setFeatureAlphaTwo(boolean on) {
        setFlag(2097152, on);
    }

    public void setFeatureZeta(boolean on) {
        setFlag(4096, on);
    }

    public void setFlagValue(boolean on) {
        flagValue = on;
    }

    /**
     * Mode lives in two bits. 67108864 wins if both are set, giving 3, then 33554432 gives 2, and
     * neither gives 1. It never returns 0.
     */
    public int getModeF() {
        if (hasFlags(67108864)) {
            return 3;
        }
        return (hasFlags(33554432)) ? 2 : 1;
    }

    public void setModeF(int mode) {
        // Modes 0 and 1 store the same bits and both read back as 1. Any value outside 0 to 3
        // leaves the bits unchanged.
        if (mode == 1 || mode == 0 || mode == 2) {
            boolean isMode2 = mode == 2;
            setFlag(33554432, isMode2);
            setFlag(67108864, false);
        } else if (mode == 3) {
            setFlag(33554432, false);
            setFlag(67108864, true);
        }
    }

    /**
     * Same scheme as getModeF, using bits 262144 (mode 3) and 131072 (mode 2).
     */
    public int getModeE() {
        if (hasFlags(262144)) {
            return 3;
        }
        return (hasFlags(131072)) ? 2 : 1;
    }

    public void setModeE(int mode) {
        // As in setModeF, 0 reads back as 1, and out-of-range values are ignored.
        if (mode == 1 || mode == 0 || mode == 2) {
            boolean isMode2 = mode == 2;
            setFlag(131072, isMode2);
            setFlag(262144, false);
        } else if (mode == 3) {
            setFlag(131072, false);
            setFlag(262144, true);
        }
    }
}
