// Stand-in for the app's content server: serves stubs/content over HTTPS and answers the admin and user logins from stubs/users.json.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ContentServer {
    public static final int DEFAULT_PORT = 8443;
    private static final Map<String, String> TYPES = Map.of("plist", "application/x-plist", "xml", "application/xml",
            "json", "application/json", "pdf", "application/pdf", "zip", "application/zip", "jpg", "image/jpeg",
            "png", "image/png", "mp4", "video/mp4", "mp3", "audio/mpeg", "html", "text/html");

    private final HttpsServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Path content, users;

    private ContentServer(int port, Path dir) throws Exception {
        content = dir.resolve("content").toAbsolutePath().normalize();
        users = dir.resolve("users.json");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("server.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts on the port with the files of the folder given by -Dcontentserver.dir (default "stubs", from the working directory). */
    public static ContentServer start(int port) throws Exception {
        return start(port, Paths.get(System.getProperty("contentserver.dir", "stubs")));
    }

    public static ContentServer start(int port, Path dir) throws Exception {
        ContentServer s = new ContentServer(port, dir);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Content server on https://localhost:" + (args.length > 0 ? args[0] : DEFAULT_PORT));
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String[] seg = ex.getRequestURI().getRawPath().substring(1).split("/", -1);
            String method = ex.getRequestMethod();
            if (seg.length == 4 && seg[0].equals("login") && seg[1].equals("admin") && method.equals("GET")) {
                send(ex, 200, "application/json", admin(decode(seg[2]), decode(seg[3])).getBytes(StandardCharsets.UTF_8));
            } else if (seg.length == 3 && seg[0].equals("login") && seg[1].equals("user") && method.equals("POST")) {
                Map<String, String> form = new HashMap<>();
                for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) form.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
                send(ex, 200, "application/json", user(decode(seg[2]), form.get("username"), form.get("password")).getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") || method.equals("HEAD")) {
                Path file = content.resolve(decode(ex.getRequestURI().getRawPath()).substring(1)).normalize();
                if (!file.startsWith(content) || !Files.isRegularFile(file)) {
                    send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String name = file.getFileName().toString();
                ex.getResponseHeaders().set("Content-Type", TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1).toLowerCase(), "application/octet-stream"));
                ex.sendResponseHeaders(200, method.equals("HEAD") ? -1 : Files.size(file));
                if (method.equals("GET")) Files.copy(file, ex.getResponseBody());
            } else {
                send(ex, 405, "text/plain", new byte[0]);
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** [{"Application":[{"slug":..},..]}] for an admin with these credentials, [] otherwise. */
    private String admin(String login, String password) throws IOException {
        for (Object o : (List<?>) readUsers().get("admins")) {
            Map<?, ?> a = (Map<?, ?>) o;
            if (login.equals(a.get("login")) && password.equals(a.get("password"))) {
                StringBuilder sb = new StringBuilder("[{\"Application\":[");
                for (Object slug : (List<?>) a.get("applications")) sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append("{\"slug\":\"").append(slug).append("\"}");
                return sb.append("]}]").toString();
            }
        }
        return "[]";
    }

    /** The subscription period of this subscriber of the application, or 0. */
    private String user(String app, String login, String password) throws IOException {
        for (Object o : (List<?>) readUsers().get("subscribers")) {
            Map<?, ?> u = (Map<?, ?>) o;
            if (app.equals(u.get("application")) && u.get("login").equals(login) && u.get("password").equals(password))
                return "{\"start_date\":\"" + u.get("start_date") + "\",\"end_date\":\"" + u.get("end_date") + "\"}";
        }
        return "0";
    }

    private Map<?, ?> readUsers() throws IOException {
        return (Map<?, ?>) new Json(Files.readString(users)).value();
    }

    /** Reads the JSON of users.json: objects, arrays, strings (with escapes), numbers, true, false, null. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            char c = skip();
            if (c == '{' || c == '[') {
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                for (i++; skip() != (c == '{' ? '}' : ']'); ) {
                    if (c == '{') {
                        String k = (String) value();
                        skip();
                        i++;
                        m.put(k, value());
                    } else {
                        l.add(value());
                    }
                    if (skip() == ',') i++;
                }
                i++;
                return c == '{' ? m : l;
            }
            StringBuilder sb = new StringBuilder();
            if (c == '"') {
                for (i++; s.charAt(i) != '"'; i++) {
                    char d = s.charAt(i);
                    if (d == '\\') {
                        d = s.charAt(++i);
                        if (d == 'u') d = (char) Integer.parseInt(s.substring(i + 1, (i += 4) + 1), 16);
                        else if (d == 'n' || d == 't') d = d == 'n' ? '\n' : '\t';
                    }
                    sb.append(d);
                }
                i++;
                return sb.toString();
            }
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) sb.append(s.charAt(i++));
            String w = sb.toString();
            return w.equals("null") ? null : w.equals("true") || w.equals("false") ? (Object) Boolean.valueOf(w) : Double.valueOf(w);
        }

        private char skip() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }
    }
}
