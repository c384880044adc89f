/*
 * Lets the user name a bookmark folder and choose its parent, using a form built in code: a title
 * input, a parent-folder label with an arrow, and a folder list hidden until toggled.
 * FolderEditViewModel, obtained in onCreate, holds the state. onViewCreated builds the list
 * adapter, then observes the view model's parent, edited folder, child folders and navigation
 * event, then passes the "id", "parent_folder_id" and "creation_enabled" arguments to loadFolders.
 * The save action checks the title and asks the view model to save; the resulting navigation event
 * publishes the folder id as a fragment result under FRAGMENT_TAG and goes back. With creation
 * enabled, the list ends in an entry that opens another instance of this fragment and reloads from
 * its result.
 */
package app.bookmarks;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.fragment.ActionBarFragment;
import app.browser.ui.util.TextSizeUtils;
import app.browser.base.style.ViewDelay;
import app.script.rules.ActionBarUtils;
import app.script.rules.KeyboardUtils;
import app.script.rules.ViewUtils;
import app.browser.env.AppEnvironment;
import app.browser.data.bookmark.BookmarkFolder;
import app.browser.icon.DrawableUtils;

import androidx.core.view.ViewCompat;

import browser.centent.com.R;

import com.tuyafeng.support.widget.TYFActionBar;

import lib.common.ui.adapter.FolderListAdapter;
import lib.common.ui.builder.ViewBuilder;
import lib.core.widget.click.ActionBarClickListener;
import lib.support.ui.common.BundleBuilder;
import lib.support.ui.dialog.InputEditText;
import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.FragmentUtils;
import lib.support.util.TextUtils2;
import lib.support.ui.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * UI component for select bookmark folder
 */
public class FolderPickerFragment extends ActionBarFragment {

    /**
     * Class name used both to set the fragment result and to listen for it, so openFolder and
     * openCreateFolderDialog meet on the same key.
     */
    public static final String FRAGMENT_TAG = FolderPickerFragment.class.getName();
    /**
     * Created in createContentView; setupFolderList and observeViewModel rely on these views
     * already existing.
     */
    public TextView parentFolderView;
    public ImageView expandArrow;
    public RecyclerView folderList;
    public EditText titleInput;
    /**
     * Set in onCreate, before any view callback reads it.
     */
    public FolderEditViewModel viewModel;
    public FolderListAdapter folderAdapter;
    public TYFActionBar actionBar;
    /**
     * Read from the arguments in readArguments; when true, showFolders appends a new-folder entry.
     */
    public boolean creationEnabled;

    private void hideFolderList() {
        // Runs at the end of the fade-out, so the list stays visible while its alpha drops.
        folderList.setVisibility(View.GONE);
    }

    public static void onSaveClicked(FolderPickerFragment fragment) {
        fragment.saveNewFolder();
    }

    /**
     * Null ids and a false flag leave their keys out; readArguments treats a missing key as null
     * or false, so both forms read back the same.
     */
    public static Bundle createArguments(String folderId, String initialFolderId,
                                         boolean creationEnabled) {
        Bundle arguments = new Bundle();
        if (folderId != null) {
            arguments.putString("id", folderId);
        }
        if (initialFolderId != null) {
            arguments.putString("parent_folder_id", initialFolderId);
        }
        if (creationEnabled) {
            arguments.putBoolean("creation_enabled", true);
        }
        return arguments;
    }

    private void onFolderResult(String folderId, Bundle result) {
        // Only a result carrying an "id" reloads the view model; the listener is removed either
        // way, so each registration handles one result.
        String newFolderId = result.getString("id");
        if (newFolderId != null) {
            viewModel.loadFolder(newFolderId);
        }
        getParentFragmentManager().clearFragmentResultListener(FolderPickerFragment.FRAGMENT_TAG);
    }

    private void showCurrentFolder(BookmarkFolder currentFolder) {
        // A new folder gets a fixed title in the action bar; this relies on actionBar having been
        // stored by onActionBarCreated.
        if (viewModel.isNewFolder()) {
            actionBar.setTitle(getString(R.string.kw));
        }
        titleInput.setText(currentFolder.getTitle());
    }

