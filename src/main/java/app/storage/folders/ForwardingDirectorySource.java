package app.storage.folders;

import java.util.List;

/**
 * Passes each call unchanged to the wrapped DirectorySource and returns its result, adding no
 * behaviour of its own.
 */
public class ForwardingDirectorySource implements DirectorySource {
    public final DirectorySource delegate;

    public ForwardingDirectorySource(DirectorySource delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean delete(String name) {
        return this.delegate.delete(name);
    }

    @Override
    public List<DirectoryEntry> listDirectories() {
        return this.delegate.listDirectories();
    }
}
