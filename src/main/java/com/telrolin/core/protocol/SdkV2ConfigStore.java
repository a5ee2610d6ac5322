/*
 * Keeps one cached v2 ConfigResponse per app scope; activeKey, a hash of the trimmed app id and
 * token, selects the entry that every read and write uses. Reads go through loadSnapshot, which
 * serves the in-memory snapshot or lazily parses the persisted payload. The time checks then
 * classify the snapshot as fresh (before staleUntilMs), stale within MAX_STALE_MS after that, or
 * expired and evicted. A refresh cycle checks needsRefresh and sends versionForRefresh. It then
 * calls save on a full response, refreshNotModified on an unchanged one, or activateStaleFallback
 * on failure. All shared static state is guarded by the class lock.
 */
package com.telrolin.core.protocol;

import android.content.Context;
import android.content.SharedPreferences;

import com.telrolin.protocol.v2.WbtSdkV2Android;

import java.security.MessageDigest;
import java.util.HashMap;

/**
 * Caches the v2 config response in memory and in a key-value store, scoped by a hashed app id and token.
 */
public final class SdkV2ConfigStore {
    /**
     * Six-hour window after staleUntilMs in which a stale snapshot is still kept and, once its
     * fallback is activated, served by runtime and placement.
     */
    public static final long MAX_STALE_MS = 6L * 60L * 60L * 1000L;

    private static final String CACHE_PREFIX = "config_v2_";

    /**
     * Key used before any scope is selected, built from an absent app id and token.
     */
    public static final String DEFAULT_KEY;

    /**
     * Starts as an in-process map; configure with a Context swaps in SharedPreferences, and
     * anything saved earlier to the map is not carried over.
     */
    public static Store store = new MemoryStore();
    /**
     * In-memory copy of the entry under activeKey; null makes the next read reparse the store.
     */
    public static CachedSnapshot snapshot;
    public static String activeKey = "";

    static {
        DEFAULT_KEY = buildCacheKey("", "");
        activeKey = DEFAULT_KEY;
    }

    /**
     * Both branches drop the memory snapshot, so the next read comes from the newly selected store
     * and key; the entry under a previous key stays persisted. Falls back to the passed context
     * when getApplicationContext returns null.
     */
    public static synchronized void configure(Context context, String appId, String appToken) {
        if (context == null) {
            selectScope(appId, appToken);
            return;
        }
        Context appContext = context.getApplicationContext();
        store = new SharedPreferencesStore(appContext == null ? context : appContext);
        String key = buildCacheKey(appId, appToken);
        if (!key.equals(activeKey)) {
            activeKey = key;
            snapshot = null;
            return;
        }
        snapshot = null;
    }

    /**
     * Switches the scope key without changing the store; as in configure, the snapshot is dropped
     * either way.
     */
    public static synchronized void selectScope(String appId, String appToken) {
        String key = buildCacheKey(appId, appToken);
        if (!key.equals(activeKey)) {
            activeKey = key;
            snapshot = null;
            return;
        }
        snapshot = null;
    }

    public static synchronized void save(WbtSdkV2Android.ConfigResponse response, long nowMs) {
        // A response without a non-blank config version is never cached, in memory or on disk.
        if (response == null || normalizeScope(response.getConfigVersion()) == null) {
            return;
        }
        // TTL is at least one second: 0 or negative seconds become 1000 ms, and 300 becomes 300000
        // ms. A negative clock is clamped to 0.
        long ttlMs = Math.max(1L, response.getCacheTtlSeconds()) * 1000L;
        long fetchedAtMs = Math.max(0L, nowMs);
        // The new snapshot always has fallbackActive false, so a successful save ends any stale
        // fallback.
        snapshot = new CachedSnapshot(response, fetchedAtMs, ttlMs, false);
        // Payload lines are the format tag, fetch time, TTL and hex-encoded protobuf, and
        // loadSnapshot requires the same layout and the tag "2". The fallback flag is not stored,
        // so it is lost whenever the snapshot is reloaded.
        String payload = "2\n"
                + fetchedAtMs + "\n"
                + ttlMs + "\n"
                + toHex(response.toByteArray());
        store.put(activeKey, payload);
    }

    /**
     * Returns only a fresh response and ignores any activated fallback; a negative clock also
     * yields null. Unlike validSnapshot, it never evicts.
     */
    public static synchronized WbtSdkV2Android.ConfigResponse current(long nowMs) {
        CachedSnapshot value = loadSnapshot();
        if (value == null
                || nowMs < 0L
                || nowMs >= value.staleUntilMs) {
            return null;
        }
        return value.response;
    }

