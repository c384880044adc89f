/*
 * Holds a package's name, version name, version code and the major number parsed from the version
 * name, built from an Android PackageInfo by fromPackageInfo.
 */
package app.settings2;

import android.content.pm.PackageInfo;
import android.os.Build;

import timber.log.Timber;

public class VersionInfo {

    public String packageName;
    public String versionName;
    public long versionCode;
    public int majorVersion;

    public VersionInfo(String packageName, String versionName, long versionCode, int majorVersion) {
        this.packageName = packageName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.majorVersion = majorVersion;
    }

    public static VersionInfo fromPackageInfo(PackageInfo aInfo) {
        if (aInfo == null) {
            // A null PackageInfo gives null, not an empty VersionInfo.
            return null;
        }

        int majorVersion = 0;
        // A package with no version name gets major version 0.
        final int dotIndex = aInfo.versionName == null ? -1 : aInfo.versionName.indexOf('.');
        // Only a dot after at least one character counts: "12.3.1" gives 12, "7" and ".5" give 0,
        // and "x.1" fails to parse and stays 0.
        if (dotIndex > 0) {
            String majorPart = aInfo.versionName.substring(0, dotIndex);
            try {
                majorVersion = Integer.parseInt(majorPart);
            } catch (final NumberFormatException e) {
                Timber.e(e);
            }
        }

        long versionInfo;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From Android P the long code also carries versionCodeMajor in its upper 32 bits;
            // earlier releases have only the int versionCode.
            versionInfo = aInfo.getLongVersionCode();
        } else {
            versionInfo = aInfo.versionCode;
        }

        return new VersionInfo(aInfo.packageName, aInfo.versionName, versionInfo, majorVersion);
    }

    public String getPackageName() {
        return packageName;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public boolean isAndroid10OrLater() {
        // Checks the running device's Android version, not anything stored in this object.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
