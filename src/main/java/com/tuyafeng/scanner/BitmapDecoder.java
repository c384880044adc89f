// Part of the scanner library the first commit links to: decodes the QR code in a picture with ZXing core
// (RGBLuminanceSource + HybridBinarizer + QRCodeReader). Real decoding, no stand-in.
package com.tuyafeng.scanner;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

/**
 * Finds and decodes a QR code in a bitmap.
 */
public final class BitmapDecoder {
    private BitmapDecoder() {
    }

    /**
     * The text of the QR code in the bitmap, or "" when there is no bitmap or no readable code in it.
     */
    public static String decode(Bitmap bitmap) {
        // getPixels on a recycled bitmap throws, so both cases return the same "" as an unreadable
        // code.
        if (bitmap == null || bitmap.isRecycled()) {
            return "";
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One ARGB int per pixel, with the stride equal to the width. A 1000x1000 bitmap takes
        // about 4 MB here.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER makes the reader spend more time looking, trading speed for finding codes
        // that are harder to spot.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // Converts the pixels to luminance, then HybridBinarizer thresholds them by local blocks
        // into black and white, which copes with uneven lighting.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            return new QRCodeReader().decode(image, hints).getText();
        } catch (ReaderException e) {
            return "";
        }
    }
}
