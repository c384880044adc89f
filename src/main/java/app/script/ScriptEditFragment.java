/*
 * Edits a user script in a monospace EditText inside a scroll view, with a thin progress bar drawn
 * over its top. An id argument above 0 loads that script from the repository on an IO thread and
 * fills the editor on the main thread. Any other id prefills the editor with a metadata header
 * template. Saving parses the text into a request, updates or inserts it on an IO thread, posts
 * the resulting id to the parent fragment manager and goes back. The help and save actions are
 * added to the action bar in onActionBarCreated.
 */
package app.script;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tuyafeng.support.widget.TYFActionBar;

import lib.common.model.text.Crypto;
import kit.data.script.ScriptRepository;
import kit.data.script.model.ScriptInfo;
import kit.data.script.model.ScriptRequest;
import lib.core.widget.click.ActionBarClickListener;
import lib.support.ui.common.BundleBuilder;
import lib.support.ui.dialog.AlertDialogBuilder;
import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.DimenUtils;
import lib.common.ui.util.ThemeUtils;
import lib.common.ui.builder.ViewBuilder;
import lib.shared.ui.widget.GestureLayout;
import lib.common.ui.progress.ProgressController;

import app.player.AppServices;
import app.script.rules.ActionBarUtils;
import app.script.rules.IntentUtils;
import app.script.rules.KeyboardUtils;
import app.script.rules.ViewUtils;
import app.ui.fragment.ActionBarFragment;
import app.ui.lifecycle.LifecycleBinder;
import app.browser.base.style.ViewDelay;
import app.browser.ui.util.TextSizeUtils;
import browser.centent.com.R;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * 用户脚本编辑器
 *
 * <p>
 * 允许用户对现有js脚本编辑，或者新建js脚本
 * </p>
 */
public class ScriptEditFragment extends ActionBarFragment {

    // 带有清单的js脚本内容
    public EditText editText;
    /**
     * Null until the end of onActionBarCreated, which assigns it.
     */
    public TYFActionBar actionBar;
    /**
     * Wraps the horizontal bar built in createContentView. loadScript moves it to 30 and
     * restoreEditor to 100.
     */
    public ProgressController progressController;
    /**
     * Looked up in onViewCreated. setEditMode switches its gesture handling off while editing.
     */
    public GestureLayout gestureView;

    // 如果是编辑现有脚本，则为该脚本数据库ID
    public int scriptId = -1;
    /**
     * Every find, read, update and insert made by this screen goes through this repository.
     */
    public ScriptRepository scriptRepository;

    /**
     * The save action's listener calls this static entry, which only delegates to saveScript on
     * the given fragment.
     */
    public static void runSave(final ScriptEditFragment that) {
        that.saveScript();
    }

    /**
     * 仅提供用于编辑的脚本内容id
     *
     * @param id 数据库中的脚本主键id
     * @return 可用于传递的参数
     */
    public static Bundle createArgsWithId(int id) {
        // onViewCreated reads "id" with -1 as the default and treats only values above 0 as a
        // stored script. An id of 0 or below therefore opens the new-script path.
        Bundle args = new Bundle();
        args.putInt("id", id);
        return args;
    }

    /**
     * 仅提供用于新建的脚本安装链接
     *
     * @param url 安装脚本的链接
     * @return 可用于传递的参数
     */
    public static Bundle createArgsWithUrl(String url) {
        // Read in onViewCreated only when no positive id is present. The string then replaces the
        // @match pattern of the default template.
        Bundle args = new Bundle();
        args.putString("url", url);
        return args;
    }

    private String getScriptCode() {
        // Called on the IO scheduler from loadScript, and the returned text goes to
        // loadScriptText.
        return scriptRepository.getCode(scriptId);
    }

    private void loadScriptText(String code) {
        // The completion callback reaches the editor only through this weak reference and does
        // nothing if the reference has been cleared.
        final Reference<TextView> editorRef = new WeakReference<>(editText);
        // The callback given here is what undoes the dimming and disabling that loadScript
        // applied.
        ViewDelay.setText(editText, code, () -> restoreEditor(editorRef));
    }

    private void restoreEditor(final Reference<TextView> editorRef) {
        final TextView editor = editorRef.get();
        if (editor == null) {
            return;
        }
        // Reverses the loading state that loadScript set: the bar goes to 100, the editor to full
        // opacity and input is enabled again.
        progressController.setProgress(100);
        editor.setAlpha(1.0f);
        editor.setEnabled(true);
    }

    /**
     * 脚本清单无法解析时，在内容开头插入默认清单模板
     *
     * @param view   视图
     * @param dialog 弹窗
     */
    private void insertTemplate(View view, AlertDialogBuilder.Dialog dialog) {
        // Runs as the positive button of the parse-failure dialog. Inserting at offset 0 keeps the
        // user's text and puts the default header in front of it. Nothing is saved here, so the
        // user must tap save again.
        editText.getText().replace(0, 0,
                "// ==UserScript==\n"
                        + "// @name New Userscript\n"
                        + "// @namespace https://userscript.example/\n"
                        + "// @version  0.1\n"
                        + "// @description  try to take over the world!\n"
                        + "// @author   You\n"
                        + "// @run-at   document-start\n"
                        + "// @match https://*/*\n"
                        + "// @grant none\n"
                        + "// ==/UserScript==\n"
                        + "\n"
        );
    }

