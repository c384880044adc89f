/*
 * Tells DiffUtil how two lists of rows differ. Rows of different classes never match, two
 * BookmarkFolderNode rows match by folder id, and any other pair matches by equals. Matched rows
 * count as unchanged only when equals holds. Every element must be non-null, since each comparison
 * calls a method on the old and the new object.
 */
package app.bookmarks;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

import lib.common.lang.ObjectUtils;

public class FolderDiffCallback extends DiffUtil.Callback {
    public final List <?> oldList, newList;
    public FolderDiffCallback(List <?> oldList, List <?> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }
    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
    }
    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Object oldObj = oldList.get(oldItemPosition);
        Object newObj = newList.get(newItemPosition);
        if (oldObj.getClass() != newObj.getClass()) {
            return false;
        }
        if (oldObj instanceof BookmarkFolderNode) {
            String oldId = ((BookmarkFolderNode) oldObj).getFolder().getId();
            String newId = ((BookmarkFolderNode) newObj).getFolder().getId();
            return ObjectUtils.equal(oldId, newId);
        }
        return oldObj.equals(newObj);
    }
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        final Object oldObj = oldList.get(oldItemPosition);
        final Object newObj = newList.get(newItemPosition);
        if (oldObj.getClass() != newObj.getClass()) {
            return null;
        }
        // A non-null payload marks the same-class change as partial, so DefaultItemAnimator reuses
        // the existing view holder for the update rather than cross-fading a new one.
        return new Object();
    }
    @Override
    public int getNewListSize() {
        return newList.size();
    }
    @Override
    public int getOldListSize() {
        return oldList.size();
    }
}
