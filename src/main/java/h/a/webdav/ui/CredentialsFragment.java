/*
 * Credentials tab of the WebDAV setup pager. It shows the stored host and user but never the
 * stored password, and checks the fields before handing them to the shared view model. Saving
 * emits a config result that the container fragment observes; the clear and tab buttons also go
 * through the view model.
 */
package h.a.webdav.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.lifecycle.ViewModelProvider;

import browser.centent.com.R;

import app.ui.rules.StringUtils;

import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.ToastUtils;

import h.a.webdav.model.Account;
import app.ui.fragment.BaseTransactionFragment;

public class CredentialsFragment extends BaseTransactionFragment {
    public WebDavViewModel viewModel;
    public EditText hostInput, userInput, passwordInput;

    private void onTabClick(View view) {
        // Tab 1 is the options page in the container's pager.
        viewModel.selectTab(1);
    }

    private void onClearClick(View view) {
        viewModel.clearConfig();
    }

    private void onSaveClick(View view) {
        validateAndSave();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.n, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.e2).setOnClickListener(this::onTabClick);

        hostInput = (EditText) view.findViewById(R.id.az);
        userInput = (EditText) view.findViewById(R.id.b0);
        passwordInput = (EditText) view.findViewById(R.id.au);

        // getConfig falls back to a default account when none was loaded, so these fields are
        // never read from a null config.
        final Account config = viewModel.getConfig();
        hostInput.setText(config.getHost());
        userInput.setText(config.getUser());

        // The password box starts blank; its hint picks one of two strings depending on whether
        // the stored config already has a password.
        passwordInput.setText("");
        passwordInput.setHint(getString(TextUtils.isEmpty(config.getPassword()) ? R.string.i3 : R.string.i4));

        view.findViewById(R.id.e9).setOnClickListener(this::onClearClick);
        view.findViewById(R.id.ed).setOnClickListener(this::onSaveClick);
    }

    public final void validateAndSave() {
        // Fields are checked in order host, user, password, and only the first failing one is
        // flagged and focused.
        String host = hostInput.getText().toString().trim();
        if (host.isEmpty()) {
            ActionBarIcons.highlightError(hostInput);
            ToastUtils.focusInput(hostInput);
            return;
        }

        String remoteName = userInput.getText().toString().trim();
        if (remoteName.isEmpty()) {
            ActionBarIcons.highlightError(userInput);
            ToastUtils.focusInput(userInput);
            return;
        }

        String password = passwordInput.getText().toString().trim();
        boolean passwordEmpty = password.isEmpty();
        // An empty password passes only when host and user equal the stored ones. For example,
        // stored host h and user u with the same input and a blank password still saves, and
        // saveConfig then keeps the stored password.
        if (passwordEmpty) {
            // A changed host or user needs the password to be entered again.
            final Account config = viewModel.getConfig();
            boolean inputChanged = !StringUtils.isEqual(config.getHost(), host)
                    || !StringUtils.isEqual(config.getUser(), remoteName);
            if (inputChanged) {
                ActionBarIcons.highlightError(passwordInput);
                ToastUtils.focusInput(passwordInput);
                return;
            }
        }

        viewModel.saveConfig(host, remoteName, password);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model comes from the parent fragment's scope, so this tab, the options tab and
        // the container share one instance.
        if (getParentFragment() != null) {
            viewModel = new ViewModelProvider(getParentFragment()).get(WebDavViewModel.class);
        }
    }
}
