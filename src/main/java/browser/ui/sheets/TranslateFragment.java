/*
 * Sheet that lets the user type text, pick source and target languages and see a translation.
 * onViewCreated builds a Translator for the device locale, wires the views, restores the last
 * query and language pair from CacheStore and, when a "text" argument is given, translates it at
 * once. translate runs the Translator on an IO thread and hands the outcome back on the main
 * thread to onTranslationResult, which stores it in detectedLang and calls setMode to switch
 * between the editing layout (1) and the result layout (2). onDestroyView writes the query and
 * languages back to the cache and cancels any pending translation.
 */
package browser.ui.sheets;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.browser.data.translate.Language;
import app.browser.data.translate.LanguageNames;
import app.browser.data.translate.TranslationResult;
import app.browser.data.translate.Translator;
import app.browser.icon.DrawableUtils;
import app.script.rules.KeyboardUtils;
import app.script.rules.TimestampUtils;

import browser.centent.com.R;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;

import lib.core.widget.click.ActionBarClickListener;
import base.kit.ui.cache.CacheStore;
import lib.support.ui.dialog.AlertDialogBuilder;
import lib.common.ui.progress.ProgressController;
import lib.base.ui.result.OperationResult;
import lib.support.ui.util.ToastUtils;

import java.util.List;
import java.util.Locale;
import java.util.Random;

public class TranslateFragment extends BaseFragment {

    // 1: editing the input, 2: showing the translation
    public int mode;

    public EditText inputText;
    public TextView resultText;
    public ImageView clearButton;
    public ImageView copyButton;
    public ImageView translateButton;
    public TextView sourceLabel;
    public TextView targetLabel;

    public ProgressController progress;

    public Translator translator;

    public Language sourceLang;
    public Language targetLang;

    /**
     * Last successful translation, or null when there is none; setMode, the focus listener and the
     * swap button all use it as the "a result is showing" flag.
     */
    public TranslationResult detectedLang = null;

    /**
     * Used only to pick the starting value of the progress bar in translate.
     */
    public final Random random = new Random();

