/*
 * Names the bits of one int settings word, mostly with a getter and a setter per bit, and gives
 * many bits several names: 524288, for example, is read by isFeatureXi, isAdBlockEnabled and
 * isLayoutOptionEnabled. Bits 268435456 and 134217728 are stored inverted for their Greek-letter
 * accessors, so a clear bit reads as on. Two bit pairs hold three-way modes through
 * getModeE/setModeE and getModeF/setModeF, each reached by several alias methods. flagValue is a
 * boolean kept beside the int and read here only by isCombinedFeature.
 */
package app.settings2;

public class FeatureFlags extends BitFlags {

    /**
     * Not part of the int, so getFlags, equals and hashCode ignore it: two objects with equal bits
     * but a different flagValue are equal.
     */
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
     * Inverted: a clear bit 268435456 reads true, so new FeatureFlags(0) reports this as on;
     * isFeatureC reads the bit the same way.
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

    /**
     * Inverted on bit 134217728, as isFeatureMuApplied is; isSecondaryOptionDisabled reads that
     * bit directly, so it always returns the opposite of this.
     */
    public boolean isFeatureLambda() {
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
     * If bit 32 is set the answer is flagValue, otherwise it is bit 16: flags 16 with flagValue
     * false gives true, flags 48 with flagValue false gives false, and flags 32 with flagValue
     * true gives true.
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
     * Stores the opposite of on: true clears 268435456 and false sets it; setFeatureLambda does
     * the same with 134217728.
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
     * 67108864 is checked first, so with both bits set the result is 3; with neither set it is 1,
     * which is what a zero word reports.
     */
    public int getModeF() {
        if (hasFlags(67108864)) {
            return 3;
        }
        return (hasFlags(33554432)) ? 2 : 1;
    }

    /**
     * Modes 0, 1 and 2 clear 67108864 and set 33554432 only for 2; mode 3 sets 67108864 and clears
     * 33554432; any other value changes nothing. So setModeF(0) followed by getModeF() gives 1.
     */
    public void setModeF(int mode) {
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
     * Same scheme on 262144 (gives 3) and 131072 (gives 2), otherwise 1.
     */
    public int getModeE() {
        if (hasFlags(262144)) {
            return 3;
        }
        return (hasFlags(131072)) ? 2 : 1;
    }

    /**
     * Mirrors setModeF on 131072 and 262144: 0 acts like 1, and values outside 0 to 3 are ignored.
     */
    public void setModeE(int mode) {
        if (mode == 1 || mode == 0 || mode == 2) {
            boolean isMode2 = mode == 2;
            setFlag(131072, isMode2);
            setFlag(262144, false);
        } else if (mode == 3) {
            setFlag(131072, false);
            setFlag(262144, true);
        }
    }

    /**
     * From here on, most methods are second names for bits named above: 64 is also the bit of
     * isFeatureTau, so writing through either name changes both.
     */
    public boolean isAllowedByDefault() {
        return hasFlags(64);
    }

    /**
     * Bit 8, also read by isFeatureUpsilon and isLocationRestricted.
     */
    public boolean isAllowedEverywhere() {
        return hasFlags(8);
    }

    public boolean isLocationEnabled() {
        return hasFlags(4194304);
    }

    public boolean isLocationRestricted() {
        return hasFlags(8);
    }

    public boolean isStrictAdBlocking() {
        return hasFlags(8192);
    }

    /**
     * Bit 1048576, also read by isStrictThirdPartyCookies and isFeatureOmega.
     */
    public boolean isTriStateEnabled() {
        return hasFlags(1048576);
    }

    public boolean isStrictThirdPartyCookies() {
        return hasFlags(1048576);
    }

    /**
     * Bit 16777216, shared with isImagesEnabled and isFeatureChi; setBlockListEnabled and
     * setFeatureChi both write it.
     */
    public boolean isBlockListEnabled() {
        return hasFlags(16777216);
    }

    public boolean isImagesEnabled() {
        return hasFlags(16777216);
    }

    public boolean isPrivacyEnabled() {
        return hasFlags(2048);
    }

    public boolean isSecondaryOptionDisabled() {
        return hasFlags(134217728);
    }

    public boolean isGlobalPermissionDisabled() {
        return hasFlags(32768);
    }

    public boolean isCameraAllowed() {
        return hasFlags(4096);
    }

    /**
     * Bit 128, shared with isAutoplayAllowed and isFeatureNu.
     */
    public boolean isSwitchEnabled() {
        return hasFlags(128);
    }

    public boolean isAutoplayAllowed() {
        return hasFlags(128);
    }

    public boolean isFeatureB() {
        return hasFlags(16384);
    }

    public boolean isFeatureBetaTwo() {
        return hasFlags(256);
    }

    /**
     * Bits 16 and 32 are the Rho and Sigma bits that isCombinedFeature combines.
     */
    public boolean isNightMode() {
        return hasFlags(16);
    }

    public boolean isFollowSystem() {
        return hasFlags(32);
    }

    public boolean isMultiWindowEnabled() {
        return hasFlags(4);
    }

    public boolean isJsFilterEnabled() {
        return hasFlags(65536);
    }

    public boolean isRestorePageEnabled() {
        return hasFlags(8388608);
    }

    /**
     * Bit 524288, the one BrowserSettings.isBlockingEnabled tests through getExtendedFlags.
     */
    public boolean isAdBlockEnabled() {
        return hasFlags(524288);
    }

    public boolean isAdBlockZoneEnabled() {
        return hasFlags(512);
    }

    public boolean isScriptRulesAllowed() {
        return hasFlags(2);
    }

    /**
     * Bit 2097152, shared with isSystemOptionEnabled and isFeatureAlphaTwo.
     */
    public boolean isScriptsEnabled() {
        return hasFlags(2097152);
    }

    public boolean isFontOptionEnabled() {
        return hasFlags(536870912);
    }

    public boolean isMicrophoneAllowed() {
        return hasFlags(1073741824);
    }

    /**
     * Integer.MIN_VALUE is the sign bit, so this is true exactly when the stored int is negative.
     */
    public boolean isSensorAllowed() {
        return hasFlags(Integer.MIN_VALUE);
    }

    public boolean isPageOptionEnabled() {
        return hasFlags(4);
    }

    public boolean isLayoutOptionEnabled() {
        return hasFlags(524288);
    }

    public boolean isFullscreenOptionEnabled() {
        return hasFlags(512);
    }

    public boolean isSystemOptionEnabled() {
        return hasFlags(2097152);
    }

    public boolean isFeatureC() {
        return !hasFlags(268435456);
    }

    public boolean isFeatureMuApplied() {
        return !hasFlags(134217728);
    }

    public void setAllowedByDefault(boolean on) {
        setFlag(64, on);
    }

    public void setAllowedEverywhere(boolean on) {
        setFlag(8, on);
    }

    public void setLocationEnabled(boolean on) {
        setFlag(4194304, on);
    }

    public void setTriStateEnabled(boolean on) {
        setFlag(1048576, on);
    }

    public void setBlockListEnabled(boolean on) {
        setFlag(16777216, on);
    }

    public void setPrivacyEnabled(boolean on) {
        setFlag(2048, on);
    }

    /**
     * Sets 134217728 directly, so setSecondaryOptionDisabled(true) makes isFeatureLambda and
     * isFeatureMuApplied return false.
     */
    public void setSecondaryOptionDisabled(boolean on) {
        setFlag(134217728, on);
    }

    public void setGlobalPermissionDisabled(boolean on) {
        setFlag(32768, on);
    }

    public void setCameraAllowed(boolean on) {
        setFlag(4096, on);
    }

    public void setSwitchEnabled(boolean on) {
        setFlag(128, on);
    }

    /**
     * Writes bit 1024, read as isFeatureOmicron; setFeatureW writes bit 1, read as isFeatureEta.
     */
    public void setFeatureO(boolean on) {
        setFlag(1024, on);
    }

    public void setFeatureW(boolean on) {
        setFlag(1, on);
    }

    public void setAdBlockEnabled(boolean on) {
        setFlag(524288, on);
    }

    public void setScriptsEnabled(boolean on) {
        setFlag(2097152, on);
    }

    public void setFontOptionEnabled(boolean on) {
        setFlag(536870912, on);
    }

    public void setPageOptionEnabled(boolean on) {
        setFlag(4, on);
    }

    /**
     * Writes 65536, read as isJsFilterEnabled and isFeatureGamma; setScriptOptionEnabled writes
     * 8388608, read as isRestorePageEnabled and isFeatureIota.
     */
    public void setLinkOptionEnabled(boolean on) {
        setFlag(65536, on);
    }

    public void setScriptOptionEnabled(boolean on) {
        setFlag(8388608, on);
    }

    public void setLayoutOptionEnabled(boolean on) {
        setFlag(524288, on);
    }

    public void setFullscreenOptionEnabled(boolean on) {
        setFlag(512, on);
    }

    /**
     * Writes bit 2, read as isScriptRulesAllowed and isFeaturePhi.
     */
    public void setMediaOptionEnabled(boolean on) {
        setFlag(2, on);
    }

    public void setSystemOptionEnabled(boolean on) {
        setFlag(2097152, on);
    }

    /**
     * Site permission and popup modes share bits 131072 and 262144; marker, marker list, cookie
     * and plain modes share 33554432 and 67108864. Setting any mode of a group therefore changes
     * every getter in that group.
     */
    public int getSitePermissionMode() {
        return getModeE();
    }

    public int getPopupMode() {
        return getModeE();
    }

    public int getMarkerListMode() {
        return getModeF();
    }

    public int getMarkerMode() {
        return getModeF();
    }

    public int getCookieMode() {
        return getModeF();
    }

    public int getMode() {
        return getModeF();
    }

    public void setSitePermissionMode(int mode) {
        setModeE(mode);
    }

    public void setMarkerMode(int mode) {
        setModeF(mode);
    }

    public void setMode(int mode) {
        setModeF(mode);
    }
}
