/*
 * Contract for a store of named directories that can be listed and deleted by name.
 */
package app.storage.folders;

import java.util.List;

public interface DirectorySource {
    boolean delete(String name);

    List<DirectoryEntry> listDirectories();
}
