/*
 * Copies one DataSet to and from the server file named by its getFileName through the SyncEngine;
 * subclasses only supply data(). Contents are compared by SHA-256 hex, and each pass records in
 * the engine, under the file name, the hash it last knew the server to hold; nextChange reads it
 * back to tell whether the server file changed since. Every IOException or RuntimeException is
 * turned into a result item rather than thrown.
 */
package h.a.webdav.task;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import h.a.webdav.model.AuthException;
import h.a.webdav.model.SyncEngine;

/**
 * Syncs one data type (flag bit) with one file in the account's server folder. Each next* call makes its
 * transfer and returns what it did, or null when there was nothing to do; a failure comes back as an item naming
 * the error (a refused password says so).
 */
public abstract class SyncTask {
    /**
     * Copied as the type of every item this task returns.
     */
    public final int flag;
    public final SyncEngine engine;

    protected SyncTask(int flag, SyncEngine engine) {
        this.flag = flag;
        this.engine = engine;
    }

    /** The data this task copies. */
    protected abstract DataSet data();

    public long getLastModified() {
        return engine.getLastSynced();
    }

    /** Upload: the server file becomes the local data. */
    public SyncItem nextUpload() {
        DataSet data = data();
        try {
            byte[] local = data.export();
            byte[] remote = engine.download(data.getFileName());
            String hash = hash(local);
            // Equal hashes mean the server already holds exactly this content, so the hash is
            // recorded and nothing is uploaded; a null download, taken as no server file, always
            // leads to an upload.
            if (remote != null && hash.equals(hash(remote))) {
                engine.setSyncedHash(data.getFileName(), hash);
                return null;
            }
            engine.upload(data.getFileName(), local);
            // Reached only after a successful upload, so the recorded hash matches what the server
            // now holds.
            engine.setSyncedHash(data.getFileName(), hash);
            return new SyncItem(flag, data.getName() + ": uploaded");
        } catch (IOException | RuntimeException e) {
            return failure(data, e);
        }
    }

    /** Download: the server file's entries are merged into the local data. */
    public SyncItem nextDownload() {
        DataSet data = data();
        try {
            byte[] remote = engine.download(data.getFileName());
            // Null is taken as no server file, which gives no item.
            if (remote == null) {
                return null;
            }
            int added = data.merge(remote);
            // Records the hash of the server content just merged, so a later nextChange sees that
            // same file as already merged.
            engine.setSyncedHash(data.getFileName(), hash(remote));
            // Zero new entries gives null even though the hash was still recorded.
            return added > 0 ? new SyncItem(flag, data.getName() + ": " + added + " downloaded") : null;
        } catch (IOException | RuntimeException e) {
            return failure(data, e);
        }
    }

    /** Deletion: the server file is removed. */
    public SyncItem nextDeletion() {
        DataSet data = data();
        try {
            // A false result gives no item and leaves the recorded hash as it was.
            if (!engine.remove(data.getFileName())) {
                return null;
            }
            // A null recorded hash never equals a hash string, so the next nextChange merges any
            // server file it finds.
            engine.setSyncedHash(data.getFileName(), null);
            return new SyncItem(flag, data.getName() + ": deleted on the server");
        } catch (IOException | RuntimeException e) {
            return failure(data, e);
        }
    }

    /**
     * Change sync: a server file changed since the last pass is merged in, then the merged local data is uploaded
     * when it differs from the server's.
     */
    public SyncItem nextChange() {
        DataSet data = data();
        try {
            byte[] remote = engine.download(data.getFileName());
            int added = 0;
            // Merges only when the server content differs from the hash recorded last time, so an
            // unchanged server file is not merged again.
            if (remote != null && !hash(remote).equals(engine.getSyncedHash(data.getFileName()))) {
                added = data.merge(remote);
            }
            // Exported after the merge, so the upload below carries both sides' entries.
            byte[] local = data.export();
            boolean uploaded = false;
            // Uploads when the server has no file or the merged local data differs from it.
            if (remote == null || !hash(local).equals(hash(remote))) {
                engine.upload(data.getFileName(), local);
                uploaded = true;
            }
            // Either way the local hash now equals what the server holds: just uploaded, or
            // already equal to remote.
            engine.setSyncedHash(data.getFileName(), hash(local));
            if (added == 0 && !uploaded) {
                return null;
            }
            String text = data.getName() + ":";
            if (added > 0) {
                text += " " + added + " downloaded";
            }
            if (uploaded) {
                // Example: 3 merged entries plus an upload give "Name: 3 downloaded, uploaded"; an
                // upload alone gives "Name: uploaded".
                text += (added > 0 ? "," : "") + " uploaded";
            }
            return new SyncItem(flag, text);
        } catch (IOException | RuntimeException e) {
            return failure(data, e);
        }
    }

    private SyncItem failure(DataSet data, Exception e) {
        timber.log.Timber.w(e);
        if (e instanceof AuthException) {
            return new SyncItem(flag, data.getName() + ": the server refused the user name or password");
        }
        return new SyncItem(flag, data.getName() + ": sync failed (" + e.getMessage() + ")");
    }

    public static String hash(byte[] data) {
        try {
            // SHA-256 as 64 lowercase hex digits; %02x prints a negative byte as its unsigned
            // value, so each byte gives exactly two digits.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // IllegalStateException is a RuntimeException, so the next* methods turn it into a
            // failure item.
            throw new IllegalStateException(e);
        }
    }
}
