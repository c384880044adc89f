/*
 * Shows a notice when the WebView cannot be used, with actions chosen by an integer code passed in
 * the arguments. Code 1 swaps in install texts and makes the primary button open the app store
 * page of the system WebView package. Any other code keeps the layout's own texts and makes it
 * open settings. The secondary button exits the app in every case.
 */
package app.webview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.script.rules.KeyboardUtils;
import app.ui.fragment.BaseTransactionFragment;
import browser.centent.com.R;

/**
 * 展示WebView不可用时的提示
 * <ul>
 * <li>code为1时，引导安装谷歌WebView</li>
 * <li>其他情况，引导打开设置</li>
 * </ul>
 */
public class WebViewErrorFragment extends BaseTransactionFragment {

    /**
     * These three views are found in onViewCreated, and showErrorCode dereferences all of them.
     */
    public TextView messageView;
    public TextView primaryButton;
    public TextView secondaryButton;

    private void installWebView(View v) {
        KeyboardUtils.openAppStore(requireActivity(), "com.google.android.webview");
    }

    private void openWebViewSettings(View v) {
        KeyboardUtils.openSettings(requireContext());
    }

    private void onExitClicked(View v) {
        exitApp();
    }

    public static Bundle createArgs(int errorCode) {
        Bundle args = new Bundle();
        args.putInt("code", errorCode);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.p, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        messageView = (TextView) view.findViewById(R.id.em);
        primaryButton = (TextView) view.findViewById(R.id.e8);
        secondaryButton = (TextView) view.findViewById(R.id.e6);
        // Missing arguments or a missing key give 0, which falls into the settings branch.
        int code = getArguments() == null ? 0 : getArguments().getInt("code");
        showErrorCode(code);
    }

    public final void exitApp() {
        requireActivity().finish();
        // finish alone would leave the process running, so System.exit(0) ends it as well.
        System.exit(0);
    }

    public final void showErrorCode(int code) {
        // Only code 1 changes the message and button texts, while the default case changes only
        // the click handler.
        switch (code) {
            case 1:
                messageView.setText(R.string.kn);
                primaryButton.setText(R.string.ix);
                primaryButton.setOnClickListener(this::installWebView);
                break;

            default:
                primaryButton.setOnClickListener(this::openWebViewSettings);
                break;
        }

        secondaryButton.setOnClickListener(this::onExitClicked);
    }
}