    /**
     * Returns the saved id, with 0 meaning failure. An update that returns false leaves 0, and an
     * insert's result is returned unchanged. For example, editing script 7 with a successful
     * update yields 7, which onSaved then posts back.
     */
    private Integer doSave(ScriptInfo old, ScriptRequest request) {
        int scriptId = 0;
        // 新建或者旧文件有新文件替换
        if (old != null) {
            // The update carries over the old script's state instead of the state the freshly
            // parsed request holds.
            request.setState(old.getState());
            if (scriptRepository.update(old.getId(), request)) {
                // 修改成功
                scriptId = old.getId();
            }
        } else {
            scriptId = scriptRepository.insert(request);
        }
        return scriptId;
    }

    private void onSaved(Integer savedScriptId) {
        // A zero id from doSave stops here, so the editor stays open with the user's text and no
        // result is posted.
        if (savedScriptId == 0) {
            // 保存失败！
            return;
        }
        // For a new script the field held -1 and now holds the inserted id.
        this.scriptId = savedScriptId;
        Bundle result = BundleBuilder.create().putInt("id", this.scriptId).build();
        // 将保存结果回传
        getParentFragmentManager().setFragmentResult("script_result_v2", result);
        // Leaves the editor through the activity's back handling, but only after the result has
        // been posted.
        requireActivity().onBackPressed();
    }