    /**
     * Runtime consumers may use the newest cache and, after a failed refresh, a bounded stale
     * snapshot. A successful refresh can still replace it immediately.
     */
    public static synchronized WbtSdkV2Android.ConfigResponse runtime(long nowMs) {
        CachedSnapshot value = loadSnapshot();
        if (value == null) {
            return null;
        }
        if (nowMs >= 0L && nowMs < value.staleUntilMs) {
            return value.response;
        }
        // Example: a snapshot fetched at 0 with a 600000 ms TTL is fresh until 600000. After that
        // it is served only after activateStaleFallback, up to and including 22200000.
        if (value.fallbackActive
                && nowMs >= value.staleUntilMs
                && nowMs <= CachedSnapshot.saturatedAdd(value.staleUntilMs, MAX_STALE_MS)) {
            return value.response;
        }
        return null;
    }

    /**
     * Returns false while a fresh snapshot stays valid beyond the refresh gap, or while an activated
     * stale fallback is still usable.
     */
    public static synchronized boolean needsRefresh(long nowMs, long refreshGapMs) {
        CachedSnapshot value = loadSnapshot();
        if (value == null) {
            return true;
        }
        // While fresh, a refresh is due once now plus the gap reaches staleUntilMs. With
        // staleUntilMs 600000 and now 500000, a 120000 gap gives true and a 60000 gap gives false.
        if (nowMs >= 0L
                && nowMs < value.staleUntilMs) {
            return CachedSnapshot.saturatedAdd(Math.max(0L, nowMs), Math.max(0L, refreshGapMs))
                    >= value.staleUntilMs;
        }
        if (value.fallbackActive
                && nowMs >= value.staleUntilMs
                && nowMs <= CachedSnapshot.saturatedAdd(value.staleUntilMs, MAX_STALE_MS)) {
            return false;
        }
        // No snapshot, a negative clock, a stale snapshot whose fallback is not active, or one
        // past the stale window all ask for a refresh.
        return true;
    }

    public static synchronized String versionForRefresh(long nowMs) {
        // Uses validSnapshot, so a stale snapshot still reports its version without an activated
        // fallback. A snapshot beyond the stale window is evicted and gives an empty string.
        CachedSnapshot value = validSnapshot(nowMs);
        return value == null ? "" : value.response.getConfigVersion();
    }

    public static synchronized String currentVersion(long nowMs) {
        WbtSdkV2Android.ConfigResponse response = current(nowMs);
        return response == null ? "" : response.getConfigVersion();
    }

    public static synchronized WbtSdkV2Android.ConfigResponse activateStaleFallback(
            long nowMs,
            String expectedConfigVersion
    ) {
        CachedSnapshot value = validSnapshot(nowMs);
        WbtSdkV2Android.ConfigResponse response = value == null ? null : value.response;
        String expectedVersion = normalizeScope(expectedConfigVersion);
        // && binds tighter than ||. The method returns null when nothing valid is cached, the
        // snapshot is still fresh, or a non-blank expected version differs from the cached one; a
        // blank expected version skips the version check.
        if (value == null
                || response == null
                || nowMs >= 0L
                && nowMs < value.staleUntilMs
                || expectedVersion != null
                        && !expectedVersion.equals(response.getConfigVersion())) {
            return null;
        }
        if (!value.fallbackActive) {
            // Only the in-memory snapshot is flagged and the persisted payload is unchanged, so
            // clearMemory or a reload turns the fallback off again.
            value = new CachedSnapshot(value.response, value.fetchedAtMs, value.ttlMs, true);
        }
        snapshot = value;
        return value.response;
    }

