/*
 * Signs SDK V2 requests. The signature is SdkV2Signer.hmacHex over SdkV2Signer.canonical of the
 * method, the URL path, a fresh request id, the SHA-256 hex of the session token, an empty user id
 * hash, a process-wide sequence number, the request time, a fresh nonce and the SHA-256 hex of the
 * body as sent. The canonical parts travel in X-Wbt-* headers so that the server can rebuild the
 * string; the secret is the session token once a session exists.
 */
package com.telrolin.core.protocol;

import com.telrolin.network.HttpRequest;

import java.net.URI;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class SdkV2Client {
    public static final AtomicLong sequence = new AtomicLong();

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
