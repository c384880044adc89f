package app.address;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import app.browser.data.request.BookmarkRequest;
import app.browser.env.AppEnvironment;
import browser.centent.com.R;

/**
 * The address bar's history search: the visited pages matching the text (newest first). Tapping a page sends it
 * back to go there at once; Enter sends the edited text back to the address field with its selection. The result
 * goes to the parent fragment manager under "resultUrl".
 */
public class SearchResultFragment extends Fragment {

    public EditText queryInput;
    public ListView resultList;
    public final List<BookmarkRequest> results = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public static Bundle createArguments(String text, int[] selection) {
        Bundle args = new Bundle();
        args.putString("text", text);
        args.putIntArray("selection", selection);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        root.setClickable(true);
        queryInput = new EditText(requireContext());
        queryInput.setSingleLine(true);
        queryInput.setHint(R.string.er);
        root.addView(queryInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        resultList = new ListView(requireContext());
        root.addView(resultList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener((parent, row, position, id) -> sendResult(results.get(position).getUrl(), true, null));
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        String text = args.getString("text", "");
        queryInput.setText(text);
        int[] selection = args.getIntArray("selection");
        if (selection != null && selection.length == 2 && selection[0] >= 0 && selection[1] <= text.length()) {
            queryInput.setSelection(selection[0], selection[1]);
        }
        queryInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString());
            }
        });
        queryInput.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                sendResult(queryInput.getText().toString(), false,
                        new int[]{queryInput.getSelectionStart(), queryInput.getSelectionEnd()});
                return true;
            }
            return false;
        });
        search(text);
    }

    /** Lists the visited pages whose address or title contains the text. */
    public void search(String text) {
        results.clear();
        results.addAll(AppEnvironment.getHistoryStore().search(text, 200));
        List<String> rows = new ArrayList<>();
        for (BookmarkRequest page : results) {
            String title = page.getTitle();
            rows.add(title == null || title.isEmpty() ? page.getUrl() : title + "\n" + page.getUrl());
        }
        adapter.clear();
        adapter.addAll(rows);
        adapter.notifyDataSetChanged();
    }

    /** Sends the result and closes this screen. */
    public void sendResult(String url, boolean go, int[] selection) {
        Bundle result = new Bundle();
        result.putString("resultUrl", url);
        result.putBoolean("resultGo", go);
        if (selection != null) {
            result.putIntArray("resultSelection", selection);
        }
        getParentFragmentManager().setFragmentResult("resultUrl", result);
        getParentFragmentManager().popBackStack();
    }
}
