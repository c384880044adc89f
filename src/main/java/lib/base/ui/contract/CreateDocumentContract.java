/*
 * Turns a suggested file name into a system create-document request and reads back where the
 * document was made. createIntent builds the request from the MIME type fixed in the constructor
 * and the name given at launch. parseResult returns the chosen Uri, or null for any result but OK
 * or when no data came back.
 */
package lib.base.ui.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * Asks the system to create a document of a fixed MIME type; the input is the suggested file name,
 * the output the new document's Uri (null when cancelled).
 */
public class CreateDocumentContract extends ActivityResultContract<String, Uri> {
    /**
     * Fixed for every launch of this contract; only the suggested name changes from call to call.
     */
    private final String mimeType;

    public CreateDocumentContract(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public Intent createIntent(Context context, String input) {
        return new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_TITLE, input);
    }

    @Override
    public Uri parseResult(int resultCode, Intent intent) {
        if (intent == null || resultCode != Activity.RESULT_OK) {
            return null;
        }
        return intent.getData();
    }
}
