package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The remote host of the track arrays (media.example.test, see src/test/resources/hosts) on 127.0.0.1:18089. */
public class TestHttpServer implements AutoCloseable {
    public static final String BASE = "http://media.example.test:18089";
    private final HttpServer server;

    public TestHttpServer() throws IOException {
        // The port is fixed, so only one instance can be bound at a time; a second construction
        // fails with an IOException until the first is closed.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18089), 0);
        server.start();
    }

    /** Serves body with the content type; delayMs pauses between 1 KiB chunks (a slow download). */
    public TestHttpServer serve(String path, int code, String contentType, byte[] body, long delayMs) {
        // HttpServer contexts match by path prefix, so "/audio/" answers every path below it.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // A 2500-byte body is sent as 1024, 1024 and 452 bytes. The flush after each chunk
                // lets the client read each chunk during the delay.
                for (int i = 0; i < body.length; i += 1024) {
                    out.write(body, i, Math.min(1024, body.length - i));
                    out.flush();
                    if (delayMs > 0) Thread.sleep(delayMs);
                }
            } catch (InterruptedException | IOException ignored) {
            }
        });
        return this;
    }

    public TestHttpServer serve(String path, String contentType, String body) {
        return serve(path, 200, contentType, body.getBytes(StandardCharsets.UTF_8), 0);
    }

    @Override
    public void close() {
        // A delay of 0 stops without waiting for exchanges that are still running.
        server.stop(0);
    }
}
