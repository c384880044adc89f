/*
 * Keeps every compound drawable of a TextView at a chosen size and tint: each setter stores its
 * value and then refreshDrawables reapplies bounds and tint to all four drawables and sets them
 * again. Setting drawables through either WithIntrinsicBounds method runs the same pass, so a size
 * or tint chosen earlier also applies to drawables given later.
 */
package com.tuyafeng.support.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;


/**
 * A TextView whose compound drawables are drawn at a fixed size and optionally tinted.
 */
public class ImageTextView extends android.widget.TextView {
    /**
     * A value of 0 or less means the drawable's intrinsic size is used for that axis.
     */
    private int drawableWidth = -1;
    private int drawableHeight = -1;
    private int drawableTint;

    public ImageTextView(Context context) {
        super(context);
    }

    public ImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Size of the compound drawables in px (-1 keeps their own size). */
    public void setDrawableSize(int width, int height) {
        drawableWidth = width;
        drawableHeight = height;
        refreshDrawables();
    }

    /** Tint colour of the compound drawables; 0 means none. */
    public void setDrawableTint(int color) {
        drawableTint = color;
        refreshDrawables();
    }

    @Override
    public void setCompoundDrawablesRelativeWithIntrinsicBounds(Drawable start, Drawable top, Drawable end, Drawable bottom) {
        super.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
        refreshDrawables();
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        refreshDrawables();
    }

    /**
     * Set while refreshDrawables runs, so a nested call returns at once.
     */
    private boolean refreshing;

    private void refreshDrawables() {
        if (refreshing) {
            return;
        }
        refreshing = true;
        Drawable[] drawables = getCompoundDrawablesRelative();
        for (Drawable d : drawables) {
            if (d == null) {
                continue;
            }
            int w = drawableWidth > 0 ? drawableWidth : d.getIntrinsicWidth();
            int h = drawableHeight > 0 ? drawableHeight : d.getIntrinsicHeight();
            // A drawable without an intrinsic size reports -1, so the size is clamped to 0 rather
            // than given negative bounds.
            d.setBounds(0, 0, Math.max(w, 0), Math.max(h, 0));
            if (drawableTint != 0) {
                // mutate() first so the tint does not spread to other users of the same drawable
                // state; fully transparent black (0) cannot be picked as a tint.
                d.mutate().setTintList(ColorStateList.valueOf(drawableTint));
            }
        }
        // The non-intrinsic setter keeps the bounds just set; the array always has four entries:
        // start, top, end, bottom.
        setCompoundDrawablesRelative(drawables[0], drawables[1], drawables[2], drawables[3]);
        refreshing = false;
    }
}
