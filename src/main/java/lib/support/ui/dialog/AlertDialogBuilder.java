/*
 * Collects dialog settings in fields and turns them into an AlertDialog in show, or into a
 * ListPopupWindow in showAsPopup. Each show builds a fresh content view from the stored inputs,
 * check box, list and custom view. It shows the dialog, and only then replaces each button's click
 * handler, so that a click gathers a Result, closes the dialog and calls the listener. The dialog
 * or popup shown last is kept, so dismiss and isShowing act on it, and a new show closes it first.
 * The many setters with the same effect all lead into a few core ones.
 */
package lib.support.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A small wrapper around {@link android.app.AlertDialog.Builder}: title, message, text inputs, a check box, list
 * items (plain, single choice or multiple choice), a custom view, a loading line and three buttons. The positive and
 * negative buttons report the dialog's content to an {@link OnButtonClickListener} as a {@link Result}.
 * Every setter returns the builder; {@link #show()} may be called again on the same builder.
 */
public class AlertDialogBuilder {
    /**
     * List kinds stored in listMode; they choose the row layout, the choice mode and whether a
     * click closes the dialog.
     */
    private static final int LIST_PLAIN = 0;
    private static final int LIST_SINGLE = 1;
    private static final int LIST_MULTI = 2;

    private final Context context;
    private CharSequence title;
    private CharSequence message;
    private View customView;
    private CharSequence loadingMessage;
    private boolean cancelable = true;
    private boolean canceledOnTouchOutside = true;

    private final List<EditText> inputs = new ArrayList<>();
    private final List<Integer> inputIds = new ArrayList<>();
    private String checkBoxLabel;
    private boolean checkBoxChecked;
    /**
     * The check box from the last content build; it carries its state into the next build and into
     * collectResult.
     */
    private CheckBox checkBox;

    private String[] listLabels;
    private long[] listIds;
    /**
     * -1 until a list setter runs; while listLabels is null no list is built, whatever this holds.
     */
    private int listMode = -1;
    /**
     * Used only by single-choice lists; a value outside the labels' range checks nothing in the
     * dialog.
     */
    private int checkedItem = -1;
    private int[] checkedItems;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * The list from the last content build, which collectResult reads.
     */
    private ListView listView;

    /**
     * String resource ids of the button labels; 0 means that button is not added, and a non-zero
     * positiveText also keeps single-choice lists open on click.
     */
    private int positiveText;
    private OnButtonClickListener positiveListener;
    private int negativeText;
    private OnButtonClickListener negativeListener;
    private int neutralText;
    private OnButtonClickListener neutralListener;

    /**
     * The dialog or popup most recently shown; both stay referenced after they close.
     */
    private AlertDialog dialog;
    private ListPopupWindow popup;

    public AlertDialogBuilder(Context context) {
        this.context = context;
    }

    public static AlertDialogBuilder create(Context context) {
        return new AlertDialogBuilder(context);
    }

    public static AlertDialogBuilder with(Context context) {
        return new AlertDialogBuilder(context);
    }

    public static AlertDialogBuilder from(Context context) {
        return new AlertDialogBuilder(context);
    }

    public Context getContext() {
        return context;
    }

    // ---- title and message ----

    public AlertDialogBuilder setTitle(int resId) {
        title = context.getString(resId);
        return this;
    }

    public AlertDialogBuilder setTitle(CharSequence text) {
        title = text;
        return this;
    }

    public AlertDialogBuilder setTitleRes(int resId) {
        return setTitle(resId);
    }

    public AlertDialogBuilder setTitleText(CharSequence text) {
        return setTitle(text);
    }

    public AlertDialogBuilder title(CharSequence text) {
        return setTitle(text);
    }

    public AlertDialogBuilder titleRes(int resId) {
        return setTitle(resId);
    }

    public AlertDialogBuilder title(int resId) {
        return setTitle(resId);
    }

    public AlertDialogBuilder messageRes(int resId) {
        return setMessage(resId);
    }

    public AlertDialogBuilder neutralButton(int textRes, ViewClickListener l) {
        return setNeutralButton(textRes, l);
    }

    public AlertDialogBuilder setMessage(int resId) {
        message = context.getString(resId);
        return this;
    }

    public AlertDialogBuilder setMessage(CharSequence text) {
        message = text;
        return this;
    }

    public AlertDialogBuilder setMessageRes(int resId) {
        return setMessage(resId);
    }

    public AlertDialogBuilder setMessageText(CharSequence text) {
        return setMessage(text);
    }

    public AlertDialogBuilder message(CharSequence text) {
        return setMessage(text);
    }

    public AlertDialogBuilder setDescription(int resId) {
        return setMessage(resId);
    }

    // ---- content ----

    public AlertDialogBuilder setView(View view) {
        customView = view;
        return this;
    }

    /** Shows a spinner with this text instead of the other content. */
    public AlertDialogBuilder setLoadingMessage(int resId) {
        loadingMessage = context.getString(resId);
        return this;
    }

    public AlertDialogBuilder setProgressMessage(int resId) {
        return setLoadingMessage(resId);
    }

    public AlertDialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public AlertDialogBuilder setCanceledOnTouchOutside(boolean cancel) {
        this.canceledOnTouchOutside = cancel;
        return this;
    }

    /** Adds a text field; its text is reported in {@link DialogResult#values} in the order added. */
    public AlertDialogBuilder addInputField(int id, String text, String hint, int inputType) {
        EditText edit = new EditText(context);
        edit.setText(text);
        edit.setHint(hint);
        // The text and number input classes, and any value above 0xF such as TYPE_CLASS_TEXT |
        // TYPE_TEXT_VARIATION_PASSWORD (0x81), are used as given.
        if (inputType == InputType.TYPE_CLASS_TEXT || inputType == InputType.TYPE_CLASS_NUMBER
                || inputType > 0xF) {
            edit.setInputType(inputType);
        } else {
            // Small numbers other than the input classes give the number of text lines.
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            // For example, 4 gives a multi-line field of at most 4 lines, and 0 gives one line
            // through Math.max.
            edit.setMaxLines(Math.max(1, inputType));
        }
        if (text != null) {
            // Puts the caret after the given text.
            edit.setSelection(text.length());
        }
        inputs.add(edit);
        // inputIds runs parallel to inputs, so index i of either belongs to the same field.
        inputIds.add(id);
        return this;
    }

    public AlertDialogBuilder addInputField(int id, String text, int hintRes, int inputType) {
        return addInputField(id, text, hintRes == 0 ? null : context.getString(hintRes), inputType);
    }

    public AlertDialogBuilder addEditField(int id, String text, String hint, int inputType) {
        return addInputField(id, text, hint, inputType);
    }

    public AlertDialogBuilder addInput(String text, String hint, int inputType) {
        // The id is the field's current index: the first field added gets 0 and the next gets 1,
        // unless earlier fields were added with other ids.
        return addInputField(inputs.size(), text, hint, inputType);
    }

    public AlertDialogBuilder addInput(String text, int hintRes, int inputType) {
        return addInputField(inputs.size(), text, hintRes, inputType);
    }

    public AlertDialogBuilder setInput(String text, String hint, int inputType) {
        return addInput(text, hint, inputType);
    }

    public AlertDialogBuilder setInput(int id, String text, String hint, int inputType) {
        return addInputField(id, text, hint, inputType);
    }

    public AlertDialogBuilder setInput(int id, String text, int hintRes, int inputType) {
        return addInputField(id, text, hintRes, inputType);
    }

    /** A number field; the last argument is accepted for the callers' sake and not used. */
    public AlertDialogBuilder setNumberInput(int value, int hintRes, int unused) {
        return addInputField(inputs.size(), String.valueOf(value), hintRes, InputType.TYPE_CLASS_NUMBER);
    }

    /** Runs the configurer on the field added with this id. */
    public AlertDialogBuilder configureField(int id, Consumer<View> configurer) {
        // With duplicate ids only the first field added under that id is configured; an unknown id
        // does nothing.
        int index = inputIds.indexOf(id);
        if (index >= 0) {
            configurer.accept(inputs.get(index));
        }
        return this;
    }

    /** Adds a check box under the other content; a null label adds none. */
    public AlertDialogBuilder addCheckbox(String label, boolean checked) {
        // There is only one check box: a later call replaces its label and starting state.
        checkBoxLabel = label;
        checkBoxChecked = checked;
        return this;
    }

    public AlertDialogBuilder addCheckBox(int labelRes, boolean checked) {
        return addCheckbox(context.getString(labelRes), checked);
    }

    public AlertDialogBuilder setCheckBox(int labelRes, boolean checked) {
        return addCheckBox(labelRes, checked);
    }

    public AlertDialogBuilder setCheckbox(int labelRes, boolean checked) {
        return addCheckBox(labelRes, checked);
    }

    // ---- lists ----

    private AlertDialogBuilder list(String[] labels, long[] ids, int mode, AdapterView.OnItemClickListener l) {
        // Replaces any earlier list, along with its mode and listener; a null listIds makes the
        // reported id the position.
        listLabels = labels;
        listIds = ids;
        listMode = mode;
        itemClickListener = l;
        return this;
    }

    public AlertDialogBuilder setItems(String[] labels, AdapterView.OnItemClickListener l) {
        return list(labels, null, LIST_PLAIN, l);
    }

    /** Items whose clicks report the item id as the listener's id. */
    public AlertDialogBuilder setItems(List<? extends Item> items, AdapterView.OnItemClickListener l) {
        // Titles and ids are copied now, so later setTitle calls on the items do not reach the
        // dialog.
        String[] labels = new String[items.size()];
        long[] ids = new long[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = items.get(i).getTitle();
            ids[i] = items.get(i).getId();
        }
        return list(labels, ids, LIST_PLAIN, l);
    }

    public AlertDialogBuilder setListItems(List<? extends Item> items, AdapterView.OnItemClickListener l) {
        return setItems(items, l);
    }

    public AlertDialogBuilder items(List<? extends Item> items, AdapterView.OnItemClickListener l) {
        return setItems(items, l);
    }

    public AlertDialogBuilder items(String[] labels, AdapterView.OnItemClickListener l) {
        return setItems(labels, l);
    }

    public AlertDialogBuilder setSingleChoiceItems(String[] labels, int checked, AdapterView.OnItemClickListener l) {
        // Stored before list runs, so that createListView can mark this position.
        checkedItem = checked;
        return list(labels, null, LIST_SINGLE, l);
    }

    public AlertDialogBuilder setSingleChoiceItems(int arrayRes, int checked, AdapterView.OnItemClickListener l) {
        return setSingleChoiceItems(context.getResources().getStringArray(arrayRes), checked, l);
    }

    public AlertDialogBuilder setSingleChoice(String[] labels, int checked, AdapterView.OnItemClickListener l) {
        return setSingleChoiceItems(labels, checked, l);
    }

    public AlertDialogBuilder setSingleChoice(int arrayRes, int checked, AdapterView.OnItemClickListener l) {
        return setSingleChoiceItems(arrayRes, checked, l);
    }

    public AlertDialogBuilder setSingleChoiceRes(int arrayRes, int checked, AdapterView.OnItemClickListener l) {
        return setSingleChoiceItems(arrayRes, checked, l);
    }

    public AlertDialogBuilder setChoices(String[] labels, int checked, AdapterView.OnItemClickListener l) {
        return setSingleChoiceItems(labels, checked, l);
    }

    /** A multiple-choice list; the checked positions are reported in {@link Result#checked}. */
    public AlertDialogBuilder setMultiChoiceItems(String[] labels, int[] checked) {
        // Multiple-choice lists get no item click listener; their choices are read when a button
        // is pressed.
        checkedItems = checked;
        return list(labels, null, LIST_MULTI, null);
    }

    public AlertDialogBuilder setMultiChoiceItems(int arrayRes, int[] checked) {
        return setMultiChoiceItems(context.getResources().getStringArray(arrayRes), checked);
    }

    public AlertDialogBuilder setMultiChoiceLabels(String[] labels, int[] checked) {
        return setMultiChoiceItems(labels, checked);
    }

    public AlertDialogBuilder multiChoiceItems(String[] labels, int[] checked) {
        return setMultiChoiceItems(labels, checked);
    }

    // ---- buttons ----

    public AlertDialogBuilder setPositiveButton(int textRes, OnButtonClickListener l) {
        positiveText = textRes;
        positiveListener = l;
        return this;
    }

    public AlertDialogBuilder setNegativeButton(int textRes, OnButtonClickListener l) {
        negativeText = textRes;
        negativeListener = l;
        return this;
    }

    public AlertDialogBuilder setCancelButton(int textRes, OnButtonClickListener l) {
        return setNegativeButton(textRes, l);
    }

    public AlertDialogBuilder setPositiveButton(int textRes, ViewClickListener l) {
        // The cast makes Java pick the OnButtonClickListener overload; without it, the call would
        // resolve to this same method and recurse. A one-parameter lambda can only match
        // ViewClickListener, so it arrives here.
        return setPositiveButton(textRes, (OnButtonClickListener) l);
    }

    public AlertDialogBuilder setNegativeButton(int textRes, ViewClickListener l) {
        return setNegativeButton(textRes, (OnButtonClickListener) l);
    }

    public AlertDialogBuilder setNeutralButton(int textRes, OnButtonClickListener l) {
        neutralText = textRes;
        neutralListener = l;
        return this;
    }

    public AlertDialogBuilder setNeutralButton(int textRes, ViewClickListener l) {
        return setNeutralButton(textRes, (OnButtonClickListener) l);
    }

    public AlertDialogBuilder positiveButton(int textRes, OnButtonClickListener l) {
        return setPositiveButton(textRes, l);
    }

    public AlertDialogBuilder negativeButton(int textRes, OnButtonClickListener l) {
        return setNegativeButton(textRes, l);
    }

    // ---- showing ----

    private int dp(float value) {
        // Converts dp to whole pixels: dp(20) at a density of 1.5 is 30 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    private View buildContent() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        layout.setPadding(pad, dp(8), pad, 0);
        // A loading message replaces all other content: the inputs, check box, list and custom
        // view are not added.
        if (loadingMessage != null) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.addView(new ProgressBar(context));
            TextView text = new TextView(context);
            text.setText(loadingMessage);
            text.setPadding(pad, 0, 0, 0);
            row.addView(text);
            layout.addView(row);
            return layout;
        }
        for (EditText edit : inputs) {
            // The same EditText survives between shows, and a view that has a parent cannot be
            // added again, so it is detached from the previous dialog's layout first.
            if (edit.getParent() != null) {
                ((ViewGroup) edit.getParent()).removeView(edit);
            }
            layout.addView(edit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (checkBoxLabel != null) {
            // A check box from an earlier show passes its current state on, so showing the dialog
            // again keeps what the user ticked.
            boolean state = checkBox != null ? checkBox.isChecked() : checkBoxChecked;
            checkBox = new CheckBox(context);
            checkBox.setText(checkBoxLabel);
            checkBox.setChecked(state);
            layout.addView(checkBox);
        }
        if (listLabels != null) {
            listView = createListView();
            // List rows bring their own padding, so the side padding is removed once a list is
            // present, which also affects the inputs and check box above it.
            layout.setPadding(0, dp(8), 0, 0);
            layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (customView != null) {
            if (customView.getParent() != null) {
                ((ViewGroup) customView.getParent()).removeView(customView);
            }
            layout.addView(customView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Null when nothing was added, so show sets no view and only the title, message and
        // buttons appear.
        return layout.getChildCount() == 0 ? null : layout;
    }

    private ListView createListView() {
        ListView list = new ListView(context);
        int layout = listMode == LIST_SINGLE ? android.R.layout.simple_list_item_single_choice
                : listMode == LIST_MULTI ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_1;
        list.setAdapter(new ArrayAdapter<>(context, layout, listLabels));
        if (listMode == LIST_SINGLE) {
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // A checked position out of range is skipped rather than passed to setItemChecked.
            if (checkedItem >= 0 && checkedItem < listLabels.length) {
                list.setItemChecked(checkedItem, true);
            }
        } else if (listMode == LIST_MULTI) {
            list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            if (checkedItems != null) {
                for (int i : checkedItems) {
                    if (i >= 0 && i < listLabels.length) {
                        list.setItemChecked(i, true);
                    }
                }
            }
        }
        // Rows in a multiple-choice list only toggle their check; tapping them never closes the
        // dialog.
        if (listMode != LIST_MULTI) {
            list.setOnItemClickListener((parent, view, position, id) -> {
                // A single-choice list with an OK button stays open until the button is pressed.
                if (listMode != LIST_SINGLE || positiveText == 0) {
                    dismiss();
                }
                if (itemClickListener != null) {
                    // The listener gets the item id from itemId instead of the ListView's own row
                    // id.
                    itemClickListener.onItemClick(parent, view, position, itemId(position));
                }
            });
        }
        return list;
    }

    private long itemId(int position) {
        // Ids given with Item lists take priority; otherwise the position also serves as the id,
        // so position 2 reports 2.
        return listIds != null ? listIds[position] : position;
    }

    /** The current content of the dialog: field texts, check box and checked list positions. */
    private Result collectResult() {
        Result result = new Result(this);
        // Field texts in the order the fields were added; values and inputs share this one array.
        String[] values = new String[inputs.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = inputs.get(i).getText().toString();
        }
        result.values = values;
        result.inputs = values;
        ((DialogResult) result).checked = checkBox != null && checkBox.isChecked();
        List<Integer> checked = new ArrayList<>();
        // Example: labels A, B and C with B and C ticked give checked {1, 2}; positions never set
        // in the sparse array read as false.
        if (listView != null && listMode == LIST_MULTI) {
            SparseBooleanArray states = listView.getCheckedItemPositions();
            for (int i = 0; i < listLabels.length; i++) {
                if (states.get(i)) {
                    checked.add(i);
                }
            }
        } else if (listView != null && listMode == LIST_SINGLE && listView.getCheckedItemPosition() >= 0) {
            checked.add(listView.getCheckedItemPosition());
        }
        int[] indices = new int[checked.size()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = checked.get(i);
        }
        result.checked = indices;
        return result;
    }

    /** Builds and shows the dialog. */
    public AlertDialogBuilder show() {
        // Closes the previous dialog or popup, so a builder has at most one open.
        dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        // The message is left out while loading, so only the spinner row shows.
        if (message != null && loadingMessage == null) {
            builder.setMessage(message);
        }
        View content = buildContent();
        if (content != null) {
            builder.setView(content);
        }
        if (positiveText != 0) {
            // Buttons are added with no listener; their real handlers are set in bindButton after
            // show.
            builder.setPositiveButton(positiveText, null);
        }
        if (negativeText != 0) {
            builder.setNegativeButton(negativeText, null);
        }
        if (neutralText != 0) {
            builder.setNeutralButton(neutralText, null);
        }
        builder.setCancelable(cancelable);
        dialog = builder.create();
        // A dialog that cannot be cancelled is never closed by an outside touch, whatever
        // setCanceledOnTouchOutside asked for.
        dialog.setCanceledOnTouchOutside(cancelable && canceledOnTouchOutside);
        dialog.show();
        // AlertDialog creates its buttons while showing, so getButton is only usable from this
        // point on.
        bindButton(AlertDialog.BUTTON_POSITIVE, positiveListener);
        bindButton(AlertDialog.BUTTON_NEGATIVE, negativeListener);
        bindButton(AlertDialog.BUTTON_NEUTRAL, neutralListener);
        return this;
    }

    private void bindButton(int which, OnButtonClickListener listener) {
        // Null for a button whose text was never set.
        View button = dialog.getButton(which);
        if (button == null) {
            return;
        }
        button.setOnClickListener(v -> {
            // The result is read before dismiss, while the views still hold the user's input;
            // because the click listener was replaced, the dialog no longer closes by itself, so
            // it is dismissed here.
            Result result = collectResult();
            dismiss();
            if (listener != null) {
                listener.onClick(v, result);
            }
        });
    }

    /** Shows list items in a popup under the anchor; without list items this is {@link #show()}. */
    public AlertDialogBuilder showAsPopup(View anchor) {
        // Without list labels or an anchor, the call falls back to the full dialog.
        if (listLabels == null || anchor == null) {
            return show();
        }
        dismiss();
        popup = new ListPopupWindow(context);
        popup.setAnchorView(anchor);
        popup.setModal(true);
        popup.setContentWidth(dp(220));
        // A multiple-choice list appears as plain rows in the popup, with no checked marks.
        boolean single = listMode == LIST_SINGLE;
        popup.setAdapter(new ArrayAdapter<>(context, single ? android.R.layout.simple_list_item_single_choice
                : android.R.layout.simple_list_item_1, listLabels));
        popup.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            if (itemClickListener != null) {
                itemClickListener.onItemClick(parent, view, position, itemId(position));
            }
        });
        popup.show();
        // The popup's ListView exists only after show, so the choice mode and the check are set
        // afterwards.
        if (single && checkedItem >= 0) {
            popup.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            popup.getListView().setItemChecked(checkedItem, true);
        }
        return this;
    }

    public AlertDialogBuilder showAt(View anchor) {
        return showAsPopup(anchor);
    }

    public AlertDialogBuilder showAnchoredTo(View anchor) {
        return showAsPopup(anchor);
    }

    public AlertDialogBuilder show(View anchor) {
        return showAsPopup(anchor);
    }

    /** The same as showAsPopup (BookmarkFragment's name). */
    public AlertDialogBuilder showAsDropDown(View anchor) {
        return showAsPopup(anchor);
    }

    /** showAsPopup shifted by the given offsets in px (BookmarkFragment's name). */
    public AlertDialogBuilder showAsDropDownAt(View anchor, int xOffset, int yOffset) {
        showAsPopup(anchor);
        // Calling show on a ListPopupWindow that is already showing updates its position and so
        // applies the new offsets; when showAsPopup fell back to a dialog, no offsets apply.
        if (popup != null && popup.isShowing()) {
            popup.setHorizontalOffset(xOffset);
            popup.setVerticalOffset(yOffset);
            popup.show();
        }
        return this;
    }

    public boolean isShowing() {
        // True while either the dialog or the popup from the last show is open.
        return (dialog != null && dialog.isShowing()) || (popup != null && popup.isShowing());
    }

    /** Closes the dialog or popup if it is shown. */
    public void dismiss() {
        // Each is closed only if it is showing, so calling this twice, or before any show, does
        // nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    /** Gets the positive and negative button clicks with the dialog content. */
    public interface OnButtonClickListener {
        void onClick(View view, Result result);
    }

    /** A button listener that only needs the clicked view. */
    public interface ViewClickListener extends OnButtonClickListener {
        void onClick(View view);

        @Override
        default void onClick(View view, Result result) {
            onClick(view);
        }
    }

    /** Another caller name for {@link OnButtonClickListener}. */
    public interface ButtonListener extends OnButtonClickListener {
    }

    /**
     * What a button click reports: the texts of the fields ({@code values}, also {@code inputs}) and whether the
     * check box was ticked ({@code checked}). It can also close its dialog, and, used as a listener, it does that.
     */
    public static class DialogResult implements ButtonListener {
        /**
         * Both names start on the same empty array; collectResult then sets both to one shared
         * array of field texts.
         */
        public String[] values = new String[0];
        public String[] inputs = values;
        public boolean checked;
        private final AlertDialogBuilder builder;

        DialogResult(AlertDialogBuilder builder) {
            this.builder = builder;
        }

        public void dismiss() {
            builder.dismiss();
        }

        /**
         * dismiss only closes what is showing, so calling this after bindButton has already closed
         * the dialog does nothing more.
         */
        @Override
        public void onClick(View view, Result result) {
            dismiss();
        }
    }

    /**
     * Each class in this chain down to Result only passes the builder on, so a Result can be
     * handed wherever any of these types is expected.
     */
    public static class DialogHandle extends DialogResult {
        DialogHandle(AlertDialogBuilder builder) {
            super(builder);
        }
    }

    public static class Dialog extends DialogHandle {
        Dialog(AlertDialogBuilder builder) {
            super(builder);
        }
    }

    public static class ButtonAction extends Dialog {
        ButtonAction(AlertDialogBuilder builder) {
            super(builder);
        }
    }

    public static class ButtonLabel extends ButtonAction {
        ButtonLabel(AlertDialogBuilder builder) {
            super(builder);
        }
    }

    public static class Choice extends ButtonLabel {
        Choice(AlertDialogBuilder builder) {
            super(builder);
        }
    }

    public static class InputResult extends Choice {
        InputResult(AlertDialogBuilder builder) {
            super(builder);
        }
    }

    /** A result whose {@code checked} holds the checked list positions. */
    public static class Selection extends InputResult {
        /**
         * Hides DialogResult's boolean checked: through a Selection or Result reference, checked
         * is this array of list positions.
         */
        public int[] checked = new int[0];

        Selection(AlertDialogBuilder builder) {
            super(builder);
        }
    }

    /** The result every button listener gets; usable as each of the other result types. */
    public static class Result extends Selection {
        Result(AlertDialogBuilder builder) {
            super(builder);
        }
    }

    /** A list entry with an id (reported as the click's id) and a title. */
    public static class Item {
        /**
         * The id a list click reports when the item was given through setItems.
         */
        private final int id;
        private String title;

        public Item(int id, String title) {
            this.id = id;
            this.title = title;
        }

        public int getId() {
            return id;
        }

        /**
         * getIndex and getText return the same fields as getId and getTitle.
         */
        public int getIndex() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getText() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    /**
     * The index is stored as the id, so clicks on this item report it.
     */
    public static class ListItem extends Item {
        public ListItem(int index, String text) {
            super(index, text);
        }
    }

    public static class MenuItem extends Item {
        public MenuItem(int id, String title) {
            super(id, title);
        }
    }

    public static class PopupItem extends Item {
        public PopupItem(int id, String title) {
            super(id, title);
        }
    }

    public static class Option extends Item {
        public Option(int id, String title) {
            super(id, title);
        }
    }
}
