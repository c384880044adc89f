// Camera stand-in: the scanner library's DecoratedBarcodeView (a fork of zxing-android-embedded's). There is no
// camera here: it holds a BarcodeView that keeps the preview and torch state, and a status line.
package com.tuyafeng.scanner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The camera preview plus a status text under the scan frame. Stand-in: no camera frames are decoded, so the
 * callback given to {@link #decodeContinuous} is only called by whoever drives it.
 */
public class DecoratedBarcodeView extends FrameLayout {
    /**
     * Fills the whole frame and holds the preview and torch state that pause, resume and the torch
     * methods forward to.
     */
    private final BarcodeView barcodeView;
    /**
     * Drawn over the preview, because FrameLayout draws later children on top and this view is
     * added after barcodeView.
     */
    private final TextView statusView;
    /**
     * Null until decodeContinuous is called; a later call replaces it.
     */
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
        // Raises the status text 120 dp above the bottom edge, converted to pixels; at density 2.0
        // the margin is 240 px.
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

    /** Every result while the preview runs goes to the callback. */
    public void decodeContinuous(BarcodeCallback callback) {
        // Only stores the callback for getCallback to hand out; nothing is started, and passing
        // null clears it.
        this.callback = callback;
    }

    public BarcodeCallback getCallback() {
        return callback;
    }

    /** Stops the preview. */
    public void pause() {
        // Forwards to barcodeView; the status text and the stored callback are left as they are.
        barcodeView.pause();
    }

    /** Starts the preview. */
    public void resume() {
        barcodeView.resume();
    }

    public void setTorchOff() {
        barcodeView.setTorch(false);
    }

    public void setTorchOn() {
        barcodeView.setTorch(true);
    }
}
