/*
 * Exposes each clickable link in a TextView to accessibility services as a custom action.
 * onInitializeAccessibilityNodeInfo adds one action per link with the id ACTION_BASE plus the
 * link's index, and performAccessibilityAction subtracts ACTION_BASE to find that link again and
 * clicks it. Both methods re-read the spans through links(), so an action id stays tied to its
 * link only while the text is unchanged between the two calls.
 */
package app.core.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * Accessibility for an agreement text with links: each link (a {@link ClickableSpan}) is offered to screen readers
 * as an action named by its text, and performing the action opens the link. The key names the agreement (it is
 * reported in the node's extras under "agreement").
 */
public class TextRule extends AccessibilityDelegateCompat {
    private static final int ACTION_BASE = 0x7f0f0000;

    private final TextView textView;
    private final Context context;
    private final String key;

    public TextRule(TextView textView, Context context, String key) {
        this.textView = textView;
        this.context = context;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Plain, non-spanned text has no links, so an empty array keeps both callers' loops from
     * running.
     */
    private ClickableSpan[] links() {
        CharSequence text = textView.getText();
        if (!(text instanceof Spanned)) {
            return new ClickableSpan[0];
        }
        return ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.getExtras().putString("agreement", key);
        // text is null only when links() returns an empty array, so the loop below never
        // dereferences it.
        Spanned text = textView.getText() instanceof Spanned ? (Spanned) textView.getText() : null;
        ClickableSpan[] links = links();
        for (int i = 0; i < links.length; i++) {
            // The action label is the linked text itself: a link over "Terms" is announced as an
            // action named Terms.
            CharSequence label = text.subSequence(text.getSpanStart(links[i]), text.getSpanEnd(links[i]));
            info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(ACTION_BASE + i, label));
        }
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        ClickableSpan[] links = links();
        // Ids outside ACTION_BASE up to ACTION_BASE plus the link count minus one, such as the
        // standard click or focus actions, fall through to the default handling.
        int index = action - ACTION_BASE;
        if (index >= 0 && index < links.length) {
            links[index].onClick(textView);
            return true;
        }
        return super.performAccessibilityAction(host, action, args);
    }
}
