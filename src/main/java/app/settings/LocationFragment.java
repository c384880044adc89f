/*
 * Presents location toggles backed by one FeatureFlags object, which onViewCreated reads from
 * BrowserSettings. Each row action edits that shared object, writes it back with setExtendedFlags
 * and sets ToggleFlags' setToggleH. A type 0 row that is not enabled asks for fine location
 * permission instead of toggling, and onPermissionResult checks the row and saves the flag once
 * the permission is granted.
 */
package app.settings;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.tuyafeng.support.widget.TYFActionBar;

import browser.centent.com.R;

import kit.list.RowAdapter;
import kit.list.RowItem;

import app.script.rules.ActionBarUtils;
import app.script.rules.KeyboardUtils;
import app.ui.fragment.PlaceholderFragment;
import app.settings2.BrowserSettings;
import app.settings2.FeatureFlags;
import app.settings2.ToggleFlags;
import app.browser.env.AppEnvironment;

import java.util.ArrayList;
import java.util.List;

public class LocationFragment extends PlaceholderFragment implements RowAdapter.RowListener {

    public final BrowserSettings settings = AppEnvironment.getSettings();
    public RowAdapter adapter;
    public FeatureFlags locationSettings;

    /**
     * registerForActivityResult must be called before the fragment is created, which is why the
     * launcher is built as a field initializer rather than inside a click handler.
     */
    public final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    this::onPermissionResult
            );

    private void onPermissionResult(Boolean result) {
        // A denied request shows a rationale and leaves both the row and the settings unchanged.
        if (!result) {
            KeyboardUtils.showRationale(requireContext());
            return;
        }
        int sectionPosition = adapter.indexOfType(0);
        RowItem row = adapter.itemAt(sectionPosition);
        // itemAt can return null, in which case nothing is changed or saved.
        if (row == null) return;
        row.setChecked(true);
        locationSettings.setFeatureW(true);
        settings.setExtendedFlags(locationSettings);
        adapter.notifyItemChanged(sectionPosition);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The flags must be loaded before the rows are built, because each row's initial checked
        // state is read from them.
        locationSettings = settings.getExtendedFlags();

        List<RowItem> rows = new ArrayList<>();
        rows.add(new RowItem(1, getString(R.string.fc), locationSettings.isFeatureOmicron()));
        // Row type 3 is offered only on API levels below 19.
        if (Build.VERSION.SDK_INT < 19) {
            rows.add(new RowItem(3, getString(R.string.mg), locationSettings.isFeatureB()));
        }
        rows.add(new RowItem(5, getString(R.string.mz), getString(R.string.n0), locationSettings.isFeatureBetaTwo()));
        rows.add(new RowItem(4, getString(R.string.fa), getString(R.string.fb), locationSettings.isFeatureC()));

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(null);
        adapter = new RowAdapter(rows);
        adapter.setRowListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onActionBarCreated(TYFActionBar actionBar) {
        ActionBarUtils.setTitle(actionBar, R.string.of);
    }

    @Override
    public void onRowAction(View view, int position, RowItem row) {
        int rowType = row.getType();

        if (rowType == 0) {

            // A row that is not enabled is not toggled here; the permission result decides whether
            // it becomes checked.
            if (!row.isEnabled()) {
                permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
                return;
            }
            locationSettings.setFeatureW(row.isChecked());
            settings.setExtendedFlags(locationSettings);
            ToggleFlags.getInstance().setToggleH(true);

        } else if (rowType == 1) {
            locationSettings.setFeatureO(row.isChecked());
            settings.setExtendedFlags(locationSettings);
            ToggleFlags.getInstance().setToggleH(true);

        } else if (rowType == 2) {
            // Type 2 stores the inverse of the checkbox, so a checked row writes false.
            locationSettings.setFeatureEta(!row.isChecked());
            settings.setExtendedFlags(locationSettings);
            ToggleFlags.getInstance().setToggleH(true);

        } else if (rowType == 3) {
            locationSettings.setFeatureDelta(row.isChecked());
            settings.setExtendedFlags(locationSettings);
            ToggleFlags.getInstance().setToggleH(true);

        } else if (rowType == 4) {
            locationSettings.setFeatureEpsilon(row.isChecked());
            settings.setExtendedFlags(locationSettings);
            ToggleFlags.getInstance().setToggleH(true);

        } else if (rowType == 5) {
            locationSettings.setFeatureAlpha(row.isChecked());
            settings.setExtendedFlags(locationSettings);
            ToggleFlags.getInstance().setToggleH(true);
        }
        // Every path except the permission request ends by refreshing the acted-on row, including
        // unknown types that changed nothing.
        adapter.notifyItemChanged(position);
    }
}
