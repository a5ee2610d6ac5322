/*
 * The SDK V2 client that TelroLin.init starts. refresh first asks for a session (POST v2/session
 * with a SessionRequest, signed with the app token) when the current one is not usable, and saves
 * the answer to SdkV2SessionStore. It then runs the config cycle of SdkV2ConfigStore: when
 * needsRefresh, GET v2/config?configVersion=<versionForRefresh>, then save on a full response,
 * refreshNotModified on an unchanged one, or activateStaleFallback on failure (also when no session
 * could be had). Paths resolve
 * against sdkV2BaseUrl, and every request goes through HttpUrlConnectionNetworkClient, signed by
 * sign.
 *
 * sign puts SdkV2Signer.hmacHex over SdkV2Signer.canonical of the method, the URL path, a fresh
 * request id, the SHA-256 hex of the session token, an empty user id hash, a process-wide sequence
 * number, the request time, a fresh nonce and the SHA-256 hex of the body as sent. The canonical
 * parts travel in X-Wbt-* headers so that the server can rebuild the string; the secret is the
 * session token once a session exists, the app token before.
 */
package com.telrolin.core.protocol;

import com.telrolin.core.log.WbtLog;
import com.telrolin.network.HttpRequest;
import com.telrolin.network.HttpResponse;
import com.telrolin.network.HttpUrlConnectionNetworkClient;
import com.telrolin.network.NetworkCallback;
import com.telrolin.network.NetworkClient;
import com.telrolin.protocol.v2.WbtSdkV2Android;
import com.telrolin.sdk.WbtError;
import com.telrolin.sdk.WbtErrorCode;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class SdkV2Client {
    public static final String SESSION_PATH = "v2/session";
    public static final String CONFIG_PATH = "v2/config";
    public static final String ADS_PATH = "v2/ads";
    /** A config is refreshed once it would turn stale within this gap. */
    public static final long REFRESH_GAP_MS = 60_000L;

    public static final AtomicLong sequence = new AtomicLong();
    /** The base URL of the running client, which V2 ad requests use too; null while V2 is off. */
    public static volatile String baseUrl;

    public final NetworkClient client = new HttpUrlConnectionNetworkClient();
    public final String appId;
    public final String appToken;
    public final String bundleId;
    public final boolean testMode;

    public SdkV2Client(String baseUrl, String appId, String appToken, String bundleId, boolean testMode) {
        SdkV2Client.baseUrl = baseUrl;
        this.appId = appId;
        this.appToken = appToken;
        this.bundleId = bundleId;
        this.testMode = testMode;
    }

    public static String url(String path) {
        return URI.create(baseUrl + "/").resolve(path).toString();
    }

    /** Renews the session and the config as needed, then runs done (which may be null). */
    public void refresh(Runnable done) {
        SdkV2Session session = SdkV2SessionStore.current();
        if (session != null && session.isUsable(System.currentTimeMillis())) {
            refreshConfig(session, done);
            return;
        }
        HttpRequest request = new HttpRequest();
        request.url = url(SESSION_PATH);
        request.method = "POST";
        request.body = WbtSdkV2Android.SessionRequest.newBuilder().setAppId(appId).setBundleId(bundleId)
                .setTestMode(testMode).build().toByteArray();
        request.headers.put("Content-Type", "application/x-protobuf");
        send(request, null, appToken, new NetworkCallback() {
            @Override
            public void onSuccess(HttpResponse response) {
                SdkV2Session renewed = null;
                try {
                    if (response.isSuccessful()) {
                        renewed = session(WbtSdkV2Android.SessionResponse.parseFrom(response.body));
                        SdkV2SessionStore.save(renewed);
                    } else {
                        WbtLog.w("SDK V2 session failed: http " + response.code);
                    }
                } catch (Exception e) {
                    WbtLog.e("SDK V2 session is malformed", e);
                }
                refreshConfig(renewed, done);
            }

            @Override
            public void onError(WbtError error) {
                WbtLog.w("SDK V2 session failed: " + error.message);
                refreshConfig(null, done);
            }
        });
    }

    private static SdkV2Session session(WbtSdkV2Android.SessionResponse answer) {
        WbtSdkV2Android.BootstrapPolicy policy = answer.getBootstrapPolicy();
        return new SdkV2Session(answer.getAccessToken(), answer.getExpiresAtMs(), answer.getConfigVersion(),
                answer.getMinimumSdkVersion(), answer.getLatestSdkVersion(), answer.getServerTimeMs(),
                new SdkV2Session.BootstrapPolicy(policy.getPolicyTtlSeconds(), policy.getPlacementSummariesList(),
                        policy.getEventEndpoint(), policy.getRequestTimeoutMs(), policy.getEventReportTimeoutMs(),
                        policy.getMaxRetryCount(), policy.getRetryBaseDelayMs(), policy.getLogLevel(),
                        policy.getTestModeAllowed()),
                answer.getAcceptedCapabilitiesList(), answer.getTestMode());
    }

    /** The config cycle; without a session the config cannot be asked for, as after a failure. */
    private void refreshConfig(SdkV2Session session, Runnable done) {
        long now = System.currentTimeMillis();
        if (!SdkV2ConfigStore.needsRefresh(now, REFRESH_GAP_MS)) {
            finish(done);
            return;
        }
        String version = SdkV2ConfigStore.versionForRefresh(now);
        if (session == null) {
            SdkV2ConfigStore.activateStaleFallback(now, version);
            finish(done);
            return;
        }
        HttpRequest request = new HttpRequest();
        request.url = url(CONFIG_PATH) + "?configVersion=" + URLEncoder.encode(version, StandardCharsets.UTF_8);
        send(request, session.accessToken, session.accessToken, new NetworkCallback() {
            @Override
            public void onSuccess(HttpResponse response) {
                long at = System.currentTimeMillis();
                try {
                    if (!response.isSuccessful()) {
                        throw new IllegalStateException("http " + response.code);
                    }
                    WbtSdkV2Android.ConfigResponse config = WbtSdkV2Android.ConfigResponse.parseFrom(response.body);
                    if (!config.getNotModified()) {
                        SdkV2ConfigStore.save(config, at);
                    } else if (SdkV2ConfigStore.refreshNotModified(config, at, version) == null) {
                        SdkV2ConfigStore.activateStaleFallback(at, version);
                    }
                } catch (Exception e) {
                    WbtLog.w("SDK V2 config failed: " + e.getMessage());
                    SdkV2ConfigStore.activateStaleFallback(at, version);
                }
                finish(done);
            }

            @Override
            public void onError(WbtError error) {
                WbtLog.w("SDK V2 config failed: " + error.message);
                SdkV2ConfigStore.activateStaleFallback(System.currentTimeMillis(), version);
                finish(done);
            }
        });
    }

    private static void finish(Runnable done) {
        if (done != null) {
            done.run();
        }
    }

    /** Signs and sends a request; a request that cannot be signed fails like a network error. */
    public void send(HttpRequest request, String sessionToken, String secret, NetworkCallback callback) {
        try {
            sign(request, sessionToken, secret);
        } catch (Exception e) {
            callback.onError(new WbtError(WbtErrorCode.INIT_FAILED, "SDK V2 request cannot be signed",
                    null, null, null, e));
            return;
        }
        client.execute(request, callback);
    }

    public static void sign(HttpRequest request, String sessionToken, String secret) throws Exception {
        String requestId = UUID.randomUUID().toString();
        String sessionHash = sessionToken == null ? "" : SdkV2ConfigStore.toHex(SdkV2Signer.sha256(sessionToken));
        String clientSequence = String.valueOf(sequence.incrementAndGet());
        long requestTimeMs = System.currentTimeMillis();
        String nonce = UUID.randomUUID().toString();
        String bodyHash = SdkV2ConfigStore.toHex(MessageDigest.getInstance("SHA-256")
                .digest(request.body == null ? new byte[0] : request.body));
        String canonical = SdkV2Signer.canonical(request.method, URI.create(request.url).getRawPath(),
                requestId, sessionHash, "", clientSequence, requestTimeMs, nonce, bodyHash);
        if (sessionToken != null) {
            request.headers.put("Authorization", "Bearer " + sessionToken);
        }
        request.headers.put("X-Wbt-Request-Id", requestId);
        request.headers.put("X-Wbt-Sequence", clientSequence);
        request.headers.put("X-Wbt-Timestamp", String.valueOf(requestTimeMs));
        request.headers.put("X-Wbt-Nonce", nonce);
        request.headers.put("X-Wbt-Signature", SdkV2Signer.hmacHex(secret.getBytes(SdkV2Signer.UTF8), canonical));
    }
}
