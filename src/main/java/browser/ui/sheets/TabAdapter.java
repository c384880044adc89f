/*
 * Renders each TabItem as a fixed-height HomeTabBar row showing the title (or the URL when the
 * title is empty), a favicon and a close view. The active tab gets bold text in a fixed color;
 * other tabs get normal text in a themed color. Taps on the close view and touches on the icon
 * become calls to CloseListener and DragStartListener, which TabsFragment sets.
 */
package browser.ui.sheets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import browser.centent.com.R;

import lib.common.model.tab.TabItem;
import lib.core.widget.click.ActionBarClickListener;
import lib.common.ui.list.ItemAdapter;
import lib.common.ui.holder.ItemHolder;
import lib.support.ui.util.DimenUtils;
import lib.common.ui.util.ThemeUtils;
import lib.common.ui.builder.ViewBuilder;

import app.browser.icon.DrawableUtils;
import app.ui.home.HomeTabBar;

import java.util.List;

/**
 * Adapter used by {@link TabsFragment} to render tabs.
 */
public class TabAdapter extends ItemAdapter<TabItem> {

    public interface CloseListener {
        void onClose(int position);
    }

    public interface DragStartListener {
        void onDragStart(RecyclerView.ViewHolder holder);
    }

    public CloseListener closeListener;
    public Drawable defaultFavicon;
    public DragStartListener dragListener;

    public TabAdapter(List<TabItem> items) {
        super(items);
        closeListener = null;
        defaultFavicon = null;
    }

    /**
     * A drag starts the moment a finger touches the icon, with no long press. Returning false
     * leaves the event to the view's other handlers.
     */
    private boolean handleIconTouch(ItemHolder item, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && dragListener != null) {
            dragListener.onDragStart(item);
        }
        return false;
    }

    @Override
    public View createView(Context context, ViewGroup parent) {
        // The row height uses the same dimension that TabsFragment.computeHeight multiplies by the
        // tab count, so the list height stays in step with the rows.
        return new ViewBuilder<>(new HomeTabBar(context),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimenUtils.getPixelSize(context, R.dimen.b5)))
                .build();
    }

    @Override
    public void bindView(ItemHolder item, TabItem data, int position) {
        Context context = item.itemView.getContext();
        HomeTabBar tabBar = (HomeTabBar) item.itemView;

        // Built on the first bind and then reused by every row that has no favicon, so it is
        // tinted and sized from the context of that first bind.
        if (defaultFavicon == null) {
            Drawable icon = DrawableUtils.load(context, R.drawable.dr, R.string.s1);
            defaultFavicon = ThemeUtils.tint(icon, ThemeUtils.getAttrColor(context, R.attr.a5));
            int iconSize = DimenUtils.getPixelSize(context, R.dimen.g);
            defaultFavicon.setBounds(0, 0, iconSize, iconSize);
        }

        TextView textView = tabBar.getTextView();
        String title = data.getTitle();
        // A null or empty title falls back to the URL.
        textView.setText(TextUtils.isEmpty(title) ? data.getUrl() : title);

        int textColor;
        if (data.isActive()) {
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            textColor = DimenUtils.getColor(context, R.color.p);
        } else {
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            textColor = ThemeUtils.getAttrColor(context, R.attr.a7);
        }
        textView.setTextColor(textColor);

        Bitmap favicon = data.getFavicon();
        if (favicon != null) {
            tabBar.getIconView().setImageBitmap(favicon);
        } else {
            tabBar.getIconView().setImageDrawable(defaultFavicon);
        }

        tabBar.getCloseView().setContentDescription(context.getString(R.string.dc, title));
        // A new listener is set on each bind. The position is read with getAdapterPosition at
        // click time, so a row that has moved since it was bound reports its current position.
        tabBar.getCloseView().setOnClickListener(new ActionBarClickListener() {
            @Override
            public void onViewClick(View v) {
                if (closeListener != null) {
                    closeListener.onClose(item.getAdapterPosition());
                }
            }
        });

        // Replaced on each bind, so the touch always refers to this holder.
        tabBar.getIconView().setOnTouchListener((v, event) -> handleIconTouch(item, v, event));
    }

    public void setCloseListener(CloseListener listener) {
        closeListener = listener;
    }

    public void setDragListener(DragStartListener listener) {
        dragListener = listener;
    }
}