    /**
     * Handles an unchanged-config reply by keeping the cached body and restarting its freshness at
     * nowMs. It works on a fresh or still-stale snapshot. It returns null when the cache is gone
     * or when the expected or incoming version names a different config.
     */
    public static synchronized WbtSdkV2Android.ConfigResponse refreshNotModified(
            WbtSdkV2Android.ConfigResponse notModifiedResponse,
            long nowMs,
            String expectedConfigVersion
    ) {
        CachedSnapshot value = validSnapshot(nowMs);
        WbtSdkV2Android.ConfigResponse response = value == null ? null : value.response;
        String expectedVersion = normalizeScope(expectedConfigVersion);
        if (value == null
                || response == null
                || expectedVersion != null
                        && !expectedVersion.equals(response.getConfigVersion())) {
            return null;
        }
        String incomingVersion = notModifiedResponse == null
                ? null
                : normalizeScope(notModifiedResponse.getConfigVersion());
        if (incomingVersion != null
                && !incomingVersion.equals(value.response.getConfigVersion())) {
            return null;
        }
        // A missing or non-positive TTL in the reply keeps the cached TTL, e.g. a reply TTL of 0
        // over a cached 300 keeps 300 seconds.
        int ttlSeconds = notModifiedResponse == null ? 0 : notModifiedResponse.getCacheTtlSeconds();
        if (ttlSeconds <= 0) {
            ttlSeconds = value.response.getCacheTtlSeconds();
        }
        // notModified is cleared so the stored copy reads as a full response; save then rewrites
        // the store and resets fallbackActive.
        WbtSdkV2Android.ConfigResponse refreshed = value.response.toBuilder()
                .setCacheTtlSeconds(ttlSeconds)
                .setNotModified(false)
                .build();
        save(refreshed, nowMs);
        return refreshed;
    }

    public static synchronized WbtSdkV2Android.PlacementConfig placement(
            String placementId,
            long nowMs
    ) {
        // Reads through runtime, so an activated stale fallback also serves placements. Ids
        // compare after trimming, the first matching entry wins, and a blank id yields null.
        String expected = normalizeScope(placementId);
        WbtSdkV2Android.ConfigResponse response = runtime(nowMs);
        if (expected == null || response == null) {
            return null;
        }
        for (WbtSdkV2Android.PlacementConfig placement : response.getPlacementsList()) {
            if (placement != null && expected.equals(normalizeScope(placement.getPlacementId()))) {
                return placement;
            }
        }
        return null;
    }

    /**
     * Drops only the memory copy; the next read reparses the persisted payload.
     */
    public static synchronized void clearMemory() {
        snapshot = null;
    }

    /**
     * Deletes the entry for the active scope only.
     */
    public static synchronized void clear() {
        snapshot = null;
        store.remove(activeKey);
    }

    /**
     * Keeps a snapshot that is fresh or within MAX_STALE_MS after staleUntilMs, whatever its
     * fallback flag. Anything else, including any negative clock, is evicted from memory and the
     * store. The method is not synchronized itself, and every caller here holds the class lock.
     */
    public static CachedSnapshot validSnapshot(long nowMs) {
        CachedSnapshot value = loadSnapshot();
        if (value == null) {
            return null;
        }
        if (nowMs >= 0L
                && nowMs < value.staleUntilMs
                || nowMs >= value.staleUntilMs
                && nowMs <= CachedSnapshot.saturatedAdd(value.staleUntilMs, MAX_STALE_MS)) {
            return value;
        }
        snapshot = null;
        store.remove(activeKey);
        return null;
    }

    /**
     * Serves the memory snapshot or, when absent, parses the stored payload and caches the result;
     * it is called here only under the class lock.
     */
    public static CachedSnapshot loadSnapshot() {
        if (snapshot != null) {
            return snapshot;
        }
        String raw = store.get(activeKey);
        if (raw == null) {
            return null;
        }
        CachedSnapshot parsed = null;
        try {
            // A limit of 4 keeps everything after the third newline in the hex field.
            String[] parts = raw.split("\\n", 4);
            if (parts != null
                    && parts.length == 4
                    && "2".equals(parts[0])) {
                long fetchedAt = Long.parseLong(parts[1]);
                long ttl = Long.parseLong(parts[2]);
                WbtSdkV2Android.ConfigResponse response =
                        WbtSdkV2Android.ConfigResponse.parseFrom(fromHex(parts[3]));
                // A negative fetch time, a non-positive TTL or a blank config version makes the
                // entry unusable.
                if (fetchedAt >= 0L
                        && ttl > 0L
                        && normalizeScope(response.getConfigVersion()) != null) {
                    parsed = new CachedSnapshot(response, fetchedAt, ttl, false);
                }
            }
        } catch (Throwable ignored) {
            // Malformed numbers, hex or protobuf bytes all end up as no snapshot.
            parsed = null;
        }
        snapshot = parsed;
        // An unusable entry is deleted so it is not parsed again on every read.
        if (parsed == null) {
            store.remove(activeKey);
        }
        return snapshot;
    }

