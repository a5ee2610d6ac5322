/*
 * A JDK HttpServer on a free loopback port for tests. Every request on any path is recorded in
 * requests with its method, URI, headers and full body. It is then answered with the next status
 * queued in nextStatuses, or with status when the queue is empty. The body comes from files when
 * the path matches exactly, otherwise from responseBody. Tests set these public fields, point
 * clients at url(path), poll with await or eventually, and stop the server at once with close.
 */
package com.telrolin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/** Test HTTP server on a free loopback port that records every request and answers status and responseBody. */
public final class LoopbackServer implements AutoCloseable {
    public static final class Request {
        public final String method;
        public final String uri;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(String method, String uri, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /**
     * Each request takes one queued status. Queue 503 then 200 and the first two requests get
     * those codes; later ones get status.
     */
    public final ArrayDeque<Integer> nextStatuses = new ArrayDeque<>();
    public volatile int status = 200;
    public volatile String responseBody = "{}";
    /** Bodies served by path instead of responseBody. */
    public final Map<String, byte[]> files = new java.util.concurrent.ConcurrentHashMap<>();
    private final HttpServer server;

    public LoopbackServer() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back. Backlog 0 uses the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                // The whole request body is read before answering, so the recorded body is
                // complete.
                in.transferTo(body);
            }
            requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                    exchange.getRequestHeaders(), body.toByteArray()));
            Integer status;
            synchronized (nextStatuses) {
                status = nextStatuses.poll();
            }
            byte[] file = files.get(exchange.getRequestURI().getPath());
            // files is keyed by path without the query, so "/a.jpg?x=1" is served
            // files.get("/a.jpg").
            byte[] out = file != null ? file : responseBody.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status == null ? this.status : status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    /** Waits up to 10 s until count requests match, and returns the matches. */
    public List<Request> await(Predicate<Request> match, int count) throws InterruptedException {
        // On timeout the partial list is returned rather than an exception thrown, so callers must
        // check its size.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            List<Request> found = new CopyOnWriteArrayList<>();
            for (Request request : requests) {
                if (match.test(request)) {
                    found.add(request);
                }
            }
            if (found.size() >= count || System.currentTimeMillis() > deadline) {
                return found;
            }
            Thread.sleep(20);
        }
    }

    /** Waits up to 10 s for the condition. */
    public static boolean eventually(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // The condition is evaluated once more after the loop, so the result reflects the moment
        // of return.
        return condition.getAsBoolean();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
