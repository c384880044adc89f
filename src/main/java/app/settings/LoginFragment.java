/*
 * Dialog-style form that collects a user name and password and hands them to a LoginListener only
 * after the agreement checkbox is ticked. onViewCreated binds the views, prefills the stored user
 * name and builds an agreement sentence with two clickable links, each of which opens its page in
 * a child WebViewDialog. Tapping the sentence outside the links toggles the checkbox. A submit
 * with missing input highlights and focuses the offending field and keeps the dialog open; a valid
 * submit calls the listener, if one is set, and always dismisses.
 */
package app.settings;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import browser.centent.com.R;

import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.DimenUtils;
import lib.support.ui.util.ToastUtils;

import app.browser.ui.BaseContainerFragment;
import app.browser.ui.util.AccessibilityAgreementDelegate;
import app.browser.data.server.ServerConfig;
import app.browser.env.AppEnvironment;

public class LoginFragment extends BaseContainerFragment {
    public EditText usernameInput;
    public EditText passwordInput;
    public CheckBox agreeCheckBox;
    public TextView agreementText;
    /**
     * Set by the host before submit; it may be null, in which case a valid submit only closes the
     * dialog.
     */
    public LoginListener listener;

    /**
     * Static bridge that the anonymous link spans call to open a page from this fragment.
     */
    public static void openLinkPage(LoginFragment fragment, String url, String title) {
        fragment.showWebDialog(url, title);
    }

    private void onAgreementTextClick(View v) {
        // Only toggle when the click did not land on one of the link spans
        if (this.agreementText.getSelectionStart() == this.agreementText.getSelectionEnd()) {
            this.agreeCheckBox.setChecked(!this.agreeCheckBox.isChecked());
        }
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    /**
     * Checks run in order: agreement, then user name, then password, and the first failure returns
     * without dismissing. With the box unticked, both the box and the sentence are highlighted and
     * the sentence text is shown as a toast. Input is not trimmed, so a name made only of spaces
     * passes.
     */
    private void onSubmitClick(View v) {
        if (!this.agreeCheckBox.isChecked()) {
            ActionBarIcons.highlight(this.agreeCheckBox);
            ActionBarIcons.highlight(this.agreementText);
            ToastUtils.showTextToast(requireContext(), this.agreementText.getText().toString());
            return;
        }
        String username = this.usernameInput.getText().toString();
        String password = this.passwordInput.getText().toString();
        if (username.isEmpty()) {
            ActionBarIcons.highlight(this.usernameInput);
            ToastUtils.focusField(this.usernameInput);
        } else if (password.isEmpty()) {
            ActionBarIcons.highlight(this.passwordInput);
            ToastUtils.focusField(this.passwordInput);
        } else {
            // Read into a local before the null check, so the reference that was checked is the
            // one called.
            LoginListener callback = this.listener;
            if (callback != null) {
                callback.onSubmit(username, password);
            }
            dismiss();
        }
    }

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.usernameInput = (EditText) view.findViewById(R.id.b0);
        this.passwordInput = (EditText) view.findViewById(R.id.au);
        this.agreeCheckBox = (CheckBox) view.findViewById(R.id.ak);
        this.agreementText = (TextView) view.findViewById(R.id.e4);
        // Prefills the last stored user name; the password field stays empty.
        this.usernameInput.setText(AppEnvironment.getSettings().getUserName());
        final ServerConfig serverConfig = AppEnvironment.getSettings().getServerConfig();
        String serviceAgreementText = getString(R.string.s2);
        String privacyPolicyText = getString(R.string.mp);
        // R.string.mw is formatted with both link texts, and indexOf finds each link's range in
        // the result. indexOf takes the first occurrence, and the format must contain both texts
        // verbatim or start becomes -1 and setSpan rejects the range. Example: text "Read A and B"
        // with first text "A" gives start 5 and end 6.
        String passwordText = getString(R.string.mw, serviceAgreementText, privacyPolicyText);
        SpannableString spannableString = new SpannableString(passwordText);
        int serviceAgreementStart = passwordText.indexOf(serviceAgreementText);
        int serviceAgreementEnd = serviceAgreementText.length() + serviceAgreementStart;
        // Each link gets three spans over the same range: clickable, coloured and underlined. All
        // are exclusive at both ends, so text inserted at their edges is not included.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openLinkPage(
                        LoginFragment.this,
                        serverConfig.getPrivacyUrl(),
                        LoginFragment.this.getString(R.string.s2));
            }
        }, serviceAgreementStart, serviceAgreementEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Both links use this one colour.
        int linkColor = DimenUtils.getColor(requireContext(), R.color.p);
        spannableString.setSpan(new ForegroundColorSpan(linkColor), serviceAgreementStart, serviceAgreementEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), serviceAgreementStart, serviceAgreementEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int privacyStart = passwordText.indexOf(privacyPolicyText);
        int privacyEnd = privacyPolicyText.length() + privacyStart;
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openLinkPage(
                        LoginFragment.this,
                        serverConfig.getTermsUrl(),
                        LoginFragment.this.getString(R.string.mp));
            }
        }, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(linkColor), privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.agreementText.setText(spannableString);
        // LinkMovementMethod is needed for the ClickableSpans to receive taps.
        this.agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        ViewCompat.setAccessibilityDelegate(this.agreementText, new AccessibilityAgreementDelegate(this.agreementText, getContext(), "loginAgree"));
        this.agreementText.setOnClickListener(v -> onAgreementTextClick(v));
        // Cancel dismisses without calling the listener.
        view.findViewById(R.id.e9).setOnClickListener(v -> onCancelClick(v));
        view.findViewById(R.id.ed).setOnClickListener(v -> onSubmitClick(v));
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    /**
     * Shown in the child manager, so the page dialog belongs to this one.
     */
    public final void showWebDialog(String url, String title) {
        WebViewDialog.newInstance(url, title).show(getChildFragmentManager(), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The form comes from layout l; the ids bound in onViewCreated must exist in it.
        return inflater.inflate(R.layout.l, container, false);
    }

    /**
     * Receives the raw, untrimmed user name and password on a valid submit.
     */
    public interface LoginListener {
        void onSubmit(String userName, String password);
    }
}
