/*
 * A PolicyLinks subclass over the given SharedPreferences that adds no state; getTermsUrl returns
 * exactly what getUserPolicyUrl returns.
 */
package h.a.y.m;

import android.content.SharedPreferences;

import app.core.data.policy.PolicyLinks;

/**
 * The policy pages the About screen opens: the privacy policy and the terms of use (the same settings as
 * {@link PolicyLinks}).
 */
public class FilterSettings extends PolicyLinks {
    public FilterSettings(SharedPreferences preferences) {
        super(preferences);
    }

    public String getTermsUrl() {
        return getUserPolicyUrl();
    }
}
