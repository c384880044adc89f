/*
 * Runs an address-bar editing screen. onCreate receives injected settings and a history
 * controller, onCreateView builds the bar and suggestion list in code, and onViewCreated fills the
 * input and wires listeners before observeInput starts streaming suggestions. Each text change is
 * debounced by 200 ms and switched to a fresh history query, whose results land in the shared
 * suggestions list behind the adapter. Submitting hides the keyboard, pops this fragment off the
 * parent back stack and, when urlChanged is set or the text differs from originalUrl, publishes
 * the text as the "input" fragment result. A dismissed draft is cached with the page it was typed
 * for, and the history button stacks a SearchResultFragment whose "resultUrl" answer is fed back
 * into the input.
 */
package app.address;

import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.DefaultItemAnimator;

import browser.centent.com.R;

import lib.common.model.text.Crypto;
import base.kit.ui.cache.CacheStore;
import lib.support.ui.dialog.AlertDialogBuilder;
import lib.common.ui.holder.ItemHolder;
import lib.common.ui.recycler.RecyclerAdapter;
import lib.kit.ui.recycler.RecyclerLayouts;
import lib.support.ui.util.ActionBarIcons;
import kit.ui.util.ColorUtils;
import lib.kit.ui.util.ContainerIds;
import lib.support.ui.util.DimenUtils;
import lib.support.util.TextUtils2;
import lib.common.ui.builder.ViewBuilder;

import app.browser.icon.DrawableUtils;
import app.ui.lifecycle.LifecycleBinder;
import app.browser.common.rx.TextChangeObservable;
import app.browser.data.request.BookmarkRequest;
import app.browser.data.url.UrlChecker;
import app.browser.data.search.engine.SearchEngine;
import app.browser.data.history.HistoryController;
import app.browser.data.history.SuggestionItem;
import app.browser.env.AppEnvironment;

