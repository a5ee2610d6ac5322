/*
 * Builds the string a V2 request is signed over and computes SHA-256 and hex HMAC-SHA256 over
 * UTF-8 bytes. canonical fixes the field order, and hmacHex signs its output with a
 * caller-supplied secret.
 */
package com.telrolin.core.protocol;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class SdkV2Signer {
    public static final Charset UTF8 = Charset.forName("UTF-8");

    public static String canonical(
            String method,
            String path,
            String requestId,
            String sessionHash,
            String userIdHash,
            String clientSequence,
            long requestTimeMs,
            String nonce,
            String bodyHash) {
        // The order of these nine fields is the signature layout; reordering them changes every
        // signature.
        String[] parts = new String[]{
                method,
                path,
                requestId,
                sessionHash,
                userIdHash,
                clientSequence,
                String.valueOf(requestTimeMs),
                nonce,
                bodyHash
        };
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                builder.append('\n');
            }
            String value = parts[i];
            // Null becomes empty and other values are trimmed, with fields joined by newlines.
            // ("GET", " /a ", null, …) starts "GET\n/a\n\n", and there are always eight
            // separators.
            builder.append(value == null ? "" : value.trim());
        }
        return builder.toString();
    }

    /**
     * Returns raw digest bytes, not hex; a null value throws NullPointerException.
     */
    public static byte[] sha256(String value) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(value.getBytes(UTF8));
    }

    public static String hmacHex(byte[] secret, String canonicalString) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        byte[] result = mac.doFinal(canonicalString.getBytes(UTF8));
        StringBuilder builder = new StringBuilder(result.length * 2);
        for (byte item : result) {
            // Each byte becomes two lowercase hex digits, with negatives rendered unsigned (-1 as
            // "ff"), so the result is 64 characters.
            builder.append(String.format(Locale.US, "%02x", item));
        }
        return builder.toString();
    }
}