    private void showFolders(List data) {
        // Copies into a fresh list so the appended entry never changes the view model's list.
        List<Object> list = new ArrayList<>();
        if (data != null) {
            list.addAll(data);
        }
        if (creationEnabled) {
            Drawable drawable = DrawableUtils.createIcon(requireContext(),
                    R.drawable.c4, R.string.ql);
            // The create entry is rebuilt on every update, but IconTextItem compares titles only,
            // so the diff treats it as the same row instead of a removal plus an insert.
            list.add(new IconTextItem(drawable, getString(R.string.kw)));
        }
        // The diff is computed against the adapter's old items before they are replaced, and
        // dispatched after setItems so the adapter already holds the new list.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new FolderDiffCallback(folderAdapter.getItems(), list));
        folderAdapter.setItems(list);
        diff.dispatchUpdatesTo(folderAdapter);
    }

    private void openFolder(BookmarkFolder folder) {
        // Reached through the view model's navigation event.
        String id = folder.getId();
        Bundle result = BundleBuilder.create()
                .putString("id", id)
                .build();
        // Publishes the folder id under FRAGMENT_TAG, where onFolderResult reads it as "id", then
        // leaves this screen.
        getParentFragmentManager().setFragmentResult(FRAGMENT_TAG, result);
        requireActivity().onBackPressed();
    }

    private void showFolderName(BookmarkFolder newParentFolder) {
        // A folder with an empty id shows a fixed resource label instead of its title.
        String parentTitle = TextUtils2.isEmpty(newParentFolder.getId())
                ? getString(R.string.nc) : newParentFolder.getTitle();
        parentFolderView.setText(parentTitle);
    }

    private void onParentFolderClicked(View view) {
        toggleFolderList();
    }

    private void onArrowClicked(View view) {
        toggleFolderList();
    }

    private void onFolderItemClicked(View v, int position, BookmarkFolderNode item) {
        // Picking a row only changes the parent in the view model; the label updates through the
        // parent LiveData observer.
        viewModel.setParentFolder(item.getFolder());
    }

    private void onIconItemClicked(View v, int position, IconTextItem item) {
        openCreateFolderDialog();
    }

    private void styleTitleInput(InputEditText editText) {
        // Configured for the Next action, plain text without suggestions, a centred gravity and
        // the text size from TextSizeUtils.
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setHint(R.string.i5);
        editText.setGravity(Gravity.CENTER_VERTICAL);
        ViewUtils.styleEditText(editText);
        ViewDelay.styleText(editText);
        ViewDelay.setTextSize(editText, TextSizeUtils.getTextSize(requireContext()));
    }

    private void styleFolderLabel(TextView textView) {
        textView.setHint(R.string.i2);
        ViewDelay.styleText(textView);
        ViewDelay.styleHint(textView);
        ViewDelay.setTextSize(textView, TextSizeUtils.getTextSize(requireContext()));
    }

    @Override
    public void onHiddenChanged(boolean isVisible) {
        super.onHiddenChanged(isVisible);
        // The Fragment passes true here when the fragment becomes hidden, so the keyboard is
        // dismissed as it leaves view.
        if (isVisible) {
            KeyboardUtils.hideKeyboard(rootLayout);
        }
    }

