/*
 * Holds the setup form state shared by the container and both tabs: the loaded account, the
 * auto-sync flag, the remote path and two LiveData streams. Tab switches and the final result are
 * published with setValue, which LiveData requires on the main thread. saveConfig builds the
 * result account from the form input and these fields.
 */
package h.a.webdav.ui;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;

import browser.centent.com.common.rx.AutoDisposeViewModel;

import app.ui.rules.StringUtils;

import h.a.webdav.model.Account;
import app.script.rules.PathUtils;
import app.script.rules.KeyboardUtils;

public class WebDavViewModel extends AutoDisposeViewModel {

    public final MutableLiveData<Integer> tabSelection = new MutableLiveData<>();

    public final MutableLiveData<Account> configResult = new MutableLiveData<>();

    public Account config;

    public String remotePath;

    public boolean autoSync;

    public void clearConfig() {
        // A null result is how the container learns that the account should be cleared.
        configResult.setValue(null);
    }

    public Account getConfig() {
        if (config == null) {
            // Built lazily when no account was loaded; KeyboardUtils.isChinaRegion picks between a
            // preset host and an empty Account.
            config = KeyboardUtils.isChinaRegion() ?
                    new Account("https://dav.jianguoyun.com/dav/", "", "", false, null)
                    : new Account();
        }
        return config;
    }

    public LiveData<Integer> getTabSelection() {
        return tabSelection;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public LiveData<Account> getConfigResult() {
        return configResult;
    }

    public boolean isAutoSync() {
        return autoSync;
    }

    public void saveConfig(String host, String remoteName, String password) {
        // An empty host or user publishes nothing, so the container stays open.
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(remoteName)) {
            return;
        }
        final Account config = getConfig();
        boolean passwordEmpty = password == null || password.isEmpty();
        boolean inputChanged = !StringUtils.isEqual(config.getHost(), host)
                || !StringUtils.isEqual(config.getUser(), remoteName);
        // Keep the stored password when host and user are unchanged and none was entered.
        if (!inputChanged && passwordEmpty) {
            password = config.getPassword();
        }
        // Normalize to a leading slash and no trailing slash.
        String path = PathUtils.trimToEmpty(remotePath);
        if (!path.isEmpty()) {
            if (path.charAt(0) != '/') {
                path = '/' + path;
            }
            if (path.length() > 1 && path.charAt(path.length() - 1) == '/') {
                path = path.substring(0, path.length() - 1);
            }
        }
        // Publishes a new Account without updating the config field, so the stored password is
        // always read from the loaded account.
        configResult.setValue(new Account(host, remoteName, password, autoSync, path));
    }

    public void loadConfig(Account config) {
        // A null config lets getConfig build its default later, and resets auto-sync to false and
        // the remote path to null.
        this.config = config;
        String remotePath = null;
        if (config != null) {
            setAutoSync(config.isAutoSync());
            remotePath = config.getRemotePath();
        } else {
            setAutoSync(false);
        }
        setRemotePath(remotePath);
    }

    public void setAutoSync(boolean autoSync) {
        this.autoSync = autoSync;
    }

    public void selectTab(int position) {
        tabSelection.setValue(position);
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }
}
