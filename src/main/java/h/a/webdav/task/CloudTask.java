/*
 * A SyncTask that uses its CloudClient as the DataSet for every transfer made by the base class.
 */
package h.a.webdav.task;

import h.a.cloud.client.CloudClient;
import h.a.webdav.model.SyncEngine;

/** Sync of the browsing history (type 0x20) through its CloudClient. */
public class CloudTask extends SyncTask {
    public final CloudClient client;

    public CloudTask(int flag, SyncEngine engine, CloudClient client) {
        super(flag, engine);
        this.client = client;
    }

    @Override
    protected DataSet data() {
        return client;
    }
}
