// Stub: the update-check service (a small working replacement on loopback, for tests and local runs).
// Answers GET /version with {"version": "<latest>", "url": "<download page>"}; the app's
// app.browser.update.UpdateChecker compares that version with its own. The app reaches it through the setting
// "update_server" (SharedPreferences "services"; default http://localhost:8790/).
// Run: java stubs/UpdateServer.java [port] [latestVersion]   (defaults 8790 and 5.3.0)
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {
    private final HttpServer server;
    private volatile String latestVersion;

    public UpdateServer(int port, String latestVersion) throws IOException {
        this.latestVersion = latestVersion;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/version", exchange -> {
            String body = "{\"version\":\"" + this.latestVersion + "\",\"url\":\"http://127.0.0.1:"
                    + getPort() + "/download\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    public UpdateServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base address the app's "update_server" setting should hold. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void setLatestVersion(String version) {
        latestVersion = version;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8790;
        String version = args.length > 1 ? args[1] : "5.3.0";
        UpdateServer server = new UpdateServer(port, version).start();
        System.out.println("update stub on " + server.getBaseUrl() + " (latest " + version + ")");
    }
}
