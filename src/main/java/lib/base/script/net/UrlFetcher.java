/*
 * Downloads a URL with HttpURLConnection and follows redirects itself, opening a new connection
 * for each hop. fetchBytes returns the whole body of the first 2xx answer, and fetch decodes it as
 * UTF-8.
 */
package lib.base.script.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking HTTP GET used for user-script installs and updates, their @require files and filter
 * list downloads. Call it off the main thread.
 */
public final class UrlFetcher {
    /**
     * Used for both connect and read timeouts, so one slow step fails after 15 seconds, but the
     * total time across redirects can add up.
     */
    private static final int TIMEOUT_MS = 15000;
    private static final int MAX_REDIRECTS = 5;

    private UrlFetcher() {
    }

    /**
     * Returns the body of a 2xx answer as UTF-8 text; throws IOException for other answers or
     * network errors.
     */
    public static String fetch(String url) throws IOException {
        return new String(fetchBytes(url), StandardCharsets.UTF_8);
    }

    public static byte[] fetchBytes(String url) throws IOException {
        if (url == null || url.isEmpty()) {
            throw new IOException("no url");
        }
        String current = url;
        // Allows up to six requests: the first one plus five redirects.
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Redirects are followed in this loop, so the hop count is capped at MAX_REDIRECTS.
            connection.setInstanceFollowRedirects(false);
            try {
                int code = connection.getResponseCode();
                // A 3xx answer with no Location header falls through to the error below.
                if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null) {
                    current = new URL(new URL(current), connection.getHeaderField("Location")).toString();
                    continue;
                }
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for " + current);
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    // The whole body is kept in memory; there is no size limit.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    return out.toByteArray();
                }
            } finally {
                // Runs after continue, return and exceptions alike, so each hop's connection is
                // always released.
                connection.disconnect();
            }
        }
        throw new IOException("too many redirects for " + url);
    }
}