import app.script.rules.KeyboardUtils;
import app.script.rules.SearchEngines;
import app.script.rules.ViewUtils;
import app.settings2.BrowserSettings;
import app.ui.fragment.BaseTransactionFragment;
import app.ui.fragment.FragmentAttachListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class UrlInputFragment extends BaseTransactionFragment implements FragmentAttachListener {
    /**
     * Baseline text from resolveInitialUrl, which may be a title or an extracted query rather than
     * a URL. submitUrl and onContainerClicked compare the input against it, and the draft cache is
     * keyed on it.
     */
    public String originalUrl;
    /**
     * These two counters tell the first emission of a new query apart from later emissions of the
     * same query. fetchSuggestions bumps requestCount once per query, and showSuggestions catches
     * lastRequestCount up on the first list it sees.
     */
    public int lastRequestCount = 0;
    public int requestCount = 0;
    /**
     * Backing list that the adapter reads directly, so every change to it must be followed by
     * notifyDataSetChanged.
     */
    public final List<SuggestionItem> suggestions = new ArrayList<>();
    public HistoryController historyController;
    /**
     * Set when a title was passed in or the search engine was switched, so submitUrl publishes the
     * result even when the text equals originalUrl.
     */
    public boolean urlChanged = false;
    public RecyclerAdapter<SuggestionItem> suggestionAdapter;
    public BrowserSettings dataManager;
    public ImageView clearButton;
    public ImageView engineButton;
    /**
     * True puts the bar above the list; false reverses the list stacking and rotates the row fill
     * buttons. It is read from the "top" argument in both onCreateView and initSuggestions.
     */
    public boolean atTop = true;
    public RelativeLayout rootLayout;
    public EditText urlInput;
    public RecyclerView suggestionList;
    public View divider;
    public ImageView historyButton;
    /**
     * Holds items given before injection so that onCreate can hand them to the controller.
     */
    public List<BookmarkRequest> pendingItems = null;
    public ImageView submitButton;
    /**
     * Set when a query's first emission was empty; the old rows stay on screen until a later
     * emission of that query replaces them.
     */
    public boolean emptyState = false;

    /**
     * The keys written here are the ones initSuggestions and onCreateView read back; a background colour of
     * 0 is treated as "none given".
     */
    public static Bundle createArguments(String title, String url, boolean top, int backgroundColor) {
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putString("url", url);
        arguments.putBoolean("top", top);
        arguments.putInt("bg", backgroundColor);
        return arguments;
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard so it does not stay up once the screen is paused.
        KeyboardUtils.hide(this.urlInput);
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initSuggestions must run first because it creates suggestionAdapter, which
        // showSuggestions uses as soon as observeInput delivers lists.
        initSuggestions(view);
        observeInput();
    }

    private void styleHistoryButton(ImageView imageView) {
        ViewUtils.applyIconStyle(imageView);
        imageView.setImageDrawable(DrawableUtils.getIcon(imageView.getContext(), R.drawable.bo, R.string.qh));
        imageView.setContentDescription(getString(R.string.er));
    }

    public final void showEngineMenu(View view) {
        KeyboardUtils.hide(this.urlInput);
        List<SearchEngine> enabledEngines = AppEnvironment.getInstance().getSearchEngines();
        int engineCount = enabledEngines.size();
        String[] engineNames = new String[engineCount];
        int currentEngineId = this.dataManager.getSearchEngineId();
        // Stays -1 when the saved engine id matches none of the listed engines.
        int currentEngineIndex = -1;

        for (int i = 0; i < engineCount; i++) {
            engineNames[i] = enabledEngines.get(i).getName();
            if (enabledEngines.get(i).getId() == currentEngineId) {
                currentEngineIndex = i;
            }
        }

        // The listener captures the id that was current when the menu opened, so picking that same
        // row does nothing in onEngineSelected.
        AlertDialogBuilder.with(requireContext()).setTitle(R.string.np).setSingleChoiceItems(engineNames, currentEngineIndex,
                (adapterView, itemView, position, id) -> onEngineSelected(enabledEngines, currentEngineId, adapterView, itemView, position, id)).showAt(view);
    }

    private void styleUrlInput(EditText editText) {
        editText.setHint(R.string.nx);
        editText.setImeOptions(0x2);
        editText.setInputType(0x80001);
        editText.setGravity(Gravity.CENTER_VERTICAL);
        // Selecting all text on focus lets typing replace the prefilled address in one step.
        editText.setSelectAllOnFocus(true);
        editText.setTextColor(ColorUtils.resolve(requireContext(), R.attr.a7));
        editText.setHintTextColor(ColorUtils.resolve(requireContext(), R.attr.a7));

        if (Build.VERSION.SDK_INT >= 26) {
            editText.setImportantForAutofill(0x2);
        }

        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenUtils.getPixelSize(requireContext(), R.dimen.b9));
        editText.setSingleLine(true);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(0x7FFFFFFF)});
    }

    private void styleEngineButton(ImageView imageView) {
        ViewUtils.applyIconStyle(imageView);
        imageView.setImageDrawable(DrawableUtils.getIcon(imageView.getContext(), R.drawable.d4, R.string.rv));
        imageView.setContentDescription(getString(R.string.np));
    }

    private void styleSuggestionList(RecyclerView recyclerView) {
        ViewUtils.applyListStyle(recyclerView);

        if (Build.VERSION.SDK_INT >= 0x10) {
            recyclerView.setScrollBarSize(DimenUtils.getPixelSize(requireContext(), R.dimen.a2));
        }

        recyclerView.setVerticalScrollBarEnabled(true);
        ActionBarIcons.setScrollbarThumb(recyclerView, DimenUtils.getColorDrawable(recyclerView.getContext(), R.color.aa));
        recyclerView.setFadingEdgeLength(ActionBarIcons.dpToPx(requireContext(), 32.0f));
        recyclerView.setVerticalFadingEdgeEnabled(true);
        // The layout manager is created per atTop value, so changing atTop later has no effect on
        // an existing list.
        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        // With the bar at the bottom the list grows upwards from it
        layoutManager.setStackFromEnd(!this.atTop);
        layoutManager.setReverseLayout(!this.atTop);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    // Returns the text typed earlier for the same page, if any
    public final String loadCachedInput() {
        // The cache holds one entry under "URL_INPUT_CACHE", pairing the page the draft belongs to
        // ("url") with the draft text ("title").
        Bundle cache = CacheStore.getInstance().get("URL_INPUT_CACHE");
        if (cache == null) {
            return null;
        }

        String cachedUrl = cache.getString("url");
        String cachedText = cache.getString("title");

        // For example, if the cached url and originalUrl are both empty, the check is skipped and
        // the draft is returned. If the cached url is "a" and originalUrl is "b", null is
        // returned. If the cached url is empty and originalUrl is "b", null is also returned.
        if (!TextUtils.isEmpty(cachedUrl) || !TextUtils.isEmpty(this.originalUrl)) {
            if (this.originalUrl == null || !this.originalUrl.equals(cachedUrl)) {
                return null;
            }
        }

        return cachedText;
    }

    public final void saveCachedInput(String text) {
        // A null or empty draft deletes the entry rather than storing blank text, so
        // loadCachedInput then returns null.
        if (text != null && !text.isEmpty()) {
            // The current originalUrl is saved alongside the text so the draft only comes back
            // when the screen reopens on the same starting page.
            CacheStore.edit().key("URL_INPUT_CACHE").expireAfter(180)
                    .put("url", this.originalUrl)
                    .put("title", text)
                    .apply();
        } else {
            CacheStore.getInstance().remove("URL_INPUT_CACHE");
        }
    }

    public final void submitUrl(String url) {
        KeyboardUtils.hide(this.urlInput);
        // The result goes through the parent FragmentManager, which keeps it for the listener
        // registered on "input", so popping this fragment first does not lose it.
        this.closeFragment();

        // For example, if originalUrl is "example.com" and the input is unchanged with no engine
        // switch, nothing is published and the caller only sees the screen close.
        if (this.urlChanged || !this.originalUrl.equals(url)) {
            Bundle resultData = new Bundle();
            resultData.putString("input", url);
            this.getParentFragmentManager().setFragmentResult("input", resultData);
        }
    }

    private void onEngineSelected(List engines, int currentId, AdapterView parent, View view, int position, long id) {
        // position indexes the same list used to build engineNames, so it maps straight to an
        // engine.
        SearchEngine engine = (SearchEngine) engines.get(position);

        if (engine.getId() == currentId) {
            return;
        }

        // The new id is stored before refreshHistory runs, so the controller update happens with
        // the engine already saved.
        dataManager.setSearchEngineId(engine.getId());
        this.refreshHistory();
        this.urlChanged = true;
    }

    public final String resolveInitialUrl(String url, String title) {
        // A non-empty title wins outright and marks the input as changed, so submitting it
        // unedited still publishes a result.
        if (!TextUtils.isEmpty(title)) {
            this.urlChanged = true;
            return title;
        }

        // An empty or special url yields "", so the field starts blank.
        if (!TextUtils.isEmpty(url) && !UrlChecker.isSpecial(requireContext(), url)) {
            String resolvedUrl = SearchEngines.extractQuery(url, AppEnvironment.getInstance().getSearchEngines());
            // When extractQuery finds no text for the url, the decoded url is shown instead.
            return TextUtils.isEmpty(resolvedUrl) ? Crypto.decode(url) : resolvedUrl;
        }

        return "";
    }

    public final void initSuggestions(View view) {
        // Missing arguments act as an empty bundle, so every key read below falls back to its
        // default.
        Bundle arguments = getArguments() == null ? new Bundle() : getArguments();
        atTop = arguments.getBoolean("top", atTop);
        suggestionAdapter = new RecyclerAdapter<SuggestionItem>(RecyclerLayouts.of(R.layout.a4), suggestions) {
            @Override
            public void onItemViewCreated(View header) {
                super.onItemViewCreated(header);
                ((ImageView) header.findViewById(R.id.bz)).setImageDrawable(DrawableUtils.getIcon(header.getContext(), R.drawable.c1, R.string.qj));
            }

            @Override
            public void bind(ItemHolder holder, SuggestionItem item, int position) {
                // Title and description pass through TextUtils2.truncate with a limit of 0x100,
                // and each row hides whichever of the two texts is empty.
                holder.setText(R.id.ey, TextUtils2.truncate(item.getTitle(), 0x100));
                holder.setText(R.id.ez, TextUtils2.truncate(item.getDescription(), 0x100));
                holder.setVisible(R.id.ey, !TextUtils.isEmpty(item.getTitle()));
                holder.setVisible(R.id.ez, !TextUtils.isEmpty(item.getDescription()));
                int tabIconResource = R.drawable.d4;
                int tabLabelResource = R.string.rv;

                // Types 1, 2, 4 and 8 each pick their own icon; any other type keeps the default
                // set above. Type 4 is the type that onSuggestionClicked treats as an open tab.
                switch (item.getType()) {
                    case 1:
                        tabIconResource = R.drawable.bt;
                        tabLabelResource = R.string.qi;
                        break;
                    case 2:
                        tabIconResource = R.drawable.b9;
                        tabLabelResource = R.string.qc;
                        break;
                    case 4:
                        tabIconResource = R.drawable.dh;
                        tabLabelResource = R.string.rx;
                        break;
                    case 8:
                        tabIconResource = R.drawable.c9;
                        tabLabelResource = R.string.qo;
                        break;
                }

                holder.setDrawable(R.id.c7, DrawableUtils.getIcon(UrlInputFragment.this.requireContext(), tabIconResource, tabLabelResource));

                // When the bar is at the bottom the list is reversed, so the fill button icon is
                // turned by -90 degrees.
                if (!UrlInputFragment.this.atTop) {
                    holder.findView(R.id.bz).setRotation(-90.0f);
                }

                // The row's small button copies the suggestion URL into the input with the cursor
                // at its end instead of submitting it; an empty URL leaves the input as it is.
                holder.findView(R.id.bz).setOnClickListener((clickedView) -> fillInput(item, clickedView));
            }

            private void fillInput(SuggestionItem item, View v) {
                String text = item.getUrl();

                if (text != null && !text.isEmpty()) {
                    UrlInputFragment.this.urlInput.setText(text);
                    urlInput.setSelection(text.length());
                }
            }
        };

        suggestionList.setAdapter(suggestionAdapter);
        // A click anywhere else on the row submits that suggestion through onSuggestionClicked.
        suggestionAdapter.setOnItemClickListener((clickedView, position) -> onSuggestionClicked(clickedView, position));
        String initialTitle = arguments.getString("title", "");
        String initialUrl = arguments.getString("url", "");
        // originalUrl is set before the cache lookup because loadCachedInput matches the cached
        // entry against it.
        originalUrl = resolveInitialUrl(initialUrl, initialTitle);
        String cachedInput = loadCachedInput();
        // A draft cached for this same page takes precedence over the resolved initial text.
        urlInput.setText((cachedInput == null || cachedInput.isEmpty()) ? originalUrl : cachedInput);
        urlInput.setOnKeyListener((clickedView, keyCode, event) -> onKeyPressed(clickedView, keyCode, event));
        // Initial visibility is set here; after that, updateClearVisibility keeps it in step with
        // typing.
        clearButton.setVisibility(urlInput.length() == 0 ? View.GONE : View.VISIBLE);
        clearButton.setOnClickListener((clickedView) -> onClearClicked(clickedView));
        engineButton.setOnClickListener(this::showEngineMenu);
        submitButton.setOnClickListener((clickView) -> onSubmitClicked(clickView));
        historyButton.setOnClickListener((clickView) -> onHistoryClicked(clickView));
        // view is the root layout from onCreateView, so a tap on its background dismisses the
        // screen through onContainerClicked and keeps any edited draft.
        view.setOnClickListener((clickView) -> onContainerClicked(clickView));
        int backgroundColor = arguments.getInt("bg", 0);

        // A value of 0 means no colour was given, and the themed colours from onCreateView stay in
        // place.
        if (backgroundColor != 0) {
            divider.setBackgroundColor(backgroundColor);
            // A light bar colour gets the non-white resources for text and icons, and a dark one
            // gets white, so they stand out against the bar.
            boolean isLightColor = ActionBarIcons.isLight(backgroundColor);
            int textColor = DimenUtils.getColor(requireContext(), isLightColor ? R.color.x : android.R.color.white);
            int iconColor = DimenUtils.getColor(requireContext(), isLightColor ? R.color.r : android.R.color.white);
            ActionBarIcons.tint(iconColor, engineButton, clearButton, historyButton, submitButton);
            urlInput.setTextColor(textColor);
            urlInput.setHintTextColor(textColor);
        }

        // Posting defers showKeyboard to a later pass of the main loop, after the view has been
        // attached.
        urlInput.post(() -> showKeyboard());
    }

    public final void refreshHistory() {
        // Called from onCreate and after each engine change.
        historyController.update(this.dataManager.getTextSizeLevel());
    }

    public final void observeInput() {
        // Clear-button visibility updates on every change, before the debounce. Only text that
        // rests for 200 ms starts a query, and switchMap drops a running query's later emissions
        // once newer text arrives. Lists are delivered on the main thread, the subscription is
        // tied to the view lifecycle, and errors are only logged through Timber.d.
        TextChangeObservable.of(this.urlInput).doOnNext((s) -> updateClearVisibility(s)).debounce(200L, TimeUnit.MILLISECONDS).switchMap((s) -> fetchSuggestions(s)).observeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).to(LifecycleBinder.bind(getViewLifecycleOwner())).subscribe(items -> showSuggestions(items), timber.log.Timber::d);
    }

    private void updateClearVisibility(CharSequence s) {
        if (this.clearButton != null) {
            this.clearButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    private Observable<List<SuggestionItem>> fetchSuggestions(CharSequence s) {
        // Runs once per query started; showSuggestions compares this count with lastRequestCount
        // to recognise that query's first list.
        requestCount++;
        return historyController.query(s.toString(), this.dataManager.getIconSize()).observeOn(Schedulers.io());
    }

    // A new query replaces the old results, unless it returned nothing yet
    private void showSuggestions(List<SuggestionItem> items) {
        // For example, with requestCount at 3 and lastRequestCount at 2, a first list [a, b] sets
        // lastRequestCount to 3, clears the old rows and shows [a, b]. A later emission [c] from
        // the same query finds the counts equal and appends, giving [a, b, c].
        if (requestCount != lastRequestCount) {
            lastRequestCount = requestCount;

            // An empty first list leaves the previous rows on screen instead of blanking the list.
            if (items.isEmpty()) {
                emptyState = true;
                return;
            }

            suggestions.clear();
            emptyState = false;
        }

        // After an empty first list, each later emission of that query clears the list first, so
        // it replaces the rows rather than appending to them.
        if (emptyState) {
            suggestions.clear();
        }

        suggestions.addAll(items);
        suggestionAdapter.notifyDataSetChanged();
        // Position 0 sits next to the bar in both layouts because the list is reversed when the
        // bar is at the bottom.
        suggestionList.scrollToPosition(0);
    }

    /**
     * May run before onCreate. The items are kept and handed to the controller once it has been
     * injected.
     */
    public void setPendingItems(List<BookmarkRequest> items) {
        pendingItems = items;

        // historyController is null before injection, so in that case only onCreate forwards the
        // items.
        if (this.historyController != null) {
            this.historyController.setItems(items);
        }
    }

    private void onContainerClicked(View v) {
        String currentInput = urlInput.getText().toString();
        // If the input is empty or equals originalUrl, null is passed, which deletes any cached
        // draft; otherwise the edited text is kept for when the screen reopens on the same page.
        String cachedText = currentInput.isEmpty() || currentInput.equals(originalUrl) ? null : currentInput;
        saveCachedInput(cachedText);
        // Unlike submitUrl, this path publishes no fragment result.
        closeFragment();
    }

    public final void closeFragment() {
        // Pops the top entry of the parent back stack, which dismisses this screen when it is on
        // top.
        getParentFragmentManager().popBackStack();
    }

    private void onClearClicked(View v) {
        // The list is emptied before the text so that old rows do not linger for the blank input.
        clearButton.setVisibility(View.GONE);
        suggestions.clear();
        suggestionAdapter.notifyDataSetChanged();
        urlInput.setText("");
    }

    private boolean onKeyPressed(View v, int keyCode, KeyEvent event) {
        // Only the key release submits, so one Enter press fires once; returning true consumes the
        // event.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            // The draft is dropped because the text is being submitted.
            saveCachedInput(null);
            submitUrl(urlInput.getText().toString());
            return true;
        }

        return false;
    }

    private void onSuggestionClicked(View itemView, int position) {
        // position comes from the adapter built over this same list, so it indexes suggestions
        // directly.
        SuggestionItem item = suggestions.get(position);
        // Open tabs are switched to instead of being loaded again
        submitUrl(item.getType() != 4 ? item.getUrl() : "VIA-SWITCH-TAB:" + item.getTabId());
    }

    private void showKeyboard() {
        KeyboardUtils.show(urlInput);
    }

    private void onSubmitClicked(View v) {
        // Same steps as pressing Enter: drop the draft, then submit the current text.
        saveCachedInput(null);
        submitUrl(urlInput.getText().toString());
    }

    private void onHistoryClicked(View v) {
        openSearchFragment();
    }

    public final void openSearchFragment() {
        // The listener is registered before the search fragment is added, so its answer is not
        // missed. Registering again under the same key replaces the earlier listener.
        getParentFragmentManager().setFragmentResultListener("resultUrl", this, (s, args) -> onResultReceived(s, args));
        // The search screen receives the current text and the selection as a [start, end] pair.
        // addToBackStack lets Back pop it, which returns to this screen.
        getParentFragmentManager().beginTransaction().setReorderingAllowed(true).setCustomAnimations(R.animator.a, R.animator.m, R.animator.m, R.animator.b).add(ContainerIds.main, SearchResultFragment.class, SearchResultFragment.createArguments(urlInput.getText().toString(), new int[]{urlInput.getSelectionStart(), urlInput.getSelectionEnd()}), null).addToBackStack(null).commit();
    }

    private void onResultReceived(String s, Bundle args) {
        String resultUrl = args.getString("resultUrl", null);
        boolean go = args.getBoolean("resultGo", false);
        int[] selection = args.getIntArray("resultSelection");

        // A null resultUrl leaves the input untouched, but the listener is still removed below.
        if (resultUrl != null) {
            urlInput.setText(resultUrl);

            // With go set, the chosen text is submitted at once; otherwise it stays in the input
            // for editing, with the cursor restored after a post.
            if (go) {
                saveCachedInput(null);
                submitUrl(resultUrl);
            } else {
                urlInput.post(() -> placeCursor(selection));
            }
        }

        // Removing the listener means each openSearchFragment call handles at most one answer.
        getParentFragmentManager().clearFragmentResultListener("resultUrl");
    }

    private void placeCursor(int[] selection) {
        KeyboardUtils.show(urlInput);

        // For example, null, a length other than 2, or a start of -1 puts the cursor at the end of
        // the text, while {2, 5} selects characters 2 to 5.
        if (selection == null || selection.length != 2 || selection[0] == -1) {
            urlInput.setSelection(urlInput.getText().length());
        } else {
            urlInput.setSelection(selection[0], selection[1]);
        }
    }

    @Override
    public void attachFragment(FragmentManager fm, Fragment fragment) {
        // Only a SearchResultFragment triggers the focus hand-off.
        if (!(fragment instanceof SearchResultFragment)) {
            return;
        }

        // Blocking and clearing focus keeps this input from holding focus while the search screen
        // is on top.
        rootLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        rootLayout.clearFocus();
        // Observes the child's lifecycle so that focus is allowed again once the child is
        // destroyed.
        fragment.getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> onLifecycleEvent(owner, event));
    }

    // Gives focus back to the input once the search fragment is gone
    private void onLifecycleEvent(LifecycleOwner owner, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY && rootLayout != null) {
            rootLayout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        }
    }

    private void styleScrollView(HorizontalScrollView scrollView) {
        // fillViewport stretches the input to the bar width when the text is short; longer text
        // scrolls sideways between faded edges.
        scrollView.setFillViewport(true);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setHorizontalFadingEdgeEnabled(true);
        scrollView.setFadingEdgeLength(ActionBarIcons.dpToPx(requireContext(), 12.0f));
        ViewUtils.applyScrollStyle(scrollView);
    }

    private void styleClearButton(ImageView imageView) {
        ViewUtils.applyIconStyle(imageView);
        imageView.setImageDrawable(DrawableUtils.getIcon(imageView.getContext(), R.drawable.bb, R.string.qd));
        imageView.setContentDescription(getString(R.string.ep));
    }

    private void styleSubmitButton(ImageView imageView) {
        ViewUtils.applyIconStyle(imageView);
        imageView.setImageDrawable(DrawableUtils.getIcon(imageView.getContext(), R.drawable.a5, R.string.qn));
        imageView.setContentDescription(getString(R.string.nx));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments the bar goes on top; otherwise the "top" argument decides, falling
        // back to the field's current value.
        atTop = getArguments() == null || getArguments().getBoolean("top", atTop);
        int iconSize = DimenUtils.getPixelSize(requireContext(), R.dimen.bc);
        int iconMargin = DimenUtils.getPixelSize(requireContext(), R.dimen.bb);
        RelativeLayout root = new ViewBuilder<>(new RelativeLayout(requireContext()), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)).background(ContextCompat.getDrawable(requireContext(), R.drawable.g)).description(getString(android.R.string.cancel)).build();
        rootLayout = root;
        // Each view gets a generated id because later siblings' alignTo rules refer to earlier
        // ones by id, so the build order engine, submit, history, clear, scroll must be kept.
        engineButton = new ViewBuilder<>(new ImageView(requireContext()), new RelativeLayout.LayoutParams(iconSize, iconSize)).id(ActionBarIcons.generateId()).padding(iconMargin).backgroundResource(R.drawable.u).align(!atTop ? 128 : 1).apply((view) -> styleEngineButton(view)).build();
        submitButton = new ViewBuilder<>(new ImageView(requireContext()), new RelativeLayout.LayoutParams(iconSize, iconSize)).id(ActionBarIcons.generateId()).padding(iconMargin).backgroundResource(R.drawable.u).alignTo(16, engineButton.getId()).align(8).apply((view) -> styleSubmitButton(view)).build();
        historyButton = new ViewBuilder<>(new ImageView(requireContext()), new RelativeLayout.LayoutParams(iconSize, iconSize)).id(ActionBarIcons.generateId()).padding(iconMargin).backgroundResource(R.drawable.u).alignTo(16, engineButton.getId()).alignTo(4, submitButton.getId()).apply((view) -> styleHistoryButton(view)).build();
        this.clearButton = new ViewBuilder<>(new ImageView(requireContext()), new RelativeLayout.LayoutParams(iconSize, iconSize)).id(ActionBarIcons.generateId()).padding(iconMargin).backgroundResource(R.drawable.u).alignTo(16, engineButton.getId()).alignTo(4, historyButton.getId()).apply((view) -> styleClearButton(view)).build();
        HorizontalScrollView scrollView = new ViewBuilder<>(new HorizontalScrollView(requireContext()), new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, iconSize)).alignTo(4, clearButton.getId()).alignTo(18, engineButton.getId()).focusable(false).apply((view) -> styleScrollView(view)).build();
        // WRAP_CONTENT width lets the text grow past the visible width inside the horizontal
        // scroll view.
        urlInput = new ViewBuilder<>(new EditText(requireContext()), new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, iconSize)).backgroundColor(0).apply((view) -> styleUrlInput(view)).build();
        // The list is placed on the bar's side given by atTop, using the engine button's id as the
        // anchor.
        suggestionList = new ViewBuilder<>(new RecyclerView(requireContext()), new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)).backgroundColor(ColorUtils.resolve(requireContext(), R.attr.a2)).alignTo(atTop ? 32 : 0x40, engineButton.getId()).margins(1, 0, 0, 0, atTop ? 36 : 0).apply((view) -> styleSuggestionList(view)).build();
        divider = new ViewBuilder<>(new View(requireContext()), new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, iconSize)).alignTo(16, engineButton.getId()).backgroundColor(ColorUtils.resolve(requireContext(), R.attr.a2)).build();
        // The add order sets the drawing order: the divider comes first, so the buttons and scroll
        // view added later draw over it.
        rootLayout.addView(divider);
        rootLayout.addView(suggestionList);
        rootLayout.addView(engineButton);
        scrollView.addView(urlInput);
        rootLayout.addView(scrollView);
        rootLayout.addView(clearButton);
        rootLayout.addView(historyButton);
        rootLayout.addView(submitButton);

        return rootLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come before the two calls below, which use historyController and
        // dataManager.
        AppEnvironment.component(requireContext()).inject(this);
        // pendingItems is passed as it is, null included, when setPendingItems never ran.
        this.historyController.setItems(pendingItems);
        this.refreshHistory();
    }
}
