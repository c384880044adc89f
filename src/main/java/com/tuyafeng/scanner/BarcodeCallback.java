// Part of the camera stand-in (see DecoratedBarcodeView): the scanner library's result callback, with the member
// names of zxing-android-embedded's BarcodeCallback. Results are ZXing core's Result and ResultPoint.
package com.tuyafeng.scanner;

import com.google.zxing.Result;
import com.google.zxing.ResultPoint;

import java.util.List;

/**
 * Receives what the scanner decodes: a full result, or the points of a code it is still looking for.
 */
public interface BarcodeCallback {
    /**
     * Gets the decoded code. The ZXing Result holds its text, its format and the points where it
     * was found.
     */
    void barcodeResult(Result result);

    void possibleResultPoints(List<ResultPoint> resultPoints);
}