    /**
     * Immutable view of one cached response; staleUntilMs is fixed at construction from fetch time
     * plus TTL.
     */
    public static final class CachedSnapshot {
        public final WbtSdkV2Android.ConfigResponse response;
        public final long fetchedAtMs;
        public final long ttlMs;
        public final long staleUntilMs;
        public final boolean fallbackActive;

        public CachedSnapshot(
                WbtSdkV2Android.ConfigResponse response,
                long fetchedAtMs,
                long ttlMs,
                boolean fallbackActive
        ) {
            this.response = response;
            this.fetchedAtMs = fetchedAtMs;
            this.ttlMs = ttlMs;
            // Saturates so a huge TTL cannot wrap into a time in the past.
            this.staleUntilMs = saturatedAdd(fetchedAtMs, ttlMs);
            this.fallbackActive = fallbackActive;
        }

        /**
         * Clamps overflow to Long.MAX_VALUE, e.g. Long.MAX_VALUE - 5 plus 10. Callers here always
         * pass a non-negative right operand.
         */
        public static long saturatedAdd(long left, long right) {
            if (left > Long.MAX_VALUE - right) {
                return Long.MAX_VALUE;
            }
            return left + right;
        }
    }

    /**
     * Trims both parts and treats blank or "null" like absent, so " a " and "a" share a key. The
     * newline keeps ("ab","c") apart from ("a","bc"). The digest gives 64 hex characters after the
     * prefix; the hashCode form is used only if SHA-256 or UTF-8 is unavailable.
     */
    public static String buildCacheKey(String appId, String appToken) {
        String app = normalizeScope(appId);
        String token = normalizeScope(appToken);
        String combined = (app == null ? "" : app) + "\n" + (token == null ? "" : token);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return CACHE_PREFIX + toHex(digest.digest(combined.getBytes("UTF-8")));
        } catch (Throwable ignored) {
            return CACHE_PREFIX + Integer.toHexString(combined.hashCode());
        }
    }

    public static String normalizeScope(String value) {
        if (value == null) {
            return null;
        }
        String clean = value.trim();
        if (clean.length() == 0 || "null".equalsIgnoreCase(clean)) {
            return null;
        }
        return clean;
    }

    /**
     * Writes two lowercase digits per byte, high nibble first, so byte 0x3f becomes "3f"; null or
     * empty input gives an empty string.
     */
    public static String toHex(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        char[] chars = new char[data.length * 2];
        final char[] alphabet = "0123456789abcdef".toCharArray();
        for (int i = 0; i < data.length; i++) {
            int value = data[i] & 0xff;
            chars[i * 2] = alphabet[value >>> 4];
            chars[i * 2 + 1] = alphabet[value & 0x0f];
        }
        return new String(chars);
    }

    public static byte[] fromHex(String value) {
        // Odd length or any non-hex character throws, which loadSnapshot catches; both upper- and
        // lower-case digits are accepted.
        if (value == null || ((value.length() & 1) != 0)) {
            throw new IllegalArgumentException("invalid config cache encoding");
        }
        byte[] bytes = new byte[value.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(value.charAt(i * 2), 16);
            int low = Character.digit(value.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("invalid config cache encoding");
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * Minimal string key-value storage behind the cache, always called with activeKey.
     */
    public interface Store {
        String get(String key);

        void put(String key, String value);

        void remove(String key);
    }

    public static final class SharedPreferencesStore implements Store {
        public final SharedPreferences prefs;

        /**
         * Uses one private preferences file shared by all scopes, with one entry per key.
         */
        public SharedPreferencesStore(Context context) {
            prefs = context.getSharedPreferences("com.telrolin.sdk.v2.config", Context.MODE_PRIVATE);
        }

        @Override
        public String get(String key) {
            try {
                return prefs.getString(key, null);
            } catch (Throwable ignored) {
                return null;
            }
        }

        @Override
        public void put(String key, String value) {
            try {
                // commit writes synchronously and failures are swallowed; a failed read returns
                // null, which loadSnapshot treats as no cache.
                prefs.edit().putString(key, value).commit();
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void remove(String key) {
            try {
                prefs.edit().remove(key).commit();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Process-local store used until configure supplies a Context; its own method locks guard the
     * map.
     */
    public static final class MemoryStore implements Store {
        public final HashMap<String, String> values = new HashMap<String, String>();

        @Override
        public synchronized String get(String key) {
            return values.get(key);
        }

        @Override
        public synchronized void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public synchronized void remove(String key) {
            values.remove(key);
        }
    }

}
