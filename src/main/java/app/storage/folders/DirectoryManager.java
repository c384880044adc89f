/*
 * Manages the immediate subdirectories of one root folder on disk. It can list them as entries
 * sorted newest first, or delete one by name along with everything inside it. Names are resolved
 * against the root. If the root or the name is null or empty, listing returns an empty list and
 * deletion returns false. The two interface methods just call the public final helpers.
 */
package app.storage.folders;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DirectoryManager implements DirectorySource {
    /**
     * Folder whose direct subdirectories are listed and deleted; a null or empty value disables
     * both operations.
     */
    public final String rootPath;

    public DirectoryManager(String rootPath) {
        this.rootPath = rootPath;
    }

    @Override // app.storage.folders.DirectorySource
    public boolean delete(String name) {
        return deleteNamed(name);
    }

    @Override // app.storage.folders.DirectorySource
    public List<DirectoryEntry> listDirectories() {
        return loadDirectories();
    }

    /**
     * Deletes depth first, because File.delete fails on a directory that still has children. A
     * null or absent file counts as success. Recursion stops at the first child that fails, so
     * later siblings and the parent are left on disk.
     */
    public final boolean deleteRecursively(File file) {
        String[] children;
        if (file == null || !file.exists()) {
            return true;
        }
        // An empty directory, or one whose list() returns null, skips the loop and goes straight
        // to delete.
        if (file.isDirectory() && (children = file.list()) != null && children.length > 0) {
            for (String child : children) {
                if (!deleteRecursively(new File(file, child))) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    /**
     * Returns false when the name cannot be resolved; otherwise the result of the recursive
     * delete.
     */
    public final boolean deleteNamed(String name) {
        String rawPath = resolvePath(name);
        if (rawPath != null) {
            return deleteRecursively(new File(rawPath));
        }
        return false;
    }

    /**
     * Example: root "/data/f" and name "a" give "/data/f/a". The name is not checked, so a name
     * containing separators or ".." resolves outside the direct children.
     */
    public final String resolvePath(String name) {
        String root = this.rootPath;
        if (root == null || root.isEmpty() || name == null || name.isEmpty()) {
            return null;
        }
        return new File(this.rootPath, name).getAbsolutePath();
    }

    /**
     * Files are skipped and only directories become entries, each using the directory name for
     * both of its first two fields. A missing, unlistable or empty root yields an empty list.
     */
    public final List<DirectoryEntry> loadDirectories() {
        List<DirectoryEntry> result = new ArrayList<>();
        String root = this.rootPath;
        if (root != null && !root.isEmpty()) {
            File rootDir = new File(this.rootPath);
            if (!rootDir.exists()) {
                return result;
            }
            File[] files = rootDir.listFiles();
            if (files != null && files.length != 0) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        result.add(new DirectoryEntry(file.getName(), file.getName(), file.lastModified()));
                    }
                }
                // Most recently modified first
                Collections.sort(result, (left, right) -> {
                    if (left.getLastModified() == right.getLastModified()) {
                        return 0;
                    }
                    // Returning -1 when left is newer puts larger timestamps first; equal
                    // timestamps return 0, and Collections.sort is stable, so ties keep listFiles
                    // order.
                    return left.getLastModified() > right.getLastModified() ? -1 : 1;
                });
            }
        }
        return result;
    }
}
