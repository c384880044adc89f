/*
 * Draws a horizontal line under every row whose ItemInfo says it ends its group, and makes room
 * for it. getItemOffsets reserves the line's height below such rows, and onDraw paints the line
 * into that gap behind the rows, so it never covers the next row. Both ask the same lookup through
 * lastInGroup, which treats any failure as no divider.
 */
package base.kit.ui.recycler.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.function.IntFunction;

import base.kit.ui.recycler.ItemInfo;

/**
 * Draws a thin line under the last row of each group of a list; the group info of each row comes from the given
 * function (a decor adapter's lookup).
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private final IntFunction<? extends ItemInfo> infoOf;
    private final Paint paint = new Paint();
    private final int height;

    public DividerDecoration(Context context, IntFunction<? extends ItemInfo> infoOf) {
        this.infoOf = infoOf;
        // One density-independent pixel, rounded and at least 1 px: density 0.75 gives 1, and
        // 2.625 gives 3.
        this.height = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        // ARGB black at alpha 0x1F, a faint translucent line.
        paint.setColor(0x1F000000);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    private boolean lastInGroup(int position) {
        // Views that are being removed or are not yet bound report NO_POSITION and get no line.
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        try {
            ItemInfo info = infoOf.apply(position);
            return info != null && info.isLastInGroup();
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        outRect.set(0, 0, 0, lastInGroup(parent.getChildAdapterPosition(view)) ? height : 0);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (lastInGroup(parent.getChildAdapterPosition(child))) {
                int top = child.getBottom();
                // The line spans the list's width inside its horizontal padding, from the row's
                // bottom edge down by height.
                c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + height, paint);
            }
        }
    }
}
