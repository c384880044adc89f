/*
 * Options tab of the setup pager, editing the auto-sync flag and remote path held in the shared
 * view model. Changes stay in the view model until the credentials tab saves; only then are they
 * folded into the new account.
 */
package h.a.webdav.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.lifecycle.ViewModelProvider;

import browser.centent.com.R;

import app.ui.fragment.BaseTransactionFragment;

public class OptionsFragment extends BaseTransactionFragment {
    public WebDavViewModel viewModel;

    private void onNavigateClick(View view) {
        // Tab 0 is the credentials page.
        viewModel.selectTab(0);
    }

    private void onCheckedChange(CompoundButton button, boolean isChecked) {
        viewModel.setAutoSync(isChecked);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.m, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.bu).setOnClickListener(this::onNavigateClick);

        CheckBox viewSyncStatus = (CheckBox) view.findViewById(R.id.am);
        EditText editRemotePath = (EditText) view.findViewById(R.id.av);

        // Initial values are set before the listeners are attached, so filling the views does not
        // write back into the view model.
        viewSyncStatus.setChecked(viewModel.isAutoSync());
        editRemotePath.setText(viewModel.getRemotePath());
        // Tapping the row toggles the checkbox, and the change reaches setAutoSync through the
        // checkbox's change listener.
        view.findViewById(R.id.cd).setOnClickListener(v -> viewSyncStatus.setChecked(!viewSyncStatus.isChecked()));
        viewSyncStatus.setOnCheckedChangeListener(this::onCheckedChange);
        editRemotePath.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Stored trimmed on every edit; the leading and trailing slash rules are applied
                // later in saveConfig.
                viewModel.setRemotePath(s.toString().trim());
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getParentFragment() != null) {
            viewModel = new ViewModelProvider(getParentFragment()).get(WebDavViewModel.class);
        }
    }
}
