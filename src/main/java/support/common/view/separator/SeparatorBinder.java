package support.common.view.separator;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import support.common.view.adapter.ItemBinder;
import support.common.view.recycler.SimpleViewHolder;

/**
 * Draws a {@link SeparatorItem}: a full-width 1px line.
 */
public class SeparatorBinder extends ItemBinder<SeparatorItem, SimpleViewHolder> {
    @Override
    public void bind(SimpleViewHolder holder, SeparatorItem item) {
    }

    @Override
    public SimpleViewHolder create(Context context, ViewGroup parent) {
        View line = new View(context);
        line.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        line.setBackgroundColor(0x1F000000);
        return new SimpleViewHolder(line);
    }
}
