/*
 * Blocking HTTP helper shared by the request classes. get() and post() set the same timeouts, send
 * the request and then go through read(). read() turns any status outside 2xx into an IOException
 * and otherwise returns the body decoded as UTF-8 and trimmed. The connection is disconnected in
 * finally whether reading succeeds or throws.
 */
package app.browser.ui.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Plain HTTP text requests for the account and update clients (blocking; call off the main thread).
 */
final class HttpText {
    /**
     * Applied to both connecting and reading, so one call can block for roughly twice this.
     */
    static final int TIMEOUT_MS = 15000;

    private HttpText() {
    }

    /** GET; the body of a 2xx reply, else an IOException. */
    static String get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            return read(conn);
        } finally {
            conn.disconnect();
        }
    }

    /** POST of a form; entries with a null value are left out. */
    static String post(String url, Map<String, String> form) throws IOException {
        StringBuilder body = new StringBuilder();
        // Pairs are URL-encoded as UTF-8 and joined with & in the map's iteration order; for
        // example {"a": "1 2", "b": null} gives "a=1+2". A null key is skipped the same way.
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) {
                continue;
            }
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        // Encoded before connecting so the exact byte count is known for fixed-length streaming.
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The body is then sent with a Content-Length instead of being buffered or chunked, so
            // exactly bytes.length bytes must be written.
            conn.setFixedLengthStreamingMode(bytes.length);
            // Closing the stream finishes the upload before read() asks for the status.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(bytes);
            }
            return read(conn);
        } finally {
            conn.disconnect();
        }
    }

    private static String read(HttpURLConnection conn) throws IOException {
        // Blocks until the server's status line arrives; a 204 or a 301 both end in the exception
        // below.
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            throw new IOException("HTTP " + code);
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read reports the end of the stream.
            while ((n = in.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
            }
            // Trimming drops surrounding whitespace such as a trailing newline, so callers get the
            // bare text.
            return new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
        }
    }
}
