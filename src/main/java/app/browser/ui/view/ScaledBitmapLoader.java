/*
 * Decodes an image in two passes. The first reads only the image's size and picks a power-of-two
 * sample size. The second decodes at that size, crops the middle to the target's aspect ratio and
 * scales it to the exact size.
 */
package app.browser.ui.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes an image file scaled to cover a target size (centre-cropped), using a sample size to save memory.
 */
public final class ScaledBitmapLoader {
    private ScaledBitmapLoader() {
    }

    /**
     * Returns the bitmap at {@code path} cropped and scaled to {@code width} x {@code height}, the bitmap as decoded
     * when the size is not positive, or null when the file cannot be decoded.
     */
    public static Bitmap decode(String path, int width, int height) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the dimensions are read, so no pixels are allocated; a non-positive width or height
        // means the file cannot be decoded.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        if (width > 0 && height > 0) {
            // Doubles the sample size while one more halving would still leave both sides at least
            // the target. For example, 4000×3000 to 500×500 stops at 4, since 8 would give 3000/8
            // = 375 rows.
            while (bounds.outWidth / (opts.inSampleSize * 2) >= width
                    && bounds.outHeight / (opts.inSampleSize * 2) >= height) {
                opts.inSampleSize *= 2;
            }
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        // The larger ratio makes the image cover the target. Continuing the example: the 1000×750
        // decode gives scale 500/750 ≈ 0.667, a 750×750 crop at x = 125, y = 0, and then 500×500.
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        // Clamped to the bitmap and to at least 1 so rounding cannot ask createBitmap for a region
        // outside it or an empty one.
        int cropW = Math.max(1, Math.min(bitmap.getWidth(), Math.round(width / scale)));
        int cropH = Math.max(1, Math.min(bitmap.getHeight(), Math.round(height / scale)));
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - cropW) / 2,
                (bitmap.getHeight() - cropH) / 2, cropW, cropH);
        // The filter flag smooths the resize.
        return Bitmap.createScaledBitmap(cropped, width, height, true);
    }
}
