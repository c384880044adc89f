/*
 * Flattens a list of folders into tree display order: the root node at level 0, then each folder
 * placed directly after its parent at the parent's level plus one, marking the node whose id
 * equals selectedFolder. The caller's list is sorted in place and loses every folder that gets
 * placed, so folders whose parent never appears remain in it and are left out of the result.
 */
package app.bookmarks;

import app.browser.data.bookmark.BookmarkFolder;
import app.browser.env.AppEnvironment;
import app.main.ui.util.StringComparators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderTreeBuilder {
    public static List<BookmarkFolderNode> buildFolderTree(List<BookmarkFolder> folders, String selectedFolder) {
        List<BookmarkFolderNode> result = new ArrayList<>();
        BookmarkFolderNode rootNode = new BookmarkFolderNode(
                BookmarkFolder.root(), 0, BookmarkFolder.isRoot(selectedFolder));
        result.add(rootNode);
        if (folders != null && !folders.isEmpty()) {
            // Mode 1 sorts by order descending, mode 2 by title when both titles are non-null, and
            // any other mode by order ascending.
            Collections.sort(folders, (f1, f2) -> {
                switch (AppEnvironment.getPreferences().getBookmarkSort()) {
                    case 1:
                        return Integer.compare(f2.getOrder(), f1.getOrder());
                    case 2:
                        if (f1.getTitle() != null && f2.getTitle() != null) {
                            return StringComparators.compare(f1.getTitle(), f2.getTitle());
                        }
                        // without both titles, falls back to the default order
                    default:
                        return Integer.compare(f1.getOrder(), f2.getOrder());
                }
            });
            int index = 0;
            // Children are inserted right after their parent, so the result ends up in tree order
            while(index < result.size()) {
                BookmarkFolderNode node = result.get(index);
                index += 1;
                // Scanning backwards and inserting each child at the same index keeps the sorted
                // order: sorted A, B, C are inserted as C, then B before it, then A, giving A, B,
                // C. Going downward also means remove(i) shifts only elements already visited.
                for (int i = folders.size() - 1; i >= 0; i--) {
                    BookmarkFolder folder = folders.get(i);
                    if (node.getFolder().getId().equals(folder.getParentId())) {
                        BookmarkFolderNode newNode = new BookmarkFolderNode(
                                folder, node.getLevel() + 1, folder.getId().equals(selectedFolder));
                        result.add(index, newNode);
                        folders.remove(i);
                    }
                }
            }
        }
        return result;
    }
}
