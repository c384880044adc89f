/*
 * About screen built as a list: an app-info header followed by menu entries chosen by the pro,
 * lite and disclaimer flags. Each MenuItem carries a numeric id that onItemClick maps to an
 * action: opening a fragment, a URL, an email chooser, an update check or a dialog. An entry added
 * to the list needs a matching id in that switch. Tapping the header opens the log viewer.
 */
package app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.fragment.app.FragmentActivity;

import browser.centent.com.R;
import browser.centent.com.Shell;

import com.tuyafeng.support.widget.TYFActionBar;

import lib.support.ui.dialog.AlertDialogBuilder;
import lib.common.ui.adapter.FolderListAdapter;
import app.storage.list.ItemClickListener;
import lib.common.ui.item.ItemDelegate;
import lib.support.item.MenuDelegate;
import lib.support.item.MenuItem;
import lib.support.ui.util.FragmentUtils;
import lib.support.ui.util.ToastUtils;

import app.storage.list.ActionDelegate;
import app.browser.settings.item.AppInfoItem;
import app.ui.fragment.PlaceholderFragment;
import app.script.rules.ActionBarUtils;
import app.browser.base.util.BuildUtils;
import app.script.rules.IntentUtils;
import app.script.rules.KeyboardUtils;
import app.script.rules.ShareUtils;
import app.script.rules.ViewUtils;
import app.browser.env.AppEnvironment;

import java.util.ArrayList;
import java.util.List;

public class AboutFragment extends PlaceholderFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // With no item animator, the static list shows no change animations.
        recyclerView.setItemAnimator(null);
        ViewUtils.applyListStyle(recyclerView);

        boolean pro = KeyboardUtils.isPro();
        boolean lite = BuildUtils.isLite();

        // A raw List, because it mixes AppInfoItem and MenuItem; the adapter picks a delegate by
        // item class.
        List list = new ArrayList<>();

        list.add(new AppInfoItem(getString(R.string.bz),
                "5.3.0",
                KeyboardUtils.getAccentColor(),
                getString(R.string.ea),
                R.drawable.cr));

        // Entry 12 (update check) appears unless the build is lite. Entry 15 appears when not lite
        // or when pro. Ids 6, 10, 14 and 16 appear only in pro.
        if (!lite) {
            list.add(new MenuItem(12,
                    getString(R.string.cz)));
        }

        if (!lite || pro) {
            list.add(new MenuItem(15,
                    getString(R.string.sj)));
        }

        list.add(new MenuItem(5,
                getString(R.string.jb)));

        if (pro) {
            list.add(new MenuItem(6,
                    getString(R.string.ja)));
        }

        list.add(new MenuItem(13,
                getString(R.string.g6)));

        if (pro) {
            list.add(new MenuItem(14,
                    getString(R.string.uh)));
        }

        list.add(new MenuItem(9,
                getString(R.string.hf)));

        if (pro) {
            list.add(new MenuItem(10,
                    getString(R.string.hg)));
        }

        // Entry 7 exists only when BuildUtils.hasDisclaimer() is true; its click shows the dialog
        // from showAlertDialog.
        if (BuildUtils.hasDisclaimer()) {
            list.add(new MenuItem(7,
                    getString(R.string.fd)));
        }

        list.add(new MenuItem(4,
                getString(R.string.i0)));

        list.add(new MenuItem(2,
                getString(R.string.s2)));
        list.add(new MenuItem(3,
                getString(R.string.mp)));

        list.add(new MenuItem(1, getString(R.string.lk)));

        if (pro) {
            list.add(new MenuItem(16, "备案号", "粤ICP备0000000000号"));
        }

        FolderListAdapter adapter = new FolderListAdapter(list);
        // The header is bound with ActionDelegate, whose callback leads to openFeedback.
        adapter.register(AppInfoItem.class,
                new ActionDelegate(this::onFeedbackClick));

        ItemDelegate delegate = new MenuDelegate();
        delegate.setOnItemClickListener((ItemClickListener<MenuItem>) this::onItemClick);
        adapter.register(MenuItem.class, delegate);

        recyclerView.setAdapter(adapter);
    }

    private void onFeedbackClick(View view) {
        openFeedback();
    }

    /**
     * Ids 1, 7, 12 and 13 act directly and leave url null, and so does any id with no case.
     * openUrl then does nothing, so only cases that set a non-empty url open anything.
     */
    public final void onItemClick(View view, int pos, MenuItem item) {
        String url = null;
        switch (item.getId()) {
            case 1:
                FragmentUtils.open(this, DetailFragment.class);
                break;
            case 5:
                url = BuildUtils.isLite() && !KeyboardUtils.isPro() ?
                        "" : "";
                break;
            case 13:
                sendEmail("admin@mail.example");
                break;
            case 2:
                url = AppEnvironment.settings().getFilterSettings().getPrivacyUrl();
                break;
            case 3:
                url = AppEnvironment.settings().getFilterSettings().getTermsUrl();
                break;
            case 10:
                url = "";
                break;
            case 7:
                showAlertDialog();
                break;
            case 14:
                url = "https://downloads.example/wxewm.png";
                break;
            case 6:
                url = "https://downloads.example/qewm.png";
                break;
            // The update check runs only when the host is Shell; any other activity gets neither
            // the toast nor the check.
            case 12: {
                FragmentActivity act = getActivity();
                if (act instanceof Shell) {
                    ToastUtils.show(requireContext(), R.string.d1);
                    ((Shell) act).checkForUpdate();
                }
                break;
            }
            case 9:
                url = "";
                break;
            case 4:
                url = "";
                break;
            case 15:
                url = "https://support.qq.com/product/PRODUCT_ID";
                break;
            case 16:
                url = "https://beian.miit.gov.cn/";
                break;
        }

        openUrl(url);
    }

    @Override
    public void onActionBarCreated(TYFActionBar bar) {
        super.onActionBarCreated(bar);
        ActionBarUtils.setTitle(bar, R.string.oa);
    }

    public final void openUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        IntentUtils.openUrl(requireContext(), url);
    }

    public final void openFeedback() {
        FragmentUtils.open(this, LogViewerFragment.class);
    }

    /**
     * Builds an email intent with three empty text arguments and lets the user pick the app
     * through a chooser titled with the same string as entry 13.
     */
    private void sendEmail(String addr) {
        Intent email = ShareUtils.createEmailIntent(addr, "", "", "");
        startActivity(Intent.createChooser(email, getString(R.string.g6)));
    }

    /**
     * A plain dialog with a single OK button and no listener, so tapping it only dismisses.
     */
    public final void showAlertDialog() {
        AlertDialogBuilder.create(requireContext())
                .setTitle(R.string.fd)
                .setMessage(R.string.fe)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
