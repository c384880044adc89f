/*
 * Shows a one-column list of account actions backed by the injected settings store, and turns taps
 * on its rows into login, logout, server switching, bookmark upload, bookmark download and account
 * deletion. refreshItems rebuilds every row from settingsStore.isLoggedIn(), so each path that
 * changes login state or server ends by calling it. Login runs through a child LoginFragment whose
 * submit listener is bound when it attaches, and LoginRequest then calls back into
 * handleLoginResult. Server traffic uses LoginRequest for URL queries and ServerRequest for posted
 * maps, both against the current serverConfig, which is reloaded from the store in onViewCreated
 * and on a server change.
 */
package app.settings;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import browser.centent.com.R;

import lib.support.account.AccountInfo;
import lib.support.ui.dialog.AlertDialogBuilder;
import lib.support.ui.list.ListAdapter;
import lib.support.ui.list.ListItem;
import lib.support.ui.util.ArrayUtils;
import lib.support.ui.util.ToastUtils;
import lib.common.ui.builder.ViewBuilder;

import app.player.AppServices;
import app.browser.ui.util.BackgroundTask;
import app.browser.ui.util.LoginRequest;
import app.browser.ui.util.PasswordHasher;
import app.browser.ui.util.ServerRequest;
import app.script.rules.ViewUtils;
import app.settings2.BrowserSettings;
import app.browser.data.sync.BookmarkSync;
import app.browser.data.server.ServerConfig;
import app.browser.env.AppEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Row types: 1 and 2 lead to login or logout, 3 is the server choice, 4 and 5 are the bookmark
 * actions and 6 is account deletion; refreshItems creates these rows and onItemClick dispatches on
 * them.
 */
public class AccountFragment extends Fragment implements ListAdapter.ItemClickListener {
    /**
     * accountInfo and settingsStore are public so AccountFragmentBinder can assign them;
     * settingsStore must be set before onViewCreated, which reads it at once.
     */
    public AccountInfo accountInfo;
    public BrowserSettings settingsStore;
    /**
     * Cached from settingsStore in onViewCreated and replaced when the server index changes; every
     * request URL is built from it.
     */
    public ServerConfig serverConfig;
    /**
     * The same list instance is handed to the adapter, and refreshItems clears and refills it in
     * place.
     */
    public List<ListItem> items;
    public ListAdapter adapter;
    public RecyclerView recyclerView;

    /**
     * Success callback for the post in deleteAccount; it shows a message dialog rather than a
     * toast.
     */
    private void showDeleteSuccess() {
        ToastUtils.showMessageDialog(requireActivity(), requireContext().getResources().getString(R.string.ee), requireContext().getResources().getString(R.string.eh));
    }

    /**
     * Positive action of the logout confirmation from onLoginRequired; only the local flag is
     * cleared and no request is sent.
     */
    private void logoutAndRefresh(View view, AlertDialogBuilder.DialogResult result) {
        this.settingsStore.setLoggedIn(false);
        refreshItems();
    }

    /**
     * Runs when the user confirms an upload after oversized bookmark data was removed from the
     * map.
     */
    private void submitAfterWarning(Map<String,String> map, View view, AlertDialogBuilder.DialogResult result) {
        sendRequest(map);
    }

    /**
     * Attach hook registered in onAttach; binds any LoginFragment added to the child manager so
     * its submit reaches login().
     */
    private void onFragmentAttached(FragmentManager fm, Fragment fragment) {
        if (fragment instanceof LoginFragment) {
            bindLoginListener((LoginFragment) fragment);
        }
    }

    /**
     * Positive action of the deletion dialog; values[0] is the single password field added with
     * addInput. The typed password is hashed with PasswordHasher and compared to the stored hash,
     * so only a matching password deletes; an empty entry and a mismatch each only show a toast.
     */
    private void handleDeleteConfirm(View deleteDialogView, AlertDialogBuilder.DialogResult result) {
        String password = result.values[0];
        if (password.isEmpty()) {
            ToastUtils.showToast(requireContext(), R.string.g8);
        } else if (PasswordHasher.hash(password).equals(this.settingsStore.getPasswordHash())) {
            // The delete request is posted and local state is logged out at once, without waiting
            // for the server's reply; showDeleteSuccess runs later if the post succeeds.
            deleteAccount();
            this.settingsStore.setLoggedIn(false);
            refreshItems();
        } else {
            ToastUtils.showToast(requireContext(), R.string.ul);
        }
    }

