// Stub: a small working WebDAV server (the outside server of the WebDAV sync, h.a.webdav), on loopback.
// It serves the files of one local folder under / with Basic authentication (one user name and password):
//   PROPFIND (Depth 0 or 1) -> 207 multistatus with resourcetype, getcontentlength, getlastmodified; 404 when missing
//   GET     -> the file (404 when missing)        PUT    -> writes the file (201/204; 409 when its folder is missing)
//   MKCOL   -> makes the folder (201; 405 when it exists, 409 when its parent is missing)
//   DELETE  -> removes the file or folder (204; 404 when missing)
//   wrong or missing credentials -> 401 with WWW-Authenticate: Basic
// The app reaches it through the sync account's server URL (set to http://127.0.0.1:PORT/ in tests).
// Run: java stubs/WebDavServer.java [port] [folder] [user] [password]   (defaults 8792, ./webdav-data, user, secret)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WebDavServer {
    private final HttpServer server;
    private final File root;
    private final String user;
    private final String password;

    public WebDavServer(int port, File root, String user, String password) throws IOException {
        this.root = root;
        this.user = user;
        this.password = password;
        root.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public WebDavServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The server URL, e.g. http://127.0.0.1:8792/ */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public File getRoot() {
        return root;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"webdav\"");
                send(ex, 401, null);
                return;
            }
            String path = URI.create(ex.getRequestURI().getRawPath()).getPath();
            File file = new File(root, path);
            if (!file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                send(ex, 403, null);
                return;
            }
            switch (ex.getRequestMethod()) {
                case "PROPFIND":
                    propfind(ex, path, file);
                    break;
                case "GET":
                    if (!file.isFile()) {
                        send(ex, 404, null);
                    } else {
                        send(ex, 200, Files.readAllBytes(file.toPath()));
                    }
                    break;
                case "PUT":
                    if (!file.getParentFile().isDirectory() || file.isDirectory()) {
                        send(ex, 409, null);
                        break;
                    }
                    boolean existed = file.exists();
                    try (InputStream in = ex.getRequestBody()) {
                        Files.write(file.toPath(), in.readAllBytes());
                    }
                    send(ex, existed ? 204 : 201, null);
                    break;
                case "MKCOL":
                    if (file.exists()) {
                        send(ex, 405, null);
                    } else if (!file.getParentFile().isDirectory()) {
                        send(ex, 409, null);
                    } else {
                        send(ex, file.mkdir() ? 201 : 500, null);
                    }
                    break;
                case "DELETE":
                    if (!file.exists() || file.equals(root)) {
                        send(ex, 404, null);
                    } else {
                        delete(file);
                        send(ex, 204, null);
                    }
                    break;
                default:
                    send(ex, 405, null);
            }
        } finally {
            ex.close();
        }
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        return decoded.equals(user + ":" + password);
    }

    private void propfind(HttpExchange ex, String path, File file) throws IOException {
        if (!file.exists()) {
            send(ex, 404, null);
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<d:multistatus xmlns:d=\"DAV:\">\n");
        response(xml, path, file);
        if (file.isDirectory() && !"0".equals(ex.getRequestHeaders().getFirst("Depth"))) {
            File[] children = file.listFiles();
            if (children != null) {
                String base = path.endsWith("/") ? path : path + "/";
                for (File child : children) {
                    response(xml, base + child.getName() + (child.isDirectory() ? "/" : ""), child);
                }
            }
        }
        xml.append("</d:multistatus>\n");
        ex.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        send(ex, 207, xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void response(StringBuilder xml, String href, File file) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        xml.append("<d:response><d:href>").append(href.replace("&", "&amp;").replace("<", "&lt;"))
                .append("</d:href><d:propstat><d:prop>")
                .append(file.isDirectory() ? "<d:resourcetype><d:collection/></d:resourcetype>" : "<d:resourcetype/>")
                .append("<d:getcontentlength>").append(file.isDirectory() ? 0 : file.length()).append("</d:getcontentlength>")
                .append("<d:getlastmodified>").append(format.format(new Date(file.lastModified())))
                .append("</d:getlastmodified></d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>\n");
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        if (body == null || body.length == 0) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8792;
        File folder = new File(args.length > 1 ? args[1] : "webdav-data");
        String user = args.length > 2 ? args[2] : "user";
        String password = args.length > 3 ? args[3] : "secret";
        WebDavServer server = new WebDavServer(port, folder, user, password).start();
        System.out.println("WebDAV server on " + server.getUrl() + " serving " + folder.getAbsolutePath());
    }
}
