// Camera stand-in: the scanner library's camera preview. There is no camera here, so it only keeps what the
// screen sets (decoder factory, scan frame size, preview and torch state) and draws the scan frame on black.
package com.tuyafeng.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.Dimension;

/**
 * The camera preview with its scan frame. Stand-in: no frames are captured.
 */
public class BarcodeView extends View {
    /**
     * Stroke-only white paint, so just the outline of the scan frame is drawn.
     */
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DecoderFactory decoderFactory;
    private Dimension framingRectSize;
    private boolean previewActive;
    private boolean torchOn;

    public BarcodeView(Context context) {
        this(context, null);
    }

    public BarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        // Two density-independent pixels, so the stroke is 6 px on a screen of density 3.
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * Only stored for getDecoderFactory. Nothing in this class decodes with it.
     */
    public void setDecoderFactory(DecoderFactory factory) {
        decoderFactory = factory;
    }

    public DecoderFactory getDecoderFactory() {
        return decoderFactory;
    }

    public void setFramingRectSize(Dimension size) {
        framingRectSize = size;
        // Redraws so the new frame size shows at once. A null size removes the frame at the next
        // draw.
        invalidate();
    }

    public Dimension getFramingRectSize() {
        return framingRectSize;
    }

    /**
     * resume and pause only flip the flag read by isPreviewActive. No capture starts or stops.
     */
    public void resume() {
        previewActive = true;
    }

    public void pause() {
        previewActive = false;
    }

    public boolean isPreviewActive() {
        return previewActive;
    }

    /**
     * Only recorded for isTorchOn. No light is switched.
     */
    public void setTorch(boolean on) {
        torchOn = on;
    }

    public boolean isTorchOn() {
        return torchOn;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (framingRectSize != null) {
            // Centers the frame in the view. A 1080x1920 view with a 600x600 frame gives left 240
            // and top 660. A frame larger than the view gets a negative offset and is clipped at
            // the edges.
            float left = (getWidth() - framingRectSize.getWidth()) / 2f;
            float top = (getHeight() - framingRectSize.getHeight()) / 2f;
            canvas.drawRect(left, top, left + framingRectSize.getWidth(), top + framingRectSize.getHeight(),
                    framePaint);
        }
    }
}
