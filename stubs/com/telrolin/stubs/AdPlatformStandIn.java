/*
 * Stand-in for the ad platform's servers, which can't be had here: a JDK HTTP server on a loopback
 * port that serves, from the data files under stubs/data, the legacy placement strategy
 * (GET /strategy, the same template for every placement), each placement's ad as AdMaterial JSON
 * (GET /ad?placementId=..., 204 when the placement has no ad) and the ads' images, video and landing
 * page (GET /assets/NAME). Report and tracker GETs (/report, /track/...) get 200 and are kept in a
 * log that GET /log returns, one request URI a line. "{base}" in a data file becomes the server's
 * own base URL, and "{placementId}" the placementId that the request names.
 *
 * For SDK V2 it answers POST /v2/session (a SessionResponse with a fresh token for an app of
 * data/v2/apps.properties), GET /v2/config (data/v2/config.json as a ConfigResponse, or
 * not_modified when the configVersion asked for is current), GET /v2/ads (the same ad files) and
 * POST /v2/events (gzipped EventBatch, kept in v2Events). Each V2 request must carry a valid
 * X-Wbt-Signature: the app token signs the session request, the issued token the others; a bad
 * one gets 401.
 *
 * Run: java com.telrolin.stubs.AdPlatformStandIn PORT [DATA_DIR]
 */