    /**
     * currentIndex is the index captured when the dialog opened. Picking the same entry changes
     * nothing. Picking another logs out, stores the new index, reloads serverConfig and rebuilds
     * the rows, so the server row shows the new entry. Example: current 0, user picks 1, so the
     * store ends logged out with server index 1.
     */
    private void onSpinnerSelected(int currentIndex, AdapterView<?> adapterView, View view, int selectedIndex, long id) {
        if (currentIndex != selectedIndex) {
            this.settingsStore.setLoggedIn(false);
            this.settingsStore.setServerIndex(selectedIndex);
            this.serverConfig = this.settingsStore.getServerConfig();
            refreshItems();
        }
    }

    /**
     * Confirmed from showSyncConfirm: queries the download URL with the stored user name and
     * password hash, then passes the reply to onRecoveryCodeEntered.
     */
    private void sendAccountRequest(View dialogView, AlertDialogBuilder.DialogResult result) {
        // The user name is URL-encoded and the hash is appended as the store returns it; the base
        // URL is used as a plain prefix, so it must already end where a query parameter can
        // follow.
        String url = this.serverConfig.getDownloadUrl() + "name=" + Uri.encode(this.settingsStore.getUserName()) + "&psw=" + this.settingsStore.getPasswordHash();
        LoginRequest request = new LoginRequest(requireContext());
        request.setCallback(payload ->
            AccountFragment.this.onRecoveryCodeEntered(payload));
        request.execute(url);
    }

    /**
     * Runs on a BackgroundTask thread; the data manager is notified only when applyPayload reports
     * that it applied the downloaded payload.
     */
    private void syncBookmarks(String recoveryCode) {
        if (BookmarkSync.applyPayload(this.settingsStore, AppEnvironment.getPrimaryStore(), AppEnvironment.getSecondaryStore(), this.accountInfo, AppServices.getInstance().getDataManager(), AppEnvironment.getSyncContext(), recoveryCode)) {
            AppServices.getInstance().getDataManager().notifyDataChanged();
        }
    }

    /**
     * Confirmed from showRestoreConfirm: builds the upload map from both bookmark stores and the
     * account data, adds the credentials and posts it through sendRequest. A bookmark value over
     * 48000 characters is set to null and the upload waits for a second confirmation; for example
     * 50000 characters triggers the dialog, while exactly 48000 is posted directly.
     */
    private void onBackupClick(View restoreDialogView, AlertDialogBuilder.DialogResult result) {
        Map<String, String> payload = BookmarkSync.buildPayload(this.settingsStore, AppEnvironment.getPrimaryStore(), AppEnvironment.getSecondaryStore(), this.accountInfo, AppServices.getInstance().getDataManager(), AppEnvironment.getSyncContext(), true);
        payload.put("name", this.settingsStore.getUserName());
        payload.put("psw", this.settingsStore.getPasswordHash());
        // Oversized bookmark data is dropped before uploading
        if (payload.containsKey("bookmark") && payload.get("bookmark").length() > 48000) {
            payload.put("bookmark", null);
            // The already-trimmed map is captured, so confirming posts it without the bookmark
            // entry; cancelling sends nothing.
            ToastUtils.showConfirmDialog(requireContext(), R.string.u8, R.string.ch, (dlg, res) ->
                AccountFragment.this.submitAfterWarning(payload, dlg, res));
            return;
        }
        sendRequest(payload);
    }

    private void showUploadSuccess() {
        ToastUtils.showMessageDialog(requireActivity(), requireContext().getResources().getString(R.string.f3), requireContext().getResources().getString(R.string.u1));
    }

