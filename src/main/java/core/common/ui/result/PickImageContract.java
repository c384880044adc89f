/*
 * Turns a launch with no input into an open-document request for images, and turns the reply into
 * a Uri.
 */
package core.common.ui.result;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * Picks one image through the system document picker. The result is the image's Uri, or null when cancelled.
 */
public class PickImageContract extends ActivityResultContract<Void, Uri> {
    @Override
    public Intent createIntent(Context context, Void input) {
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream.
        return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*");
    }

    @Override
    public Uri parseResult(int resultCode, Intent intent) {
        // A RESULT_OK reply without data also gives null.
        return resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null;
    }
}
