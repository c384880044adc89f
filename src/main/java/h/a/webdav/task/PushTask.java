/*
 * A SyncTask that holds any DataSet and returns it from data(); the transfer logic is all
 * SyncTask's.
 */
package h.a.webdav.task;

import h.a.webdav.model.SyncEngine;

/** Sync of the home shortcuts (type 0x40). */
public class PushTask extends SyncTask {
    public final DataSet source;

    public PushTask(int flag, DataSet source, SyncEngine engine) {
        super(flag, engine);
        this.source = source;
    }

    @Override
    protected DataSet data() {
        return source;
    }
}
