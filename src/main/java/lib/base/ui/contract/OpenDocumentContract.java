/*
 * Builds a system open-document request limited to the given MIME types and returns the picked
 * document's Uri. createIntent and parseResult run at the two ends of one launch, and the result
 * is null unless the picker returned OK with data.
 */
package lib.base.ui.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * Asks the system to pick an existing document of one of the given MIME types; the output is its
 * Uri (null when cancelled).
 */
public class OpenDocumentContract extends ActivityResultContract<String[], Uri> {
    @Override
    public Intent createIntent(Context context, String[] mimeTypes) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
        // A single type goes straight into the intent type; null, an empty array or several types
        // set the wildcard type and pass the array, as given, in EXTRA_MIME_TYPES.
        if (mimeTypes != null && mimeTypes.length == 1) {
            intent.setType(mimeTypes[0]);
        } else {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        return intent;
    }

    @Override
    public Uri parseResult(int resultCode, Intent intent) {
        if (intent == null || resultCode != Activity.RESULT_OK) {
            return null;
        }
        return intent.getData();
    }
}
