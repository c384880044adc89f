/*
 * Shows a list of background options and applies each tap to the shared BackgroundDesign held by
 * the view model. createItems builds two toggles and three action rows, each tagged with a type
 * number. onItemClicked dispatches on that number: choices go straight into backgroundDesign and
 * are pushed back with updateBackground, the text row round-trips through TextEditFragment via a
 * fragment result, and the other two actions ask for confirmation first. backgroundDesign must be
 * loaded in onCreate before the list is built or clicked.
 */
package app.design.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import lib.support.ui.dialog.AlertDialogBuilder;
import lib.support.ui.util.DimenUtils;
import lib.support.ui.util.FragmentUtils;
import lib.support.ui.util.ToastUtils;

import app.settings.TextEditFragment;
import app.browser.base.util.PermissionUtils;
import app.design.BackgroundDesign;
import app.design.ui.list.item.ChoiceItem;
import app.design.ui.model.item.DesignItem;
import app.settings2.ToggleFlags;

import browser.centent.com.R;

import java.util.ArrayList;
import java.util.List;

public class EditOptionsFragment extends DesignBaseFragment {

	public BackgroundDesign backgroundDesign;

	/**
	 * Rows are matched by the type passed to newToggle or newAction in createItems, not by
	 * position. The toggle built with type 3 reaches the setColor branch and the one with type 1
	 * reaches setRadius. Unknown types do nothing.
	 */
	@Override
	public void onItemClicked(DesignItem item, int pos) {
		super.onItemClicked(item, pos);
		switch (item.getType()) {
			case 0:
				openEditText();
				return;
			case 1:
				backgroundDesign.setRadius(((ChoiceItem) item).getChoice());
				viewModel.updateBackground(backgroundDesign);
				return;
			case 2:
				ToastUtils.showConfirmDialog(requireContext(), R.string.d5, R.string.d6, new AlertDialogBuilder.OnButtonClickListener() {
					@Override
					public void onClick(View v, AlertDialogBuilder.Result res) {
						onClearConfirmed(v, res);
					}
				});
				return;
			case 3:
				backgroundDesign.setColor(((ChoiceItem) item).getChoice());
				viewModel.updateBackground(backgroundDesign);
				return;
			case 4:
				ToastUtils.showConfirmDialog(requireContext(), R.string.n5, R.string.f5, new AlertDialogBuilder.OnButtonClickListener() {
					@Override
					public void onClick(View v, AlertDialogBuilder.Result res) {
						viewModel.reset();
					}
				});
				return;
			default:
				return;
		}
	}

	public final void openEditText() {
		// A nested fragment listens on its parent's manager and a top-level one on its own parent
		// manager, so the listener sits where the result is expected to arrive.
		FragmentManager parentFm = getParentFragment() == null ? getParentFragmentManager() : getParentFragment().getParentFragmentManager();
		// Passing this as the lifecycle owner scopes the listener to this fragment's lifecycle.
		parentFm.setFragmentResultListener("edit_text_result", this, (rk, res) -> onEditTextResult(parentFm, rk, res));
		FragmentUtils.launch(getParentFragment(), TextEditFragment.class, TextEditFragment.buildArguments(getString(R.string.dv), settings.getText(), getString(R.string.dv)));
	}

	/**
	 * A null text leaves the settings untouched. The stored result is cleared either way, so the
	 * same result is not handled again.
	 */
	private void onEditTextResult(FragmentManager parentFm, String requestKey, Bundle result) {
		String text = result.getString("text", null);
		if (text != null) {
			settings.setText(text);
			ToggleFlags.getInstance().setToggleF(true);
			viewModel.refresh();
		}
		parentFm.clearFragmentResult("edit_text_result");
	}

	private void onClearConfirmed(View v, AlertDialogBuilder.Result res) {
		// The toast and both refreshes run only when the permission status counts as granted.
		// Otherwise the confirmation has no effect.
		if (PermissionUtils.isGranted(PermissionUtils.getStatus(requireContext()))) {
			ToastUtils.showToast(requireContext(), R.string.e4);
			viewModel.refreshPreview();
			viewModel.refresh();
		}
	}

	@Override
	public List<DesignItem> createItems() {
		List<DesignItem> items = new ArrayList<>();
		items.add(DesignItem.newToggle(3).setSummaries(getString(R.string.nq), getString(R.string.nr)).setLabels(getString(R.string.nq), getString(R.string.ns)).setIcon(DimenUtils.getDrawable(requireContext(), R.drawable.b8)).setChecked(backgroundDesign.isEnabled()).build());
		items.add(DesignItem.newToggle(1).setSummaries(getString(R.string.nz), getString(R.string.o0)).setLabels(getString(R.string.nz), getString(R.string.o1)).setIcon(DimenUtils.getDrawable(requireContext(), R.drawable.br)).setChecked(backgroundDesign.isVisible()).build());
		items.add(DesignItem.newAction(0).setTitle(getString(R.string.dv)).setSubtitle("").setIcon(DimenUtils.getDrawable(requireContext(), R.drawable.b3)).build());
		items.add(DesignItem.newAction(2).setTitle(getString(R.string.gz)).setSubtitle("").setIcon(DimenUtils.getDrawable(requireContext(), R.drawable.be)).build());
		items.add(DesignItem.newAction(4).setTitle(getString(R.string.e0)).setSubtitle("").setIcon(DimenUtils.getDrawable(requireContext(), R.drawable.cv)).build());
		return items;
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// Runs after super.onCreate so that viewModel can supply the design before createItems or
		// any click reads backgroundDesign.
		this.backgroundDesign = viewModel.getBackgroundDesign();
	}
}
