/*
 * Each transfer opens a fresh HttpURLConnection through open, which sets the method, timeouts and
 * headers. The response code then goes to check, so 401 and 403 become AuthException and other
 * non-2xx codes IOException. upload first runs ensureFolder, which remembers success in memory for
 * this engine's lifetime. Sync state lives in a SharedPreferences file named after the account id,
 * so engines built with the same id share hashes and the last sync time.
 */
package h.a.webdav.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.browser.env.AppEnvironment;

/**
 * WebDAV client of one account: files live in the folder host + remotePath (created with MKCOL when PROPFIND
 * does not find it), read with GET, written with PUT, removed with DELETE; Basic authentication. The sync state
 * (content hashes, last sync time) is kept in SharedPreferences per account id.
 */
public class WebDavEngine implements SyncEngine {
    /**
     * Applied to both connecting and reading, so a stalled server fails a call after about 15
     * seconds per phase.
     */
    private static final int TIMEOUT_MS = 15000;

    public final String id;
    public final Account account;
    /** The program's secret for this client; sent as the client id header so servers can tell clients apart. */
    public final String secret;
    private final SharedPreferences state;
    /**
     * In memory only: a new engine checks the folder again on its first upload.
     */
    private boolean folderChecked;

    public WebDavEngine(String id, Account account, String secret) {
        this.id = id;
        this.account = account;
        this.secret = secret;
        this.state = AppEnvironment.getSyncContext().getSharedPreferences("webdav_sync_" + id, Context.MODE_PRIVATE);
    }

    @Override
    public void reset() {
        state.edit().clear().apply();
        // Cleared too, so the next upload checks the folder again, which matters when the host or
        // path changed.
        folderChecked = false;
    }

    @Override
    public void markSynced() {
        state.edit().putLong("lastSynced", System.currentTimeMillis()).apply();
    }

    @Override
    public long getLastSynced() {
        return state.getLong("lastSynced", 0L);
    }

    @Override
    public String getSyncedHash(String name) {
        return state.getString("hash:" + name, null);
    }

    @Override
    public void setSyncedHash(String name, String hash) {
        // Every finished transfer or check counts as a sync.
        state.edit().putString("hash:" + name, hash).putLong("lastSynced", System.currentTimeMillis()).apply();
    }

    /** The folder URL without a trailing slash. */
    public String folderUrl() {
        // Trims and strips trailing slashes, then appends remotePath as is: host "srv/" with "/a"
        // gives "srv/a", and with "" gives "srv". remotePath must therefore start with "/" or be
        // empty.
        String host = account.getHost().trim();
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host + account.getRemotePath();
    }

    @Override
    public byte[] download(String name) throws IOException {
        HttpURLConnection c = open("GET", folderUrl() + "/" + name);
        try {
            int code = c.getResponseCode();
            // A missing file is an answer, not an error; every other non-2xx code throws in check.
            if (code == 404) {
                return null;
            }
            check(c, code);
            return readAll(c.getInputStream());
        } finally {
            c.disconnect();
        }
    }

