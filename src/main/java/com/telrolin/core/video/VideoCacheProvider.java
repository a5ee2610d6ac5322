/*
 * Defines the contract for a pluggable video cache. Callers pass a Request with a URL,
 * time-to-live, expected length and expected digest. The cached File, or a failure, comes back
 * through Callback. Request normalizes its inputs once, so implementations see null instead of
 * blank text and never see negative numbers. A prefetch falls back to a plain cache call unless an
 * implementation overrides it.
 */
package com.telrolin.core.video;

import android.content.Context;

import java.io.File;

/**
 * Video cache hook.
 */
public interface VideoCacheProvider {

    void cacheAsync(Context context, Request request, Callback callback);

    /**
     * The default prefetch simply runs cacheAsync right away, and the NO_OP handle it returns
     * cannot stop that work.
     */
    default Cancellable prefetchAsync(Context context, Request request, Callback callback) {
        cacheAsync(context, request, callback);
        return Cancellable.NO_OP;
    }

    void clearAsync(Context context, String adId);

    void cachedFileAsync(Context context, String adId, Callback callback);

    final class Request {
        public final String url;
        public final long ttlMs;
        public final long expectedLengthBytes;
        public final String expectedSha256;

        public Request(String url, long ttlMs, long expectedLengthBytes, String expectedSha256) {
            this.url = trimToNull(url);
            // Negative values clamp to 0, so a ttlMs of -5 is stored as 0, and a length of 1024
            // stays 1024.
            this.ttlMs = Math.max(0L, ttlMs);
            this.expectedLengthBytes = Math.max(0L, expectedLengthBytes);
            this.expectedSha256 = trimToNull(expectedSha256);
        }

        /** Trims the value; empty or the literal "null" becomes null. */
        public static String trimToNull(String value) {
            if (value == null) {
                return null;
            }
            value = value.trim();
            if (value.length() == 0 || "null".equalsIgnoreCase(value)) {
                return null;
            }
            return value;
        }
    }

    interface Callback {
        void onCached(File file);

        void onFailed();
    }

    interface Cancellable {
        Cancellable NO_OP = () -> {};

        void cancel();
    }
}
