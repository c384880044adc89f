/*
 * Contract for an object that holds one sync account and hands out lists of pending download,
 * upload, deletion and change items, plus a latest modification time.
 */
package h.a.webdav.sync;

import h.a.webdav.model.SyncAccount;
import h.a.webdav.task.SyncItem;

import java.util.List;

public interface SyncSource {


    SyncAccount getAccount();


    void setAccount(SyncAccount account);


    long getLastModified();


    List<SyncItem> getDownloads(boolean background);


    List<SyncItem> getUploads(boolean background);


    List<SyncItem> getDeletions(boolean background);



    List<SyncItem> getChanges(boolean background);

}
