// Camera stand-in: the scanner library's DecoratedBarcodeView (a fork of zxing-android-embedded's). There is no
// camera here: it holds a BarcodeView that keeps the preview and torch state, and a status line. Member names are
// the ones the screen calls: b = decodeContinuous, d = pause, e = resume, f = setTorchOff, g = setTorchOn.
package com.tuyafeng.scanner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The camera preview plus a status text under the scan frame. Stand-in: no camera frames are decoded, so the
 * callback given to {@link #b} is only called by whoever drives it.
 */
public class DecoratedBarcodeView extends FrameLayout {
    private final BarcodeView barcodeView;
    private final TextView statusView;
    private BarcodeCallback callback;

    public DecoratedBarcodeView(Context context) {
        this(context, null);
    }

    public DecoratedBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barcodeView = new BarcodeView(context);
        addView(barcodeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        statusView = new TextView(context);
        statusView.setTextColor(Color.WHITE);
        statusView.setGravity(Gravity.CENTER);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = Math.round(120 * getResources().getDisplayMetrics().density);
        addView(statusView, lp);
    }

    public BarcodeView getBarcodeView() {
        return barcodeView;
    }

    public void setStatusText(String text) {
        statusView.setText(text);
    }

    public CharSequence getStatusText() {
        return statusView.getText();
    }

    /** decodeContinuous: every result while the preview runs goes to the callback. */
    public void b(BarcodeCallback callback) {
        this.callback = callback;
    }

    public BarcodeCallback getCallback() {
        return callback;
    }

    /** pause: stops the preview. */
    public void d() {
        barcodeView.pause();
    }

    /** resume: starts the preview. */
    public void e() {
        barcodeView.resume();
    }

    /** setTorchOff. */
    public void f() {
        barcodeView.setTorch(false);
    }

    /** setTorchOn. */
    public void g() {
        barcodeView.setTorch(true);
    }
}
