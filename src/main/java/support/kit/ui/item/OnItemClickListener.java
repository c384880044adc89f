package support.kit.ui.item;

import app.storage.list.ItemClickListener;

/** A row tap listener {@code (view, position, item)}; the same contract as {@link ItemClickListener}. */
public interface OnItemClickListener<T> extends ItemClickListener<T> {
}
