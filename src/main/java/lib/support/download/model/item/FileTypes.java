/*
 * Tests an item type against TYPE_FILE and TYPE_FOLDER by exact equality. Any other value is
 * neither.
 */
package lib.support.download.model.item;

/** The item types of {@link FileItem#getType()}. */
public final class FileTypes {
    private FileTypes() {
    }

    public static boolean isFile(int type) {
        return type == FileItem.TYPE_FILE;
    }

    public static boolean isFolder(int type) {
        return type == FileItem.TYPE_FOLDER;
    }
}