    /**
     * Types 1 and 2 both go to onLoginRequired, which logs in or out depending on the current
     * state. Type 3 opens a single-choice list preselected with the stored server index, type 6
     * asks for the password before deleting, and unknown types are ignored.
     */
    @Override
    public void onItemClick(View itemView, int position, final ListItem item) {
        int type = item.getType();
        if (type != 1 && type != 2) {
            if (type == 4) {
                showSyncConfirm();
            } else if (type == 5) {
                showRestoreConfirm();
            } else if (type == 6) {
                AlertDialogBuilder
                        .create(requireContext())
                        .setTitle(R.string.ee)
                        .setMessage(R.string.eg)
                        .addInput("", R.string.i3, 1)
                        .setPositiveButton(R.string.dh, (deleteDialogView, result) ->
                            AccountFragment.this.handleDeleteConfirm(deleteDialogView, result))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            } else if (type == 3) {
                final int currentIndex = this.settingsStore.getServerIndex();
                AlertDialogBuilder
                        .create(requireContext())
                        .setTitle(R.string.dd)
                        .setDescription(R.string.o5)
                        .setSingleChoiceItems(R.array.b, currentIndex, (adapterView, view, selectedIndex, id) ->
                            AccountFragment.this.onSpinnerSelected(currentIndex, adapterView, view, selectedIndex, id))
                        .show();
            }
        } else {
            onLoginRequired();
        }
    }

    /**
     * Needs recyclerView from onCreateView and the injected settingsStore; the adapter is wired to
     * this fragment so taps reach onItemClick.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.serverConfig = this.settingsStore.getServerConfig();
        this.items = new ArrayList<>();
        this.adapter = new ListAdapter(this.items);
        this.adapter.setOnItemClickListener(this);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // With no item animator, the full reload in refreshItems redraws rows without change
        // animations.
        this.recyclerView.setItemAnimator(null);
        this.recyclerView.setAdapter(this.adapter);
        refreshItems();
    }

    /**
     * Maps the login reply: 0 logs in silently, 2 logs in but shows a toast, and 1 or any other
     * text shows a toast and leaves the user logged out. The replies are digits, so
     * equalsIgnoreCase acts as equals here. The rows are rebuilt in every case.
     */
    public final void handleLoginResult(String payload) {
        if (payload.equalsIgnoreCase("0")) {
            this.settingsStore.setLoggedIn(true);
        } else if (payload.equalsIgnoreCase("1")) {
            ToastUtils.showToast(requireContext(), R.string.ul);
            this.settingsStore.setLoggedIn(false);
        } else if (payload.equalsIgnoreCase("2")) {
            ToastUtils.showToast(requireContext(), R.string.oo);
            this.settingsStore.setLoggedIn(true);
        } else {
            ToastUtils.showToast(requireContext(), R.string.de);
            this.settingsStore.setLoggedIn(false);
        }
        refreshItems();
    }

    /**
     * Posts the stored user name, password hash and op=delete to the upload URL;
     * handleDeleteConfirm calls it only after the password check.
     */
    public final void deleteAccount() {
        HashMap<String, String> payload = new HashMap<>();
        payload.put("name", this.settingsStore.getUserName());
        payload.put("psw", this.settingsStore.getPasswordHash());
        payload.put("op", "delete");
        ServerRequest request = new ServerRequest(requireContext());
        request.setOnSuccess(() -> AccountFragment.this.showDeleteSuccess());
        request.post(this.serverConfig.getUploadUrl(), payload);
    }

    /**
     * Rebuilds the rows from scratch: logged in gives types 2, 4, 5 and 6, logged out gives type 1
     * only. The server row of type 3 always comes last and shows the entry of array b at the
     * stored index.
     */
    public final void refreshItems() {
        this.items.clear();
        if (this.settingsStore.isLoggedIn()) {
            this.items.add(new ListItem(2, this.settingsStore.getUserName()));
            this.items.add(new ListItem(4, getString(R.string.u7)));
            this.items.add(new ListItem(5, getString(R.string.u8)));
            this.items.add(new ListItem(6, getString(R.string.ee), getString(R.string.ef)));
        } else {
            this.items.add(new ListItem(1, getString(R.string.u5)));
        }
        this.items.add(new ListItem(3, getString(R.string.dd), ArrayUtils.getItem(requireContext(), R.array.b, this.settingsStore.getServerIndex())));
        this.adapter.setItems(this.items);
    }

