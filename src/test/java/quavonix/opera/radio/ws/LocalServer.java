package quavonix.opera.radio.ws;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** An HTTP server on this machine's loopback that the tests start: each path answers a fixed body. */
final class LocalServer implements AutoCloseable {
    private final HttpServer server;

    /** The port that the app's own station data names on this machine (res/values/arrays.xml). */
    static final int APP_PORT = 47068;

    LocalServer() throws IOException {
        this(0);
    }

    LocalServer(int port) throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
        server.start();
    }

    LocalServer serve(String path, String contentType, byte[] body) {
        return serve(path, contentType, body, () -> { });
    }

    /** Serves the body, running the hook once the headers are sent. */
    LocalServer serve(String path, String contentType, byte[] body, Runnable hook) {
        // createContext refuses a path that already has a handler, so serving a path again first
        // removes the old one.
        remove(path);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A zero-length body makes HttpExchange use chunked encoding; the stream is still
            // closed with nothing written.
            exchange.sendResponseHeaders(200, body.length);
            // The hook runs on the server's thread, before any of the body is written.
            hook.run();
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    LocalServer serve(String path, String contentType, String body) {
        return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /** The path answers 404 from now on. */
    void remove(String path) {
        try {
            // removeContext throws IllegalArgumentException for a path with no handler.
            server.removeContext(path);
        } catch (IllegalArgumentException e) {
            // it wasn't served
        }
    }

    String url(String path) {
        // Reads the bound port, which is the picked one when 0 was asked for.
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
