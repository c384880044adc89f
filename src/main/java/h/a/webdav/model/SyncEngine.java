/*
 * A sync pass works through these methods: download and upload move whole files by name. The
 * stored hash per file, together with the last sync time, lets a caller decide what changed since
 * the previous pass.
 */
package h.a.webdav.model;

import java.io.IOException;

/**
 * One account's connection to its server folder and what it remembers about earlier passes.
 */
public interface SyncEngine {
    /** Forgets what earlier passes recorded (the account changed). */
    void reset();

    /** Records the end of a complete pass (its time is the last sync time). */
    void markSynced();

    /** Time of the last complete pass or finished transfer, 0 when none. */
    long getLastSynced();

    /** The file's content on the server, null when the server has no such file. */
    byte[] download(String name) throws IOException;

    /** Writes the file on the server (creating the folder when needed). */
    void upload(String name, byte[] data) throws IOException;

    /** Deletes the file on the server; false when it was not there. */
    boolean remove(String name) throws IOException;

    /** The content hash recorded when the file was last uploaded or downloaded, null when none. */
    String getSyncedHash(String name);

    /**
     * Stores the hash under the file name; getSyncedHash returns it until reset.
     */
    void setSyncedHash(String name, String hash);
}
