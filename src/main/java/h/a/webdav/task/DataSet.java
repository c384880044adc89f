package h.a.webdav.task;

import java.io.IOException;

/** One kind of local data that sync copies to and from one file in the server folder. */
public interface DataSet {
    /** Shown in the results, e.g. "Bookmarks". */
    String getName();

    /** The file name in the server folder. */
    String getFileName();

    /** The whole local data as the file's content. */
    byte[] export() throws IOException;

    /** Adds the file's entries that are missing locally; returns how many were added. */
    int merge(byte[] data) throws IOException;
}
