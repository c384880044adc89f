/*
 * Adds no behaviour to TextRule; the constructor hands the text view, context and key straight to
 * it.
 */
package app.browser.ui.util;

import android.content.Context;
import android.widget.TextView;

import app.core.ui.widget.TextRule;

/**
 * The login screen's name for {@link TextRule}.
 */
public class AccessibilityAgreementDelegate extends TextRule {
    public AccessibilityAgreementDelegate(TextView textView, Context context, String key) {
        super(textView, context, key);
    }
}
