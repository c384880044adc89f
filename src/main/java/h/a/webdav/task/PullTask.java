/*
 * A SyncTask over the DataSet it is given; all four sync passes come from SyncTask unchanged.
 */
package h.a.webdav.task;

import h.a.webdav.model.SyncEngine;

/** Sync of the bookmarks (type 0x10). */
public class PullTask extends SyncTask {
    public final DataSet source;

    public PullTask(int flag, DataSet source, SyncEngine engine) {
        super(flag, engine);
        this.source = source;
    }

    @Override
    protected DataSet data() {
        return source;
    }
}
