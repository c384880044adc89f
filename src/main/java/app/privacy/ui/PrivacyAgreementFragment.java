/*
 * Shows an agreement sentence in which two phrases are coloured, underlined links; tapping either
 * one opens WebPageFragment with a URL from PolicyLinks and the phrase as its title. One button
 * stores agreement state 1 and tells a Shell host activity about it. The other button opens a
 * dialog whose negative button finishes the activity. A key listener on the sentence runs the
 * TextView's key handling itself, so it can move focus down when D-pad down does not move the
 * selection.
 */
package app.privacy.ui;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import androidx.fragment.app.FragmentActivity;

import browser.centent.com.R;
import browser.centent.com.Shell;

import lib.core.widget.click.ActionBarClickListener;
import lib.support.ui.dialog.AlertDialogBuilder;
import lib.support.ui.util.DimenUtils;
import lib.support.ui.util.FragmentUtils;

import app.ui.fragment.BaseTransactionFragment;
import app.core.ui.widget.TextRule;
import app.core.data.policy.PolicyLinks;
import app.browser.env.AppEnvironment;

public class PrivacyAgreementFragment extends BaseTransactionFragment {

    /**
     * Handler for the reject dialog's negative button; it finishes the activity without storing
     * any agreement state.
     */
    private void exitApp(View v) {
        requireActivity().finish();
    }

    /**
     * Always returns true, so the TextView's own key handling does not run a second time after
     * this method has forwarded the event by hand.
     */
    private boolean handleKeyEvent(View v, int keyCode, KeyEvent event) {
        TextView tv = (TextView) v;
        // Read before the event is forwarded, so a key that leaves the cursor where it was can be
        // detected afterwards.
        int selectionEnd = tv.getSelectionEnd();
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            v.onKeyDown(keyCode, event);
        }

        if (action == KeyEvent.ACTION_UP) {
            v.onKeyUp(keyCode, event);
        }

        // D-pad down that did not move the cursor moves focus to the next view below
        if (selectionEnd == tv.getSelectionEnd()
                && action == KeyEvent.ACTION_DOWN
                && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // The target is looked up in this fragment's root view; if there is no next-down id,
            // no view, or no matching child, focus stays where it is.
            int id = v.getNextFocusDownId();
            if (id != View.NO_ID ) {
                View target = getView() == null ? null : getView().findViewById(id);
                if (target != null) {
                    target.requestFocus();
                }
            }
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.o, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        PolicyLinks policyLinks = AppEnvironment.getInstance().getPolicyLinks();
        final TextView agreementText = view.findViewById(R.id.e5);

        String privacyText = getString(R.string.s2);
        String userPolicyText = getString(R.string.mp);
        // Both phrases are put into the formatted sentence, and each is then found again with
        // indexOf, which returns its first occurrence; the code expects each phrase to be present
        // in the result.
        String text = getString(R.string.kh, privacyText, userPolicyText);

        SpannableString spannableString = new SpannableString(text);

        // For example, if text is "Read Privacy and Terms" and privacyText is "Privacy", then
        // start = 5 and end = 12, which covers exactly that word.
        int start = text.indexOf(privacyText);
        int end = start + privacyText.length();
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View v) {
                openWebPage(policyLinks.getPrivacyUrl(), getString(R.string.s2));
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The same colour is used for both links.
        int linkColor = DimenUtils.getColor(requireContext(), R.color.p);
        spannableString.setSpan(new ForegroundColorSpan(linkColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        start = text.indexOf(userPolicyText);
        end = start + userPolicyText.length();
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View v) {
                openWebPage(policyLinks.getUserPolicyUrl(), getString(R.string.mp));
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(linkColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        agreementText.setText(spannableString);
        // LinkMovementMethod is what sends taps inside the text to the ClickableSpans; without it
        // the links are styled but cannot be clicked.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        ViewCompat.setAccessibilityDelegate(agreementText, new TextRule(agreementText, getContext(), "homeAgree"));
        agreementText.setOnKeyListener((v, keyCode, event) -> handleKeyEvent(v, keyCode, event));

        View v3 = view.findViewById(R.id.e3);
        v3.setOnClickListener(new ActionBarClickListener() {
            @Override
            public void handleClick(View v) {
                acceptAgreement();
            }
        });


        View v4 = view.findViewById(R.id.ec);
        v4.setOnClickListener(new ActionBarClickListener() {
            @Override
            public void handleClick(View v) {
                showRejectDialog();
            }
        });
    }

    public final void acceptAgreement() {
        // The state is stored before the host is notified, and only a Shell host gets
        // onAgreementAccepted.
        AppEnvironment.getInstance().setAgreementState(1);
        FragmentActivity act = requireActivity();
        if (act instanceof Shell) {
            ((Shell) act).onAgreementAccepted();
        }
    }

    public final void showRejectDialog() {
        // The OK button has no listener, so it only closes the dialog and the user stays on the
        // agreement screen.
        AlertDialogBuilder.create(requireContext())
                .setTitle(R.string.f3)
                .setMessage(R.string.bl)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.gm, v -> exitApp(v))
                .show();
    }

    public final void openWebPage(String url, String title) {
        // A missing or empty link is ignored silently instead of opening an empty page.
        if (url == null || url.isEmpty()) {
            return;
        }

        FragmentUtils.startFragment(this, WebPageFragment.class, WebPageFragment.newArguments(url, title));
    }

}
