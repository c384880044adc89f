/*
 * A full-screen, multi-line text editor that takes a title, initial text and hint through its
 * arguments and returns the trimmed text to the parent fragment manager. buildArguments writes the
 * bundle, and onViewCreated reads it back into the action bar and the EditText. The submit action
 * publishes the result under a fixed request key and then pops the back stack. The keyboard is
 * hidden whenever the fragment pauses.
 */
package app.settings;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.tuyafeng.support.widget.TYFActionBar;

import browser.centent.com.R;

import lib.common.ui.builder.ViewBuilder;
import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.ThemeColors;

import app.ui.fragment.ActionBarFragment;
import app.script.rules.ActionBarUtils;
import app.script.rules.KeyboardUtils;
import app.browser.ui.util.TextSizeUtils;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class TextEditFragment extends ActionBarFragment {

    public EditText inputField;
    public TYFActionBar actionBar;

    public static Bundle buildArguments(String title, String text, String hint) {
        Bundle args = new Bundle();
        // Null or empty values are left out, so the reader gets null for them; the keys must match
        // those read in onViewCreated.
        if (title != null && !title.isEmpty()) {
            args.putString("title", title);
        }
        if (text != null && !text.isEmpty()) {
            args.putString("text", text);
        }
        if (hint != null && !hint.isEmpty()) {
            args.putString("placeholder", hint);
        }
        return args;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            String title = args.getString("title");
            // Replaces the default title set in onActionBarCreated, and sets null when no title
            // was passed. This relies on actionBar already being stored.
            actionBar.setTitle(title);

            String text = args.getString("text");
            String hint = args.getString("placeholder");
            inputField.setText(text);
            inputField.setHint(hint);
        }
    }

    @Override
    public void onPause() {
        // inputField is null if the content view was never created.
        if (inputField != null) {
            KeyboardUtils.hideKeyboard(inputField);
        }
        super.onPause();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        final Context context = requireContext();

        final EditText editor = new ViewBuilder<>(new EditText(context), new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            .backgroundColor(0)
            .padding(ActionBarIcons.dpToPx(context, 16f))
            .paddingHorizontal(ActionBarIcons.dpToPx(context, 16f))
            .apply(v -> {
                // The autofill flag is only available from API 26, so it is set only there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                }
                v.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                v.setTextColor(ThemeColors.resolveColor(context, R.attr.a7));
                v.setHintTextColor(ThemeColors.resolveColor(context, R.attr.a8));
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.getTextSize(context));
                // Text starts at the top instead of being centred vertically when the editor is
                // stretched to fill the screen.
                v.setGravity(Gravity.TOP);
            })
            .build();
        this.inputField = editor;

        // fillViewport makes the editor fill the screen even when it holds little text.
        final ScrollView root = new ViewBuilder<>(new ScrollView(context), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            .apply((v) -> v.setFillViewport(true))
            .build();
        root.addView(editor);

        return root;
    }

    @Override
    public void onActionBarCreated(TYFActionBar actionBar) {
        super.onActionBarCreated(actionBar);

        ActionBarUtils.setTitleText(actionBar, getString(R.string.tt));
        final TYFActionBar.ActionItem action = new TYFActionBar.ActionItem(1, 1, null, getString(R.string.ai));
        actionBar.addAction(action, this::onSubmitClicked);

        // Stored so onViewCreated can replace the title with the one from the arguments.
        this.actionBar = actionBar;
    }

    private void onSubmitClicked(View view) {
        submitText();
    }

    public final void submitText() {
        // The result is trimmed, so leading and trailing whitespace and blank lines are dropped;
        // an empty editor returns an empty string, not null.
        String content = inputField.getText().toString().trim();

        Bundle args = new Bundle();
        args.putString("text", content);
        // A listener must be registered for this request key on the parent fragment manager to
        // receive the text, which is stored under the same text key used by the arguments.
        getParentFragmentManager()
            .setFragmentResult("edit_text_result", args);
        getParentFragmentManager().popBackStack();
    }
}
