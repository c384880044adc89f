/*
 * Wraps one row view and offers chainable setters that find a child by id, check its type and
 * change it. A missing child, or one of the wrong type, is ignored, so a row layout may lack some
 * ids. Lookups go through findView, which caches each found view for the life of the holder.
 * Rebinding a recycled row therefore does no new tree search.
 */
package lib.core.widget.holder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The one row holder of the list classes: a RecyclerView.ViewHolder with helpers that look child views up by id
 * (cached) and set their text, image, check state, visibility and alpha. ItemViewHolder, ItemHolder and the other
 * holder names extend it.
 */
public class ViewHolder extends RecyclerView.ViewHolder {

    /**
     * Maps an id to its child view; only hits are stored.
     */
    private final SparseArray<View> views = new SparseArray<>();

    public ViewHolder(View itemView) {
        super(itemView);
    }

    public Context getContext() {
        return itemView.getContext();
    }

    /** The child with this id (or the row itself when it has the id); null when there is none. */
    public View findView(int id) {
        View view = views.get(id);
        if (view == null) {
            // The row's own id is matched first, so a setter can target the row itself; otherwise
            // the subtree is searched.
            view = itemView.getId() == id ? itemView : itemView.findViewById(id);
            if (view != null) {
                // Misses are not stored, so an absent id is searched again on every call. The
                // cache assumes children are never replaced after the row is created.
                views.put(id, view);
            }
        }
        return view;
    }

    public View getView(int id) {
        // Same lookup as findView, including its cache.
        return findView(id);
    }

    public ViewHolder setText(int id, CharSequence text) {
        View view = findView(id);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
        // Returns this so calls chain, for example holder.setText(a, x).setVisible(b, true).
        return this;
    }

    public ViewHolder setText(int id, int textRes) {
        // textRes is a string resource id. An int argument picks this overload, so a number meant
        // as text must be passed as a CharSequence.
        View view = findView(id);
        if (view instanceof TextView) {
            ((TextView) view).setText(textRes);
        }
        return this;
    }

    public ViewHolder setVisible(int id, boolean visible) {
        View view = findView(id);
        if (view != null) {
            // GONE rather than INVISIBLE, so a hidden view also gives up its space in the layout.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    public ViewHolder setChecked(int id, boolean checked) {
        View view = findView(id);
        // Any Checkable works, such as a CheckBox or Switch; the check box of HistoryRowView is
        // set this way.
        if (view instanceof Checkable) {
            ((Checkable) view).setChecked(checked);
        }
        return this;
    }

    public ViewHolder setAlpha(int id, float alpha) {
        // Alpha runs from 0, fully transparent, to 1, opaque.
        View view = findView(id);
        if (view != null) {
            view.setAlpha(alpha);
        }
        return this;
    }

    public ViewHolder setEnabled(int id, boolean enabled) {
        View view = findView(id);
        if (view != null) {
            view.setEnabled(enabled);
        }
        return this;
    }

    public ViewHolder setImageResource(int id, int drawableRes) {
        View view = findView(id);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(drawableRes);
        }
        return this;
    }

    public ViewHolder setImageDrawable(int id, Drawable drawable) {
        View view = findView(id);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        }
        return this;
    }

    /** An ImageView gets the drawable as its image; a TextView as its start drawable. */
    public ViewHolder setDrawable(int id, Drawable drawable) {
        View view = findView(id);
        // The start drawable is relative: left in a left-to-right layout, right in a right-to-left
        // one. Intrinsic bounds keep the drawable's own size. Views that are neither ImageView nor
        // TextView are left unchanged.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        } else if (view instanceof TextView) {
            ((TextView) view).setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
        }
        return this;
    }

    /** Tints an ImageView's image with the color; 0 removes the tint. */
    public ViewHolder setImageTint(int id, int color) {
        View view = findView(id);
        // Because 0 clears the tint, fully transparent black cannot be set as a tint through this
        // method.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageTintList(color == 0 ? null : ColorStateList.valueOf(color));
        }
        return this;
    }

    public ViewHolder setOnClickListener(int id, View.OnClickListener listener) {
        View view = findView(id);
        if (view != null) {
            // A null listener clears the one set before.
            view.setOnClickListener(listener);
        }
        return this;
    }
}
