/*
 * Creates or edits one stored entry with a name and a multi-line value, using the database's
 * user-agent DAO. onCreate reads the id argument. onViewCreated starts with a new entity and, when
 * the id is positive, loads the row on an IO thread and fills both fields. Saving validates the
 * inputs, copies them into the shared entity, inserts or updates it on an IO thread, then posts
 * the entry id as a fragment result and navigates back.
 */
package app.settings;

import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tuyafeng.support.widget.TYFActionBar;

import browser.centent.com.R;

import lib.common.ui.builder.ViewBuilder;
import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.DimenUtils;
import lib.support.ui.util.ThemeColors;
import lib.support.ui.util.ToastUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import app.ui.fragment.ActionBarFragment;
import app.ui.lifecycle.LifecycleBinder;
import app.browser.ui.util.TextSizeUtils;
import app.script.rules.ActionBarUtils;
import app.ui.rules.StringUtils;
import app.browser.data.db.BookmarkDatabase;
import app.data.db.SettingsCache;
import app.data.model.entity.SearchEngine;
import app.browser.env.AppEnvironment;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class UaSettingsEditFragment extends ActionBarFragment {

    /**
     * Zero or less means a new entry. It is set from the arguments in onCreate, before the view
     * callbacks read it.
     */
    public int settingsId = 0;
    public EditText nameInput;
    public EditText valueInput;
    /**
     * The entity being edited; bindSettings replaces it with the loaded row, and saveSettings
     * writes it on an IO thread.
     */
    public SearchEngine settings;
    public BookmarkDatabase settingsStore;

    public static Bundle buildArguments(int id) {
        // Pass zero or a negative id to open the screen for a new entry.
        final Bundle args = new Bundle();
        args.putInt("id", id);
        return args;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        settingsStore = AppEnvironment.getDatabase();
        // A fresh entity is the default for the create case and is kept if no row is loaded.
        settings = new SearchEngine();

        // With id 0 the filter empties the Maybe, so no load runs and the fields stay empty. A
        // positive id is fetched off the main thread and bound. A null row from the DAO reaches
        // the error handler instead, leaving the fresh entity in place.
        Maybe.just(settingsId)
            .filter((id) -> id > 0)
            .map((settings) -> loadSettings(settings))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(LifecycleBinder.bind(getViewLifecycleOwner()))
            .subscribe(
                this::bindSettings,
                timber.log.Timber::d
            );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments settingsId stays 0, which selects create mode.
        if (getArguments() == null) return;

        settingsId = getArguments().getInt("id", 0);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        final LinearLayout root = new ViewBuilder<>(new LinearLayout(requireContext()), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            .paddingVertical(ActionBarIcons.dpToPx(requireContext(), 12f))
            .paddingHorizontal(ActionBarIcons.dpToPx(requireContext(), 16f))
            .apply((v) -> v.setOrientation(LinearLayout.VERTICAL))
            .build();

        this.nameInput = new ViewBuilder<>(new EditText(requireContext()), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            .marginBottom(ActionBarIcons.dpToPx(requireContext(), 12f))
            .padding(ActionBarIcons.dpToPx(requireContext(), 8f))
            .background(DimenUtils.getDrawable(requireContext(), R.drawable.z))
            .apply(this::styleNameField)
            .build();

        this.valueInput = new ViewBuilder<>(new EditText(requireContext()), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            .padding(ActionBarIcons.dpToPx(requireContext(), 8f))
            .background(DimenUtils.getDrawable(requireContext(), R.drawable.z))
            .apply(this::styleValueField)
            .build();

        root.addView(nameInput);
        root.addView(valueInput);

        return root;
    }

    @Override
    public void onActionBarCreated(TYFActionBar actionBar) {
        super.onActionBarCreated(actionBar);

        // Chooses between two titles, depending on whether an existing id was passed.
        final int titleRes = settingsId > 0 ? R.string.x : R.string.a7;
        ActionBarUtils.setTitleRes(actionBar, titleRes);

        final TYFActionBar.ActionItem action = new TYFActionBar.ActionItem(1, 1, null, getString(R.string.ai));
        actionBar.addAction(action, this::onSaveClicked);
    }

    private SearchEngine loadSettings(Integer id) {
        return settingsStore.userAgentDao().getById(id);
    }

    private void bindSettings(SearchEngine searchEngine) {
        settings = searchEngine;

        nameInput.setText(settings.getName());
        valueInput.setText(settings.getValue());
    }

    public final void validateAndSave() {
        String name = nameInput.getText().toString().trim();
        // The name is trimmed before the check, so whitespace alone is rejected with a toast and
        // nothing is saved.
        if (name.isEmpty()) {
            ToastUtils.show(requireContext(), R.string.sa);
            return;
        }

        // The value is checked after StringUtils.normalize, and the normalized form is what gets
        // stored.
        String value = StringUtils.normalize(valueInput.getText().toString());
        if (value.isEmpty()) {
            ToastUtils.show(requireContext(), R.string.u6);
            return;
        }

        // The fields are written to the entity on the main thread before the background save reads
        // it.
        settings.setName(name);
        settings.setValue(value);

        Single.fromCallable(this::saveSettings)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(LifecycleBinder.bind(getViewLifecycleOwner()))
            .subscribe(
                this::onSaveResult,
                timber.log.Timber::d
            );
    }

    // Inserts a new entry or updates the existing one
    private synchronized Boolean saveSettings() {
        // A non-positive id marks an entity that was never stored. Both timestamps get the same
        // value, and status is set to 1.
        if (settings.getId() <= 0) {
            long now = System.currentTimeMillis();
            settings.setUpdateTime(now);
            settings.setCreateTime(now);
            settings.setStatus(1);
            timber.log.Timber.d("add settings data: %s", settings.toJson().toString());
            // The returned id is written back so a second save updates instead of inserting again,
            // and so onSaveResult can report it. An id of zero or less is returned as false.
            int id = settingsStore.userAgentDao().insert(settings);
            settings.setId(id);
            return id > 0;
        } else {
            // The cached copy for this id is removed before the row is updated.
            SettingsCache.getInstance()
                .remove(settings.getId());
            settings.setUpdateTime(System.currentTimeMillis());
            timber.log.Timber.d("update settings data: %s", settings.toJson().toString());
            return settingsStore.userAgentDao().update(settings.getId(), settings);
        }
    }

    private void onSaveResult(Boolean result) {
        // The Boolean result is not consulted; the listener for this key receives the entity id as
        // it stands after the save.
        timber.log.Timber.d("set result: %d", settings.getId());
        Bundle resultData = new Bundle();
        resultData.putInt("ua_result", settings.getId());
        getParentFragmentManager().setFragmentResult("ua_result", resultData);
        // Leaves the screen through the activity's back handling after the result has been posted.
        requireActivity().onBackPressed();
    }

    private void onSaveClicked(View view) {
        validateAndSave();
    }

    private void styleNameField(EditText input) {
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // A single-line name field whose IME action is Next, which moves focus on toward the value
        // field.
        input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        input.setSingleLine();
        input.setLines(1);
        input.setMaxLines(1);
        input.setTextColor(ThemeColors.resolveColor(requireContext(), R.attr.a7));
        input.setHintTextColor(ThemeColors.resolveColor(requireContext(), R.attr.a8));
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.getTextSize(requireContext()));
        input.setHint(R.string.i5);
    }

    private void styleValueField(EditText input) {
        // The value field has a fixed height of five lines, and suggestions are off so the
        // keyboard does not alter the text.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setLines(5);
        input.setMaxLines(5);
        input.setMinLines(5);
        input.setTextColor(ThemeColors.resolveColor(requireContext(), R.attr.a7));
        input.setHintTextColor(ThemeColors.resolveColor(requireContext(), R.attr.a8));
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.getTextSize(requireContext()));
        input.setHint(R.string.b8);
        // Text starts at the top of the five-line box instead of being centred vertically.
        input.setGravity(Gravity.TOP);
    }
}
