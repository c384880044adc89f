package app.core.sync.model;

/**
 * What a sync account carries: the connection settings of its server (a {@link h.a.webdav.model.Account}).
 */
public interface SyncPayload {
}