    /**
     * Injection must come before any use of settingsStore; the attach listener is registered here,
     * before any LoginFragment can be shown as a child.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppEnvironment
                .getComponent(context)
                .inject(this);
        getChildFragmentManager()
                .addFragmentOnAttachListener((fm, fragment) ->
                    onFragmentAttached(fm, fragment));
    }

    /**
     * Validates the user name, then the password, with a separate toast for each empty case.
     * Credentials are stored before the request, so they stay saved even if login fails. The URL
     * carries the hashed password, a progress indicator is shown, and the reply goes to
     * handleLoginResult.
     */
    public final void login(String userName, String password) {
        if (TextUtils.isEmpty(userName)) {
            ToastUtils.showToast(requireContext(), R.string.g9);
        } else if (TextUtils.isEmpty(password)) {
            ToastUtils.showToast(requireContext(), R.string.g8);
        } else {
            this.settingsStore.setUserName(userName);
            this.settingsStore.setPassword(password);
            String url = this.serverConfig.getLoginUrl() + "name=" + Uri.encode(userName) + "&psw=" + PasswordHasher.hash(password);
            LoginRequest request = new LoginRequest(requireContext());
            request.setShowProgress(true);
            request.setCallback(payload ->
                AccountFragment.this.handleLoginResult(payload));
            request.execute(url);
        }
    }

    /**
     * Logged in: asks to confirm logout, with the user name as the dialog text. Logged out: shows
     * a fresh LoginFragment in the child manager, which onFragmentAttached then binds.
     */
    public final void onLoginRequired() {
        if (this.settingsStore.isLoggedIn()) {
            ToastUtils.showTextConfirmDialog(requireContext(), this.settingsStore.getUserName(), getResources().getString(R.string.jr), (view, result) ->
                AccountFragment.this.logoutAndRefresh(view, result));
        } else {
            LoginFragment.newInstance().show(getChildFragmentManager(), null);
        }
    }

    public final void bindLoginListener(LoginFragment fragment) {
        fragment.setListener((u, p) ->
            AccountFragment.this.login(u, p));
    }

    /**
     * Confirmation whose positive action starts the download path in sendAccountRequest.
     */
    public final void showSyncConfirm() {
        ToastUtils.showConfirmDialog(requireContext(), R.string.u7, R.string.px, (dlg, res) ->
            AccountFragment.this.sendAccountRequest(dlg, res));
    }

    /**
     * Builds the list in code with -1 for width and height, the MATCH_PARENT value, and keeps it
     * in recyclerView for onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.recyclerView = new ViewBuilder<>(
                new RecyclerView(requireContext()),
                new FrameLayout.LayoutParams(-1, -1))
                .build();
        ViewUtils.styleList(this.recyclerView);
        return this.recyclerView;
    }

    /**
     * Reply from sendAccountRequest. An empty reply shows an error dialog; anything else shows a
     * message dialog and hands the reply to syncBookmarks on a background thread.
     */
    public final void onRecoveryCodeEntered(String recoveryCode) {
        if (!recoveryCode.isEmpty()) {
            ToastUtils.showMessageDialog(requireActivity(), getString(R.string.u7), getResources().getString(R.string.q5));
            BackgroundTask.execute(() -> syncBookmarks(recoveryCode));
        } else {
            ToastUtils.showMessageDialog(requireActivity(), getResources().getString(R.string.u7), getResources().getString(R.string.de));
        }
    }

    /**
     * Confirmation whose positive action starts the upload path in onBackupClick.
     */
    public final void showRestoreConfirm() {
        ToastUtils.showConfirmDialog(requireContext(), R.string.u8, R.string.u0, (view, result) ->
            AccountFragment.this.onBackupClick(view, result));
    }

    /**
     * Posts a map to the upload URL and runs showUploadSuccess when the post succeeds; both the
     * direct and the confirmed upload use it.
     */
    public final void sendRequest(Map<String,String> data) {
        ServerRequest request = new ServerRequest(requireContext());
        request.setOnSuccess(() -> AccountFragment.this.showUploadSuccess());
        request.post(this.serverConfig.getUploadUrl(), data);
    }
}
