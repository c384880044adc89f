/*
 * An IOException, so it travels through the same throws clauses as network failures yet can still
 * be caught on its own.
 */
package h.a.webdav.model;

import java.io.IOException;

/** The server refused the account's user name or password (HTTP 401/403). */
public class AuthException extends IOException {
    public AuthException(String message) {
        super(message);
    }
}
