/*
 * Draws a row of dots that are each 6 dp wide with 6 dp gaps. onMeasure sizes the view to fit
 * exactly count dots, and onDraw paints the dot at the current index opaque blue and the others
 * translucent black.
 */
package app.ui.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Page dots under the menu sheet: one dot per page, the current one filled with the accent colour.
 */
public class IndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int count;
    private int current;

    public IndicatorView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
    }

    public int getCurrentIndex() {
        return current;
    }

    public void setCurrentIndex(int index) {
        // Clamps the index to 0..count-1: with a count of 3, index 7 becomes 2 and -1 becomes 0,
        // and a count of 0 gives 0. The clamp uses the count at call time, so set the count first.
        current = Math.max(0, Math.min(index, Math.max(0, count - 1)));
        invalidate();
    }

    public int getIndicatorItemCount() {
        return count;
    }

    /** A single page shows no dots. */
    public void setIndicatorItemCount(int count) {
        this.count = count;
        // INVISIBLE keeps the view's space in the layout, unlike GONE.
        setVisibility(count > 1 ? VISIBLE : INVISIBLE);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dot = (int) (6 * density);
        int gap = (int) (6 * density);
        // The width is count*dot + (count-1)*gap, and never less than one dot. At density 2, four
        // dots give 4*12 + 3*12 = 84 px; zero dots still measure 12 px.
        setMeasuredDimension(Math.max(dot, count * dot + Math.max(0, count - 1) * gap), dot);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float dot = 6 * density;
        float gap = 6 * density;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? 0xFF1A73E8 : 0x33000000);
            // The centre of dot i is i*(dot+gap)+dot/2 across and dot/2 down, so the row starts
            // flush at the left edge.
            canvas.drawCircle(i * (dot + gap) + dot / 2, dot / 2, dot / 2, paint);
        }
    }
}