    private void styleEditor(EditText editor) {
        // No-suggestions keeps the keyboard from autocorrecting code, and multi-line allows
        // newlines.
        editor.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        );
        editor.setTextColor(ThemeUtils.resolveColor(requireContext(), R.attr.a7));
        editor.setHintTextColor(ThemeUtils.resolveColor(requireContext(), R.attr.a8));
        editor.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.getEditorTextSize(requireContext()));
        // Top gravity keeps short scripts at the top of a full-height editor, and the monospace
        // face keeps indentation aligned.
        editor.setGravity(Gravity.TOP);
        editor.setTypeface(Typeface.MONOSPACE);
        editor.setHint(getString(R.string.nm));
    }

    private void styleProgress(ProgressBar bar) {
        // The bar is determinate on 0 to 100 and starts at 1, so a sliver shows before loading
        // moves it to 30.
        bar.setIndeterminate(false);
        bar.setProgressDrawable(
                DimenUtils.getDrawable(requireContext(), R.drawable.at)
        );
        bar.setMax(100);
        bar.setProgress(1);
    }

    @Override
    public void onPause() {
        if (editText != null) {
            // The keyboard is hidden while editText is still attached, before the superclass
            // handles onPause.
            KeyboardUtils.hideKeyboard(editText);
        }
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must come before setEditMode, which dereferences gestureView.
        gestureView = view.findViewById(ActionBarIcons.gestureLayoutId);
        // Edit mode is on from the start, so gestures are off and the editor is focusable.
        setEditMode(true);
        // Missing arguments and a missing key both give -1.
        scriptId = getArguments() == null ? -1 : getArguments().getInt("id", -1);
        // This branch sets the title and starts an asynchronous load, which relies on actionBar
        // and progressController already being set.
        if (scriptId > 0) {
            actionBar.setTitle(getString(R.string.x));
            loadScript();
        } else {
            actionBar.setTitle(getString(R.string.b1));
            String url = getArguments() == null ? null : getArguments().getString("url");
            if (!Crypto.hasText(url)) {
                // 如果没有附带url，那么使用通用性将@match指令设计为全路由匹配
                editText.setText("// ==UserScript==\n"
                        + "// @name New Userscript\n"
                        + "// @namespace https://userscript.example/\n"
                        + "// @version  0.1\n"
                        + "// @description  try to take over the world!\n"
                        + "// @author   You\n"
                        + "// @run-at   document-start\n"
                        + "// @match https://*/*\n"
                        + "// @grant none\n"
                        + "// ==/UserScript==\n"
                        + "\n"
                        + "(function() {\n"
                        + "'use strict';\n"
                        + "\n"
                        + "// Your code here...\n"
                        + "})();");
            } else {
                // Every occurrence of the catch-all pattern is replaced by the url text as given.
                // In this template that pattern appears only on the @match line.
                editText.setText(("// ==UserScript==\n"
                        + "// @name New Userscript\n"
                        + "// @namespace https://userscript.example/\n"
                        + "// @version  0.1\n"
                        + "// @description  try to take over the world!\n"
                        + "// @author   You\n"
                        + "// @run-at   document-start\n"
                        + "// @match https://*/*\n"
                        + "// @grant none\n"
                        + "// ==/UserScript==\n"
                        + "\n"
                        + "(function() {\n"
                        + "'use strict';\n"
                        + "\n"
                        + "// Your code here...\n"
                        + "})();").replace("https://*/*", url)
                );
            }
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        // The root frame stacks the scroll view and the progress bar. The bar is added last, so it
        // is drawn over the editor's top edge.
        FrameLayout content = new ViewBuilder<>(new FrameLayout(requireContext()),
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
        ).build();

        ScrollView scrollView = new ViewBuilder<>(new ScrollView(requireContext()),
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
        ).apply(view -> {
            // Fill viewport stretches the wrap-content editor to at least the visible height.
            view.setFillViewport(true);
            ViewUtils.setupScrollView(view);
        }).build();

        // Assigned here so that onViewCreated and the load and save paths can use the editor.
        editText = new ViewBuilder<>(new EditText(requireContext()),
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                )
        )
                .textSize(1, 16)
                .padding(1, 12)
                .gravity(0)
                .apply(this::styleEditor).build();

        ProgressBar bar = new ViewBuilder<>(
                new ProgressBar(requireContext(), null, android.R.attr.progressBarStyleHorizontal),
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        ActionBarIcons.dpToPx(requireContext(), 3.0F)
                )
        ).apply(this::styleProgress).build();
        // loadScript and restoreEditor use this controller, so it must exist before onViewCreated runs.
        progressController = new ProgressController(bar);

        scrollView.addView(editText);
        content.addView(scrollView);
        content.addView(bar);
        return content;
    }

    @Override
    public void onActionBarCreated(TYFActionBar actionBar) {
        super.onActionBarCreated(actionBar);
        ActionBarUtils.setupTitle(actionBar, R.string.x);
        // First action is help: a dialog whose neutral button opens the userscript API reference
        // through IntentUtils.
        actionBar.addAction(
                new TYFActionBar.ActionItem(1, 0,
                        null, getString(R.string.hz)),
                new ActionBarClickListener() {
                    private void openApiDocs(View v) {
                        IntentUtils.openUrl(
                                requireContext(),
                                "https://violentmonkey.github.io/api/gm/"
                        );
                    }

                    @Override
                    public void onClick(View v) {
                        AlertDialogBuilder
                                .with(requireContext())
                                .title(R.string.hz)
                                .message(Html.fromHtml(getString(R.string.oq)))
                                .positiveButton(android.R.string.ok, null)
                                .neutralButton(R.string.ji, this::openApiDocs)
                                .show();
                    }
                }
        );
        // Second action saves, routing the click through runSave.
        actionBar.addAction(
                new TYFActionBar.ActionItem(0, 0,
                        null, getString(R.string.ai)),
                new ActionBarClickListener() {
                    @Override
                    public void onClick(View view) {
                        runSave(ScriptEditFragment.this);
                    }
                }
        );
        // Stored only after both actions are added. onViewCreated reads this field when it sets the title.
        this.actionBar = actionBar;
    }

    public final void loadScript() {
        timber.log.Timber.d("load script code for %d", scriptId);
        // The editor is dimmed and locked during the read so typing cannot be overwritten by the
        // loaded text.
        editText.setEnabled(false);
        editText.setAlpha(0.25f);
        // Only loadScriptText leads to restoreEditor. If the callable returns null, the Maybe
        // completes empty, and an error is only logged. In both cases the editor stays dimmed and
        // disabled.
        progressController.setProgress(30);
        // 异步读取脚本内容，完成后填入编辑器
        io.reactivex.rxjava3.core.Maybe.fromCallable(() -> getScriptCode())
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .to(LifecycleBinder.bind(getViewLifecycleOwner()))
                .subscribe(this::loadScriptText, timber.log.Timber::d);
    }

    public final void saveScript() {
        String code = editText.getText().toString();
        // Empty text is ignored without feedback, so nothing is parsed or saved.
        if (code.isEmpty()) {
            return;
        }

        // The lookup runs on the calling thread with the current id, which is -1 for a new script.
        // A null result makes doSave insert rather than update.
        final ScriptInfo info = scriptRepository.find(scriptId);
        // The parser receives the stored script's source, or null when there is no stored script.
        final ScriptRequest request = ScriptRequest.parse(code, info == null ? null : info.getSource());
        // A null request means the text could not be turned into a request. The dialog offers to
        // prepend the template, and this save is abandoned.
        if (request == null) {
            AlertDialogBuilder
                    .with(requireContext())
                    .title(R.string.s9)
                    .messageRes(R.string.jy)
                    .positiveButton(android.R.string.ok, this::insertTemplate)
                    .negativeButton(android.R.string.cancel, null)
                    .show();
            return;
        }
        // 异步保存脚本，完成后回调onSaved
        io.reactivex.rxjava3.core.Single.fromCallable(() -> doSave(info, request))
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .to(LifecycleBinder.bind(getViewLifecycleOwner()))
                .subscribe(this::onSaved, timber.log.Timber::d);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here, before onViewCreated, because loading and saving both depend on the repository.
        scriptRepository = AppServices.getPreferences().getScriptRepository();
    }

    public final void setEditMode(boolean edit) {
        // Gesture handling is always the opposite of edit mode.
        gestureView.setEnableGesture(!edit);
        editText.setFocusable(edit);
        if (!edit) {
            // Leaving edit mode also hides the keyboard.
            KeyboardUtils.hideKeyboard(editText);
        }
    }

}
