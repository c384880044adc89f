// Stub: the account (bookmark sync) service - a plain stand-in for a sign-in service, on loopback.
// It accepts the registered names with their passwords and refuses others. The app reaches it through the setting
// "account_server" (SharedPreferences "services"; see app.browser.data.server.ServerConfig; default
// http://localhost:8791/). Passwords travel as the lower-case hex SHA-256 the app's PasswordHasher makes.
//   GET  /login?name=N&psw=H     -> "0" when N is registered with that password, else "1"
//   GET  /download?name=N&psw=H  -> the bookmark data last uploaded for N ("" when none or refused)
//   POST /upload (form name, psw, bookmark, device..., or op=delete) -> "0"; 403 when refused
//   GET  /register?name=N&psw=H  -> "0" (adds the account; for local runs)
//   GET  /terms.html, /privacy.html -> the two policy pages the login dialog links to
// Run: java stubs/AccountServer.java [port] [name:password ...]   (default port 8791)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AccountServer {
    private final HttpServer server;
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> uploads = new ConcurrentHashMap<>();

    public AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/login", ex -> {
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            reply(ex, 200, isValid(q) ? "0" : "1");
        });
        server.createContext("/download", ex -> {
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            Map<String, String> data = isValid(q) ? uploads.get(q.get("name")) : null;
            String bookmark = data == null ? null : data.get("bookmark");
            reply(ex, 200, bookmark == null ? "" : bookmark);
        });
        server.createContext("/upload", ex -> {
            Map<String, String> form = parse(readBody(ex));
            if (!isValid(form)) {
                reply(ex, 403, "1");
                return;
            }
            if ("delete".equals(form.get("op"))) {
                accounts.remove(form.get("name"));
                uploads.remove(form.get("name"));
            } else {
                uploads.put(form.get("name"), form);
            }
            reply(ex, 200, "0");
        });
        server.createContext("/register", ex -> {
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            if (q.get("name") == null || q.get("psw") == null) {
                reply(ex, 400, "1");
                return;
            }
            accounts.put(q.get("name"), q.get("psw"));
            reply(ex, 200, "0");
        });
        server.createContext("/terms.html", ex -> reply(ex, 200,
                "<html><body><h1>Terms of service</h1><p>Stand-in terms page of the account stub.</p></body></html>"));
        server.createContext("/privacy.html", ex -> reply(ex, 200,
                "<html><body><h1>Privacy policy</h1><p>Stand-in privacy page of the account stub.</p></body></html>"));
    }

    public AccountServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base address the app's "account_server" setting should hold. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** Registers a name with its (plain) password. */
    public AccountServer register(String name, String password) {
        accounts.put(name, hash(password));
        return this;
    }

    public boolean hasAccount(String name) {
        return accounts.containsKey(name);
    }

    /** The form last uploaded for the name, or null. */
    public Map<String, String> getUpload(String name) {
        return uploads.get(name);
    }

    private boolean isValid(Map<String, String> q) {
        String name = q.get("name");
        String psw = q.get("psw");
        return name != null && psw != null && psw.equals(accounts.get(name));
    }

    static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
            }
            return buf.toString(StandardCharsets.UTF_8);
        }
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type",
                body.startsWith("<html>") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } else {
            ex.close();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8791;
        AccountServer server = new AccountServer(port);
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split(":", 2);
            if (pair.length == 2) {
                server.register(pair[0], pair[1]);
            }
        }
        server.start();
        System.out.println("account stub on " + server.getBaseUrl());
    }
}