    /**
     * Subscription of the in-flight translation; translate and onDestroyView dispose it so that
     * only the latest request can update the views.
     */
    public Disposable pendingTranslation;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container,
                      Bundle args) {
        return inflater.inflate(R.layout.v, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle args) {
        super.onViewCreated(view, args);

        Locale locale = TimestampUtils.getLocale(requireContext());

        translator = new Translator(new LanguageNames(locale));
        // Source defaults to automatic detection, and its display name is replaced by a local
        // string instead of the Translator's name.
        sourceLang = translator.findSource("auto");
        sourceLang.setName(getString(R.string.f0));

        String code = TimestampUtils.normalizeLanguage(TimestampUtils.languageOf(locale));
        // Taiwan uses Traditional Chinese
        if ("zh".equals(code) && locale.getCountry().equals("TW")) {
            code = "zh_HANT";
        }
        // Target follows the device language, so a device set to German starts with German as the
        // target.
        targetLang = translator.findTarget(code);

        timber.log.Timber.d("source: %s, target: %s", sourceLang, targetLang);

        inputText = view.findViewById(R.id.aw);
        resultText = view.findViewById(R.id.f4);

        clearButton = view.findViewById(R.id.c5);
        copyButton = view.findViewById(R.id.ca);
        translateButton = view.findViewById(R.id.c_);
        Drawable translateIcon = DrawableUtils.loadIcon(requireContext(), R.drawable.dm,
                R.string.s0);
        if (translateIcon != null) {
            // Mutated before tinting so the white filter does not spread to other users of the
            // same drawable.
            translateIcon = translateIcon.mutate();
            translateIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            translateButton.setImageDrawable(translateIcon);
        }

        sourceLabel = view.findViewById(R.id.ev);
        targetLabel = view.findViewById(R.id.f0);

        progress = new ProgressController(view.findViewById(R.id.cn));

        // The clear button doubles as a close button: its icon and description switch with whether
        // the field holds any text, and since restoreFromCache and the "text" argument set text
        // later, the icon already matches when the sheet appears.
        inputText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int i, int i1,
                                          int i2) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i1,
                                      int i2) {
            }

            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    clearButton.setImageDrawable(DrawableUtils.loadIcon(requireContext(),
                            R.drawable.bb, R.string.qd));
                    clearButton.setContentDescription(getString(R.string.ep));
                } else {
                    clearButton.setImageDrawable(DrawableUtils.loadIcon(requireContext(),
                            R.drawable.bn, R.string.qg));
                    clearButton.setContentDescription(getString(R.string.gm));
                }
            }
        });
        inputText.setOnFocusChangeListener(
                (v, hasFocus) -> onInputFocusChanged(v, hasFocus));
        clearButton.setOnClickListener(new ActionBarClickListener() {
            @Override
            public void onClicked(View view) {
                // With text present the field is cleared and the editing layout kept; with an
                // empty field the press closes the sheet through the activity's back handling.
                if (inputText.length() > 0) {
                    inputText.setText("");
                    setMode(1);
                } else {
                    requireActivity().onBackPressed();
                }
            }
        });
        view.findViewById(R.id.c8)
                .setOnClickListener(v -> onSwapClick(v));
        resultText.setOnClickListener(v -> onResultClick(v));
        copyButton.setOnClickListener(v -> onCopyClick(v));
        sourceLabel.setText(sourceLang.getName());
        sourceLabel.setOnClickListener(v -> onSourceClick(v));
        targetLabel.setText(targetLang.getName());
        targetLabel.setOnClickListener(v -> onTargetClick(v));
        translateButton.setOnClickListener(v -> onTranslateClick(v));

        // Runs after every view and label is set up, so cached languages and query override the
        // locale defaults; setMode(1) must follow because mode starts at 0 and the guard in
        // setMode would otherwise skip the first layout pass.
        restoreFromCache();
        setMode(1);

        // A non-empty "text" argument replaces any cached query and is translated immediately.
        String text =
                getArguments() == null ? null : getArguments().getString("text", null);
        if (text != null && !text.isEmpty()) {
            inputText.setText(text);
            translate();
        }
    }

    private void onInputFocusChanged(View v, boolean hasFocus) {
        // Focusing the input always returns to editing; losing focus shows the result layout only
        // when a translation exists.
        if (hasFocus) {
            setMode(1);
        } else if (detectedLang != null) {
            setMode(2);
        }
    }

    private void onSwapClick(View v) {
        // An "auto" source is swapped as the detected language: with source auto, detected "fr"
        // and target "en", the result is source "en" and target "fr".
        Language src = sourceLang;
        if ("auto".equals(src.getCode())) {
            if (detectedLang != null) {
                src = translator.findSource(detectedLang.getDetectedLanguage());
            }
        }
        // Nothing is swapped while the source is still undetermined or already equals the target.
        if ("auto".equals(src.getCode())) {
            return;
        }
        if (src.getCode().equals(targetLang.getCode())) {
            return;
        }
        sourceLang = targetLang;
        targetLang = src;
        sourceLabel.setText(sourceLang.getName());
        targetLabel.setText(targetLang.getName());

        // The texts trade places together with the languages, so the old translation becomes the
        // new input; detectedLang is left as it was.
        String inputMT = inputText.getText().toString();
        inputText.setText(resultText.getText().toString());
        resultText.setText(inputMT);
    }

    private void onResultClick(View v) {
        setMode(2);
    }

    private void onCopyClick(View v) {
        if (resultText.length() > 0) {
            ToastUtils.copyText(requireContext(), resultText.getText().toString(), R.string.t4);
        }
    }

    private void onSourceClick(View v) {
        showSourcePicker();
    }

    private void onTargetClick(View v) {
        showTargetPicker();
    }

    private void onTranslateClick(View v) {
        translate();
    }

    @Override
    public void onDestroyView() {
        // The cache is written before the subscription is disposed, while the views still hold the
        // current text and languages.
        saveToCache();
        if (pendingTranslation != null) {
            pendingTranslation.dispose();
        }
        super.onDestroyView();
    }

    public final void setMode(int type) {
        // Repeated calls with the current mode do nothing, so the layout is only rebuilt on a real
        // change.
        if (mode == type) {
            return;
        }
        timber.log.Timber.d("enter mode: %d", type);
        mode = type;

        // In editing mode the input grows to seven lines when there is no result, or five lines
        // above a one-line result preview and the copy button when there is one.
        if (type == 1) {
            if (detectedLang == null) {
                inputText.setLines(7);
                resultText.setVisibility(View.GONE);
                copyButton.setVisibility(View.GONE);
            } else {
                inputText.setLines(5);

                resultText.setScrollX(0);
                resultText.setLines(1);
                resultText.setVisibility(View.VISIBLE);
                copyButton.setVisibility(View.VISIBLE);
            }
        } else if (type == 2) {
            // Result mode collapses the input to one line, gives the result five lines, moves
            // focus there and hides the keyboard.
            inputText.setLines(1);
            inputText.setScrollX(0);

            resultText.setLines(5);
            resultText.setScrollX(0);
            resultText.setVisibility(View.VISIBLE);
            copyButton.setVisibility(View.VISIBLE);

            resultText.requestFocus();
            KeyboardUtils.hideKeyboard(inputText);
        }
    }

    public final void saveToCache() {
        // Query and both language codes are stored together under one key with an expiry of 3 *
        // 60.
        CacheStore.edit().key("TRANSLATE_CACHE")
                .expireAfter(3 * 60)
                .put("QUERY", inputText.getText().toString())
                .put("SOURCE", sourceLang.getCode())
                .put("TARGET", targetLang.getCode())
                .commit();
    }

    public final void restoreFromCache() {
        Bundle state = CacheStore.getInstance().getBundle("TRANSLATE_CACHE");
        if (state == null) {
            return;
        }
        // An entry with either language code empty is ignored completely, query included, so the
        // locale defaults stay in place.
        String source = state.getString("SOURCE", "");
        if (source.isEmpty()) {
            return;
        }
        String target = state.getString("TARGET", "");
        if (target.isEmpty()) {
            return;
        }
        // Codes are looked up again through the Translator, which also supplies the names shown on
        // the labels.
        sourceLang = translator.findSource(source);
        sourceLabel.setText(sourceLang.getName());

        targetLang = translator.findTarget(target);
        targetLabel.setText(targetLang.getName());

        String query = state.getString("QUERY", "");
        inputText.setText(query);
    }

    public final void showSourcePicker() {
        List<Language> languages = translator.getSources();
        showLanguagePicker(
                getString(R.string.sy),
                languages, sourceLang.getCode(),
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // The position indexes the same list handed to showLanguagePicker, whose
                        // item array keeps that order; picking the current code changes nothing,
                        // and a new choice only updates the label without translating again.
                        Language selected = languages.get(position);
                        if (selected.getCode().equals(sourceLang.getCode())) {
                            return;
                        }
                        sourceLang = selected;
                        sourceLabel.setText(sourceLang.getName());
                    }
                });
    }

    public final void showTargetPicker() {
        List<Language> languages = translator.getTargets();
        showLanguagePicker(
                getString(R.string.sz),
                languages, targetLang.getCode(),
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        Language selected = languages.get(position);
                        if (selected.getCode().equals(targetLang.getCode())) {
                            return;
                        }
                        targetLang = selected;
                        targetLabel.setText(targetLang.getName());
                    }
                });
    }

    public final void showLanguagePicker(String title,
                                    List<Language> languages, String value,
                                    AdapterView.OnItemClickListener listener) {
        // items is filled in list order so a dialog position maps straight back to
        // languages.get(position).
        String[] items = new String[languages.size()];
        int index = 0;
        // Stays 0 when no code matches value, so the first entry is preselected; if several codes
        // match, the last one wins.
        int checkedItem = 0;
        for (Language language : languages) {
            if (value.equals(language.getCode())) {
                checkedItem = index;
            }
            items[index++] = language.getName();
        }
        AlertDialogBuilder.create(requireContext())
                .setTitle(title)
                .setSingleChoiceItems(items, checkedItem, listener)
                .show();
    }

    /**
     * Runs on the IO scheduler, wrapping whatever the Translator returns so the main thread can
     * test it with isPresent.
     */
    private OperationResult fetchTranslation(String text) {
        return OperationResult.of(
                translator.translate(text, sourceLang.getCode(), targetLang.getCode()));
    }

    private void onTranslationResult(OperationResult result) {
        // The progress bar is finished on success and on failure alike.
        progress.finish(100);

        if (result.isPresent()) {
            detectedLang = (TranslationResult) result.get();
            resultText.setText(detectedLang.getText());

            KeyboardUtils.hideKeyboard(inputText);

            setMode(2);
        } else {
            // A missing result clears detectedLang, so the next editing layout hides the result
            // row.
            detectedLang = null;

            setMode(1);
        }
    }

    @SuppressLint("AutoDispose")
    public final void translate() {
        // Any earlier request is cancelled first, so a slow earlier reply cannot overwrite the
        // result of a later one.
        if (pendingTranslation != null) {
            pendingTranslation.dispose();
        }
        String text = inputText.getText().toString().trim();
        // Blank input, spaces only included, skips the network and resets to the editing layout
        // with no result.
        if (text.isEmpty()) {
            progress.finish(100);

            detectedLang = null;
            setMode(1);
            return;
        }

        // The starting value ranges from 10 to 44 inclusive, since nextInt(35) yields 0 to 34.
        progress.start(10 + random.nextInt(35), true);

        // Translate off the main thread and deliver the result back on it
        pendingTranslation = Single
                .fromCallable(() -> fetchTranslation(text))
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> { onTranslationResult(result); }, error -> { timber.log.Timber.e(error); onTranslationResult(OperationResult.of(null)); });
    }
}
