/*
 * Caps the size the RecyclerView measures at optional maximums, applied in setMeasuredDimension
 * after the normal linear-layout measuring.
 */
package browser.centent.com.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

public class SizedLinearLayoutManager extends LinearLayoutManager {

    /**
     * A value of zero or less leaves that axis uncapped.
     */
    public int maxWidth = 0;
    public int maxHeight = 0;

    public SizedLinearLayoutManager(Context context) {
        super(context);
    }

    public SizedLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setMeasuredDimension(int width, int height) {
        if (maxWidth > 0) {
            // For example, maxWidth 300 with a measured width of 500 gives 300, while a measured
            // 200 stays 200.
            width = Math.min(maxWidth, width);
        }
        if (maxHeight > 0) {
            height = Math.min(maxHeight, height);
        }
        super.setMeasuredDimension(width, height);
    }

    /**
     * Takes effect at the next measure pass, because no layout is requested here.
     */
    public void setMaxHeight(int height) {
        maxHeight = height;
    }
}
