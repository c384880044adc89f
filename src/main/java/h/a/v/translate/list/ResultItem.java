/*
 * Read-only accessors only; implementations decide how each value is produced.
 */
package h.a.v.translate.list;

/**
 * What a {@link ResultHolder} row shows: a title above an address, the scheme marked when it is secure.
 */
public interface ResultItem {
    String getUrl();

    String getTitle();

    boolean isSecure();
}