package com.telrolin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telrolin.core.protocol.SdkV2ConfigStore;
import com.telrolin.core.protocol.SdkV2Signer;
import com.telrolin.protocol.v2.WbtSdkV2Android;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public final class AdPlatformStandIn implements AutoCloseable {
    public final HttpServer server;
    public final Path dataDir;
    public final List<String> log = new CopyOnWriteArrayList<>();
    public final List<WbtSdkV2Android.AdEvent> v2Events = new CopyOnWriteArrayList<>();
    /** Issued SDK V2 tokens. */
    public final Map<String, String> v2Tokens = new ConcurrentHashMap<>();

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
        server.createContext("/v2/session", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            WbtSdkV2Android.SessionRequest request = WbtSdkV2Android.SessionRequest.parseFrom(body);
            Properties apps = new Properties();
            apps.load(new ByteArrayInputStream(Files.readAllBytes(dataDir.resolve("v2/apps.properties"))));
            String appToken = apps.getProperty(request.getAppId());
            if (appToken == null || !signed(exchange, body, null, appToken)) {
                send(exchange, 401, null);
                return;
            }
            String token = UUID.randomUUID().toString();
            v2Tokens.put(token, request.getAppId());
            JSONObject config = v2Config();
            JSONObject policy = config.optJSONObject("bootstrapPolicy");
            long now = System.currentTimeMillis();
            send(exchange, 200, WbtSdkV2Android.SessionResponse.newBuilder().setAccessToken(token)
                    .setExpiresAtMs(now + 3_600_000L).setConfigVersion(config.optString("configVersion"))
                    .setServerTimeMs(now).setTestMode(request.getTestMode())
                    .setBootstrapPolicy(WbtSdkV2Android.BootstrapPolicy.newBuilder()
                            .setPolicyTtlSeconds(policy.optInt("policyTtlSeconds"))
                            .setEventEndpoint(policy.optString("eventEndpoint"))
                            .setRequestTimeoutMs(policy.optInt("requestTimeoutMs"))
                            .setEventReportTimeoutMs(policy.optInt("eventReportTimeoutMs"))
                            .setMaxRetryCount(policy.optInt("maxRetryCount"))
                            .setRetryBaseDelayMs(policy.optInt("retryBaseDelayMs"))
                            .setLogLevel(policy.optString("logLevel"))
                            .setTestModeAllowed(policy.optBoolean("testModeAllowed")))
                    .build().toByteArray());
        });
        server.createContext("/v2/config", exchange -> {
            if (!signedWithToken(exchange, exchange.getRequestBody().readAllBytes())) {
                send(exchange, 401, null);
                return;
            }
            JSONObject config = v2Config();
            boolean unchanged = config.optString("configVersion").equals(query(exchange, "configVersion"));
            log.add(exchange.getRequestURI() + (unchanged ? " not-modified" : " full"));
            WbtSdkV2Android.ConfigResponse.Builder response = WbtSdkV2Android.ConfigResponse.newBuilder()
                    .setConfigVersion(config.optString("configVersion"))
                    .setCacheTtlSeconds(config.optInt("cacheTtlSeconds")).setNotModified(unchanged);
            JSONArray placements = config.optJSONArray("placements");
            for (int i = 0; !unchanged && i < placements.length(); i++) {
                response.addPlacements(placement(placements.optJSONObject(i)));
            }
            send(exchange, 200, response.build().toByteArray());
        });
        server.createContext("/v2/ads", exchange -> {
            if (!signedWithToken(exchange, exchange.getRequestBody().readAllBytes())) {
                send(exchange, 401, null);
                return;
            }
            byte[] ad = dataFile("ads/" + query(exchange, "placementId") + ".json", exchange);
            send(exchange, ad == null ? 204 : 200, ad);
        });
        server.createContext("/v2/events", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!signedWithToken(exchange, body)) {
                send(exchange, 401, null);
                return;
            }
            v2Events.addAll(WbtSdkV2Android.EventBatch.parseFrom(
                    new GZIPInputStream(new ByteArrayInputStream(body))).getEventsList());
            send(exchange, 200, null);
        });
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

    private JSONObject v2Config() throws IOException {
        try {
            return new JSONObject(new String(Files.readAllBytes(dataDir.resolve("v2/config.json")), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private static WbtSdkV2Android.PlacementConfig placement(JSONObject json) {
        WbtSdkV2Android.PlacementConfig.Builder placement = WbtSdkV2Android.PlacementConfig.newBuilder()
                .setPlacementId(json.optString("placementId"))
                .setAdFormat(WbtSdkV2Android.AdFormat.valueOf(json.optString("adFormat")))
                .setDisplayStyle(json.optString("displayStyle"))
                .setRequestTimeoutMs(json.optInt("requestTimeoutMs"))
                .setCacheTtlSeconds(json.optInt("cacheTtlSeconds"))
                .setCacheAllowed(json.optBoolean("cacheAllowed"))
                .setPreloadAllowed(json.optBoolean("preloadAllowed"))
                .setOneTimeDisplay(json.optBoolean("oneTimeDisplay"))
                .setTestAdsAllowed(json.optBoolean("testAdsAllowed"));
        JSONArray templates = json.optJSONArray("templateStyles");
        for (int i = 0; templates != null && i < templates.length(); i++) {
            placement.addTemplateStyles(WbtSdkV2Android.TemplateStyle.valueOf(templates.optString(i)));
        }
        JSONArray modes = json.optJSONArray("renderModes");
        for (int i = 0; modes != null && i < modes.length(); i++) {
            placement.addRenderModes(WbtSdkV2Android.RenderMode.valueOf(modes.optString(i)));
        }
        JSONArray mimeTypes = json.optJSONArray("mimeTypes");
        for (int i = 0; mimeTypes != null && i < mimeTypes.length(); i++) {
            placement.addMimeTypes(mimeTypes.optString(i));
        }
        return placement.build();
    }

    /** Checks the signature of a request made with a token this stand-in issued. */
    private boolean signedWithToken(HttpExchange exchange, byte[] body) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization == null || !authorization.startsWith("Bearer ") ? null : authorization.substring(7);
        return token != null && v2Tokens.containsKey(token) && signed(exchange, body, token, token);
    }

    /** Rebuilds the canonical string from the X-Wbt-* headers and compares the HMAC. */
    private static boolean signed(HttpExchange exchange, byte[] body, String token, String secret) {
        try {
            String canonical = SdkV2Signer.canonical(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                    header(exchange, "X-Wbt-Request-Id"),
                    token == null ? "" : SdkV2ConfigStore.toHex(SdkV2Signer.sha256(token)), "",
                    header(exchange, "X-Wbt-Sequence"), Long.parseLong(header(exchange, "X-Wbt-Timestamp")),
                    header(exchange, "X-Wbt-Nonce"),
                    SdkV2ConfigStore.toHex(MessageDigest.getInstance("SHA-256").digest(body)));
            return SdkV2Signer.hmacHex(secret.getBytes(StandardCharsets.UTF_8), canonical)
                    .equals(header(exchange, "X-Wbt-Signature"));
        } catch (Exception e) {
            return false;
        }
    }

    private static String header(HttpExchange exchange, String name) {
        return exchange.getRequestHeaders().getFirst(name);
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