    @Override
    public void upload(String name, byte[] data) throws IOException {
        ensureFolder();
        HttpURLConnection c = open("PUT", folderUrl() + "/" + name);
        try {
            c.setDoOutput(true);
            // Fixed-length mode streams the bytes without buffering them and sends Content-Length;
            // the response is checked only after the body is written.
            c.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(data);
            }
            check(c, c.getResponseCode());
        } finally {
            c.disconnect();
        }
    }

    @Override
    public boolean remove(String name) throws IOException {
        HttpURLConnection c = open("DELETE", folderUrl() + "/" + name);
        try {
            int code = c.getResponseCode();
            // 404 means there was nothing to delete, so it returns false.
            if (code == 404) {
                return false;
            }
            check(c, code);
            return true;
        } finally {
            c.disconnect();
        }
    }

    /** PROPFIND (depth 0) on the folder; when missing, MKCOL for each level of remotePath. */
    public void ensureFolder() throws IOException {
        if (folderChecked) {
            return;
        }
        if (!exists(folderUrl() + "/")) {
            // Removing remotePath from the end leaves the host without trailing slashes, the point
            // the folders are built from.
            String base = folderUrl().substring(0, folderUrl().length() - account.getRemotePath().length());
            StringBuilder path = new StringBuilder(base);
            // Builds the path one level at a time: for "/a/b" it checks srv/a/ and then srv/a/b/,
            // creating each level that PROPFIND reports missing. Empty parts from a leading or
            // doubled slash are skipped.
            for (String part : account.getRemotePath().split("/")) {
                if (part.isEmpty()) {
                    continue;
                }
                path.append('/').append(part);
                if (!exists(path + "/")) {
                    HttpURLConnection c = open("MKCOL", path + "/");
                    try {
                        check(c, c.getResponseCode());
                    } finally {
                        c.disconnect();
                    }
                }
            }
        }
        // Set only after every step has succeeded; an exception leaves it false, so the next
        // upload retries.
        folderChecked = true;
    }

    private boolean exists(String url) throws IOException {
        HttpURLConnection c = open("PROPFIND", url);
        try {
            // Must be set before getResponseCode connects; depth 0 asks about the folder itself,
            // not its children.
            c.setRequestProperty("Depth", "0");
            int code = c.getResponseCode();
            if (code == 404) {
                return false;
            }
            check(c, code);
            // Any 2xx, such as the 207 a PROPFIND usually returns, means the resource exists.
            return true;
        } finally {
            c.disconnect();
        }
    }

    private HttpURLConnection open(String method, String url) throws IOException {
        // openConnection does not connect yet, so the method and headers below can still be set.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        setMethod(c, method);
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        c.setUseCaches(false);
        // Basic authentication: user "a" with password "b" sends "Basic YTpi"; NO_WRAP keeps the
        // value on one line.
        String credentials = account.getUser() + ":" + account.getPassword();
        c.setRequestProperty("Authorization", "Basic "
                + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        // Sent only when a non-empty value was given.
        if (secret != null && !secret.isEmpty()) {
            c.setRequestProperty("X-Client-Id", secret);
        }
        return c;
    }

    private static void check(HttpURLConnection c, int code) throws IOException {
        // Tested before the range check, since 401 and 403 lie outside 2xx and would otherwise
        // become a plain IOException.
        if (code == 401 || code == 403) {
            throw new AuthException("HTTP " + code);
        }
        // Any code outside 200 to 299, such as 301 or 500, throws with the code and the URL.
        if (code < 200 || code >= 300) {
            throw new IOException("HTTP " + code + " " + c.getURL());
        }
    }

    /**
     * HttpURLConnection only accepts the HTTP/1.1 methods, so WebDAV's PROPFIND and MKCOL are written into its
     * method field: by reflection (Android), or through sun.misc.Unsafe where java.net is closed to reflection
     * (JDK 9+). Plain-http connections only on the JDK (its https connection wraps a delegate).
     */
    static void setMethod(HttpURLConnection c, String method) throws IOException {
        try {
            // Works for GET, PUT and DELETE; PROPFIND and MKCOL raise ProtocolException and take
            // the field route.
            c.setRequestMethod(method);
            return;
        } catch (ProtocolException unsupported) {
            // falls through to the field
        }
        try {
            Field field = HttpURLConnection.class.getDeclaredField("method");
            try {
                field.setAccessible(true);
                field.set(c, method);
            } catch (RuntimeException closed) {
                Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
                theUnsafe.setAccessible(true);
                Object unsafe = theUnsafe.get(null);
                long offset = (Long) unsafe.getClass().getMethod("objectFieldOffset", Field.class).invoke(unsafe, field);
                unsafe.getClass().getMethod("putObject", Object.class, long.class, Object.class)
                        .invoke(unsafe, c, offset, method);
            }
        } catch (ReflectiveOperationException e) {
            throw new IOException("HTTP method " + method + " is not available", e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // try-with-resources closes the stream even when reading fails; the whole body is copied
        // into memory in 8 KiB chunks.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
