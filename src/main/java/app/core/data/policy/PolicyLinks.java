/*
 * Reads the two policy addresses from the given preferences, falling back to pages bundled in the
 * app's assets when a key is unset.
 */
package app.core.data.policy;

import android.content.SharedPreferences;

/**
 * The addresses of the privacy policy and the user agreement; settings "privacy_url" and "user_policy_url".
 */
public class PolicyLinks {
    /**
     * Read on every call, so a changed value shows without a new instance.
     */
    private final SharedPreferences preferences;

    public PolicyLinks(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getPrivacyUrl() {
        return preferences.getString("privacy_url", "file:///android_asset/privacy.html");
    }

    public String getUserPolicyUrl() {
        return preferences.getString("user_policy_url", "file:///android_asset/terms.html");
    }
}
