/*
 * Stand-in for the ad platform's servers, which can't be had here: a JDK HTTP server on a loopback
 * port that serves, from the data files under stubs/data, the legacy placement strategy
 * (GET /strategy, the same template for every placement), each placement's ad as AdMaterial JSON
 * (GET /ad?placementId=..., 204 when the placement has no ad) and the ads' images, video and landing
 * page (GET /assets/NAME). Report and tracker GETs (/report, /track/...) get 200 and are kept in a
 * log that GET /log returns, one request URI a line. "{base}" in a data file becomes the server's
 * own base URL, and "{placementId}" the placementId that the request names.
 *
 * Run: java com.telrolin.stubs.AdPlatformStandIn PORT [DATA_DIR]
 */
package com.telrolin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdPlatformStandIn implements AutoCloseable {
    public final HttpServer server;
    public final Path dataDir;
    public final List<String> log = new CopyOnWriteArrayList<>();

    public AdPlatformStandIn(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/strategy", exchange -> {
            byte[] strategy = dataFile("strategy.json", exchange);
            send(exchange, strategy == null ? 404 : 200, strategy);
        });
        server.createContext("/ad", exchange -> {
            byte[] ad = dataFile("ads/" + query(exchange, "placementId") + ".json", exchange);
            send(exchange, ad == null ? 204 : 200, ad);
        });
        server.createContext("/assets/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/assets/".length());
            Path file = dataDir.resolve("assets").resolve(name).normalize();
            boolean found = file.startsWith(dataDir.resolve("assets")) && Files.isRegularFile(file);
            send(exchange, found ? 200 : 404, found ? Files.readAllBytes(file) : null);
        });
        server.createContext("/report", this::logged);
        server.createContext("/track/", this::logged);
        server.createContext("/log", exchange -> send(exchange, 200, String.join("\n", log).getBytes(StandardCharsets.UTF_8)));
        server.start();
    }

    public String baseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    private void logged(HttpExchange exchange) throws IOException {
        log.add(exchange.getRequestURI().toString());
        send(exchange, 200, null);
    }

    /** A data file with {base} and {placementId} replaced, or null when it does not exist. */
    private byte[] dataFile(String name, HttpExchange exchange) throws IOException {
        Path file = dataDir.resolve(name);
        String placementId = query(exchange, "placementId");
        if (!Files.isRegularFile(file) || placementId == null || !placementId.matches("[A-Za-z0-9._:-]+")) {
            return null;
        }
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("{base}", baseUrl())
                .replace("{placementId}", placementId).getBytes(StandardCharsets.UTF_8);
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return java.net.URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getRequestBody().readAllBytes();
        if (body == null || status == 204) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AdPlatformStandIn standIn = new AdPlatformStandIn(Integer.parseInt(args[0]),
                Paths.get(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("Ad platform stand-in at " + standIn.baseUrl());
    }
}
