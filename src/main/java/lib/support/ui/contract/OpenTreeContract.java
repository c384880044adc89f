/*
 * Turns a starting Uri into an ACTION_OPEN_DOCUMENT_TREE intent, and turns the picker's reply into
 * the chosen tree Uri.
 */
package lib.support.ui.contract;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.activity.result.contract.ActivityResultContract;

/** Lets the user pick a folder (a document tree) with read and write access; the input is where to start. */
public class OpenTreeContract extends ActivityResultContract<Uri, Uri> {
    @Override
    public Intent createIntent(Context context, Uri initial) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        if (initial != null) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initial);
        }
        return intent;
    }

    @Override
    public Uri parseResult(int resultCode, Intent intent) {
        // A result other than RESULT_OK, or a missing reply intent, as when the user backs out,
        // gives null.
        return intent == null || resultCode != android.app.Activity.RESULT_OK ? null : intent.getData();
    }
}
