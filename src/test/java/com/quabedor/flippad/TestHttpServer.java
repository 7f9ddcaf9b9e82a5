package com.quabedor.flippad;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A plain HTTP server for the tests' own files: it sends each whole, or half of it and then drops the connection, as a lost network does. */
public final class TestHttpServer {
    private static final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> dropped = new ConcurrentHashMap<>();
    private static HttpServer server;

    private TestHttpServer() {
    }

    /** Serves body at path (dropped halfway if drop); returns its URL. */
    public static synchronized String serve(String path, byte[] body, boolean drop) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", TestHttpServer::handle);
            server.start();
        }
        bodies.put(path, body);
        dropped.put(path, drop);
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = bodies.get(path);
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        boolean drop = dropped.get(path);
        ex.sendResponseHeaders(200, drop ? 0 : body.length); // 0: chunked, which the client knows to be cut short
        ex.getResponseBody().write(body, 0, drop ? body.length / 2 : body.length);
        ex.getResponseBody().flush();
        if (drop) throw new IOException("connection dropped"); // the server closes the connection without ending the body
        ex.close();
    }
}