    @Override
    public void onPause() {
        // The keyboard is dismissed on every pause, before the base class handles the pause.
        KeyboardUtils.hideKeyboard(rootLayout);
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: the adapter must exist before observers can deliver child folders to
        // showFolders, and the observers are attached before readArguments starts the load.
        setupFolderList();
        observeViewModel();
        readArguments();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        // The root has 16dp side padding and 12dp vertical padding; the children are placed with
        // relativeTo rules against generated ids.
        RelativeLayout root = new ViewBuilder<>(new RelativeLayout(requireContext()),
                        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT))
                .paddingHorizontal(ActionBarIcons.dpToPx(requireContext(), 16.0f))
                .paddingVertical(ActionBarIcons.dpToPx(requireContext(), 12.0f))
                .build();
        // The id named arrowId goes to parentFolderView, and parentFolderId goes to expandArrow;
        // the other views position themselves against these ids.
        int editTextId = ActionBarIcons.generateViewId();
        int arrowId = ActionBarIcons.generateViewId();
        titleInput = new ViewBuilder<>(new InputEditText(requireContext()), new RelativeLayout
                        .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                .id(editTextId)
                .padding(ActionBarIcons.dpToPx(requireContext(), 10.0f))
                .marginTop(ActionBarIcons.dpToPx(requireContext(), 12.0f))
                .background(R.drawable.z)
                .apply(this::styleTitleInput)
                .build();
        // 20dp wide, anchored through relativeTo to the view holding arrowId.
        ImageView folderIcon = new ViewBuilder<>(new ImageView(requireContext()), new RelativeLayout
                        .LayoutParams(ActionBarIcons.dpToPx(requireContext(), 20.0f),
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                .id(ActionBarIcons.generateViewId())
                .relativeTo(144, arrowId)
                .marginStart(ActionBarIcons.dpToPx(requireContext(), 16.0f))
                .apply(v -> {
                    ViewUtils.tintIcon(v);
                    v.setImageResource(R.drawable.c3);
                })
                .build();
        int parentFolderId = ActionBarIcons.generateViewId();
        // Laid out relative to the folder icon, the arrow and the title input; tapping it toggles
        // the list.
        parentFolderView = new ViewBuilder<>(new TextView(requireContext()), new RelativeLayout
                        .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                .id(arrowId)
                .padding(ActionBarIcons.dpToPx(requireContext(), 10.0f))
                .marginTop(ActionBarIcons.dpToPx(requireContext(), 12.0f))
                .background(R.drawable.z)
                .relativeTo(2, folderIcon.getId())
                .relativeTo(4, parentFolderId)
                .relativeTo(32, titleInput.getId())
                .apply(v -> styleFolderLabel(v))
                .build();
        // 42dp wide and starting GONE; tapping it toggles the list, just like the label.
        expandArrow = new ViewBuilder<>(new ImageView(requireContext()), new RelativeLayout
                        .LayoutParams(ActionBarIcons.dpToPx(requireContext(), 42.0f),
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                .id(parentFolderId)
                .marginEnd(ActionBarIcons.dpToPx(requireContext(), 10.0f))
                .relativeTo(144, arrowId)
                .background(R.drawable.r)
                .visibility(View.GONE)
                .apply(v -> {
                    ViewUtils.tintIcon(v);
                    Drawable drawable = DrawableUtils.createIcon(v.getContext(),
                            R.drawable.ab,
                            R.string.rp);
                    v.setImageDrawable(drawable);
                })
                .build();
        // Starts GONE with alpha 0, which toggleFolderList reads as collapsed.
        folderList = new ViewBuilder<>(new RecyclerView(requireContext()), new RelativeLayout
                        .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                .relativeTo(9, editTextId)
                .relativeTo(32, arrowId)
                .apply(v -> {
                    v.setVisibility(View.GONE);
                    v.setAlpha(0.0f);
                })
                .build();

        root.addView(titleInput);
        root.addView(folderIcon);
        root.addView(parentFolderView);
        root.addView(expandArrow);
        root.addView(folderList);
        return root;
    }

    @Override
    public void onActionBarCreated(TYFActionBar actionBar) {
        super.onActionBarCreated(actionBar);
        ActionBarUtils.setTitleRes(actionBar, R.string.si);
        // The save action has a generated id and a text label, with no icon.
        TYFActionBar.ActionItem createFolder = new TYFActionBar.ActionItem(ActionBarIcons.generateViewId(),
                0, null, getString(R.string.ff));
        actionBar.addAction(createFolder, new ActionBarClickListener() {
            @Override
            public void onActionClick(View v) {
                FolderPickerFragment.onSaveClicked(FolderPickerFragment.this);
            }
        });
        // Stored so showCurrentFolder can retitle it.
        this.actionBar = actionBar;
    }

    public final void openCreateFolderDialog() {
        // Registered with this fragment as lifecycle owner before the child screen starts, so the
        // child's result is delivered here.
        getParentFragmentManager().setFragmentResultListener(FolderPickerFragment.FRAGMENT_TAG, this,
                (requestKey, result) -> onFolderResult(requestKey, result));
        BookmarkFolder currentFolder = viewModel.getParentFolderLiveData().getValue();
        // The current parent, if any, becomes the child's initial parent; no id is passed, and the
        // child also has creation enabled.
        String currentFolderId = (currentFolder == null) ? null : currentFolder.getId();
        FragmentUtils.start(this, FolderPickerFragment.class,
                FolderPickerFragment.createArguments(null,
                        currentFolderId, true));
    }

    public final void readArguments() {
        // Missing arguments give null ids and leave creation disabled.
        String folderId = getArguments() == null
                ? null : getArguments().getString("id");
        String initialFolderId = getArguments() == null
                ? null : getArguments().getString("parent_folder_id");
        creationEnabled = getArguments() != null && getArguments().getBoolean("creation_enabled",
                false);
        // The results of this load reach the observers attached in observeViewModel.
        viewModel.loadFolders(folderId, initialFolderId);
    }

    public final void saveNewFolder() {
        String title = titleInput.getText().toString();
        // An empty or null title shakes the input and moves focus to it instead of saving; any
        // non-empty text, even spaces, is passed to saveFolder.
        if (TextUtils.isEmpty(title)) {
            ActionBarIcons.shake(titleInput);
            ToastUtils.requestFocus(titleInput);
        } else {
            viewModel.saveFolder(title);
        }
    }

    public final void toggleFolderList() {
        // The flag is true when the list is GONE, so this first branch expands the list.
        boolean isExpanded = (folderList.getVisibility() == View.GONE);
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        if (isExpanded) {
            // Opening rotates by 180 degrees from the current angle; closing animates to an
            // absolute 0.
            expandArrow.animate()
                    .rotationBy(180.0f)
                    .setDuration(140L)
                    .setInterpolator(interpolator)
                    .start();
            // Made visible before the 140 ms fade-in so the alpha change can be seen.
            folderList.setVisibility(View.VISIBLE);
            folderList.animate()
                    .alpha(1.0f)
                    .setDuration(140)
                    .setInterpolator(interpolator)
                    .start();
        } else {
            expandArrow.animate()
                    .rotation(0.0f)
                    .setDuration(140L)
                    .setInterpolator(interpolator)
                    .start();
            // Collapsing fades to 0 over 140 ms and sets GONE only when the fade ends.
            ViewCompat.animate(folderList)
                    .alpha(0.0f)
                    .setDuration(140)
                    .withEndAction(this::hideFolderList)
                    .setInterpolator(interpolator)
                    .start();
        }
    }

    public final void observeViewModel() {
        // All four observers are tied to the view lifecycle, so they stop with the view and are
        // attached again on each onViewCreated.
        viewModel.getParentFolderLiveData().observe(getViewLifecycleOwner(),
                folder -> showFolderName(folder));
        viewModel.getEditFolderLiveData().observe(getViewLifecycleOwner(),
                folder -> showCurrentFolder(folder));
        viewModel.getChildFoldersLiveData().observe(getViewLifecycleOwner(),
                folders -> showFolders(folders));
        viewModel.getNavigateEvent().observe(getViewLifecycleOwner(),
                folder -> openFolder(folder));
    }

    public final void setupFolderList() {
        parentFolderView.setOnClickListener(v -> onParentFolderClicked(v));
        expandArrow.setOnClickListener(v -> onArrowClicked(v));
        folderList.setItemAnimator(new DefaultItemAnimator());
        folderList.setLayoutManager(new LinearLayoutManager(requireContext()));
        folderList.setAlpha(0.0f);
        // One adapter serves two item types, each drawn by the delegate registered for its class.
        folderAdapter = new FolderListAdapter(Collections.emptyList());
        BookmarkFolderAdapter folderAdapterDelegate = new BookmarkFolderAdapter();
        // Folder rows are drawn highlighted, and tapping one sets the parent folder.
        folderAdapterDelegate.setHighlighted(true);
        folderAdapterDelegate.setClickListener((v, position, item) -> onFolderItemClicked(v, position, item));
        folderAdapter.register(BookmarkFolderNode.class, folderAdapterDelegate);
        // true selects the folder background in IconTextItemBinder; tapping the row opens the
        // create-folder screen.
        IconTextItemBinder iconTextItemDelegate = new IconTextItemBinder(true);
        iconTextItemDelegate.setClickListener((v, position, item) -> onIconItemClicked(v, position, item));
        folderAdapter.register(IconTextItem.class, iconTextItemDelegate);
        folderList.setAdapter(folderAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewModelProvider.Factory factory = AppEnvironment.getViewModelFactory();
        // The ViewModel is scoped to this fragment and built by the shared factory, so it survives
        // configuration changes of this fragment.
        viewModel = new ViewModelProvider(this, factory)
                .get(FolderEditViewModel.class);
    }
}
