/*
 * Persists each placement strategy as a JSON file in cacheDir, named by a SHA-256 of the placement
 * id and ad type. Each file wraps the strategy with a version, the placement id, the ad type and
 * an absolute expiry time. get reads and validates the wrapper, rebuilds the strategy from the
 * stored raw JSON, and deletes any file that is unreadable, wrong-versioned, expired or malformed.
 * remove scans every file and matches on the wrapper fields, because file names cannot be
 * reversed. All public cache operations are synchronized on the instance, and errors surface only
 * as a miss or a skipped write.
 */
package com.telrolin.core.strategy;

import com.telrolin.sdk.WbtAdType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public final class FileStrategyCache implements StrategyCache {
    public final File cacheDir;
    public final StrategyParser strategyParser;

    public FileStrategyCache(File cacheDir) {
        this(cacheDir, new DefaultStrategyParser());
    }

    public FileStrategyCache(File cacheDir, DefaultStrategyParser strategyParser) {
        this.cacheDir = cacheDir;
        this.strategyParser = strategyParser;
    }

    @Override
    public final synchronized PlacementStrategy get(String placementId, WbtAdType adType) {
        // Blank ids and the literal text "null" in any case count as absent, so get returns null
        // and put does nothing for them.
        String targetPlacementId = normalizePlacementId(placementId);
        if (targetPlacementId == null || targetPlacementId.length() == 0) {
            return null;
        }
        File file = cacheFileFor(targetPlacementId, adType);
        if (file == null || !file.exists()) {
            return null;
        }
        final String raw;
        try {
            raw = readFile(file);
        } catch (Throwable persistedCacheError) {
            deleteFile(file);
            return null;
        }

        try {
            JSONObject wrapper = new JSONObject(raw);
            // Only wrapper version 1 is accepted; a file without a version reads as 0 and is
            // discarded.
            if (wrapper.optInt("version", 0) != 1) {
                deleteFile(file);
                return null;
            }
            long expireTimeMs = wrapper.optLong("expireTimeMs", 0);
            long now = System.currentTimeMillis();
            // An expiry of 0 means the entry never expires; put writes 0 when ttlMs is zero or
            // negative.
            if (expireTimeMs > 0 && now > expireTimeMs) {
                deleteFile(file);
                return null;
            }

            JSONObject strategyJson = wrapper.optJSONObject("strategy");
            if (strategyJson == null) {
                deleteFile(file);
                return null;
            }
            PlacementStrategy strategy = strategyParser.parse(strategyJson, adType);
            if (expireTimeMs > 0) {
                long remainingRaw = expireTimeMs - now;
                // The remaining lifetime is clamped to fit the int cacheTtlMs. An expiry 5000 ms
                // away gives 5000, one 30 days away (2592000000 ms) is capped at 2147483647, and a
                // remainder of exactly 0 becomes 1.
                long remaining = Math.max(1, Math.min(Integer.MAX_VALUE, remainingRaw));
                strategy.cacheTtlMs = (int) remaining;
            }
            return strategy;
        } catch (Throwable persistedCacheError) {
            deleteFile(file);
            return null;
        }
    }

    @Override
    public final synchronized void put(String placementId, WbtAdType adType, PlacementStrategy strategy, long ttlMs) {
        String targetPlacementId = normalizePlacementId(placementId);
        if (targetPlacementId == null || targetPlacementId.length() == 0) {
            return;
        }
        // Only the strategy's raw JSON is stored, so a strategy without raw is never persisted,
        // and get rebuilds every field from raw with the parser.
        if (strategy == null || strategy.raw == null) {
            return;
        }
        File file = cacheFileFor(targetPlacementId, adType);
        if (file == null) {
            return;
        }

        boolean dirOk;
        try {
            // The directory is created on demand; if it cannot be created or is not a directory,
            // the write is skipped silently.
            dirOk = cacheDir != null && (cacheDir.exists() || cacheDir.mkdirs()) && cacheDir.isDirectory();
        } catch (Throwable ignored) {
            dirOk = false;
        }
        if (!dirOk) {
            return;
        }

        final long expireTimeMs;
        if (ttlMs <= 0) {
            expireTimeMs = 0;
        } else {
            // Expiry is stored as absolute wall-clock time so it stays meaningful across process
            // restarts; ttlMs 60000 at time T stores T+60000.
            expireTimeMs = System.currentTimeMillis() + ttlMs;
        }
        final String json;
        try {
            JSONObject wrapper = new JSONObject()
                    .put("version", 1)
                    .put("placementId", targetPlacementId)
                    .put("adType", adType == null ? JSONObject.NULL : adType.name())
                    .put("expireTimeMs", expireTimeMs)
                    .put("strategy", strategy.raw);
            json = wrapper.toString();
        } catch (Throwable persistedCacheError) {
            return;
        }
        try {
            // Overwrites any earlier entry for the same key. Write errors are dropped, and a file
            // left unparsable is deleted by the next get.
            writeFile(file, json);
        } catch (Throwable persistedCacheError) {
            // ignore
        }
    }

    @Override
    public final synchronized void remove(String placementId, WbtAdType adType) {
        // A non-null id that normalizes to nothing, such as "  " or "null", removes nothing,
        // whereas a null id together with a null adType clears the whole cache.
        final boolean removeByPid = placementId != null;
        String targetPlacementId = normalizePlacementId(placementId);
        if (removeByPid && (targetPlacementId == null || targetPlacementId.length() == 0)) {
            return;
        }
        boolean removeByPlacementId = targetPlacementId != null && targetPlacementId.length() > 0;
        // With only one filter set, the other filter matches everything, so remove(null, BANNER)
        // deletes every banner entry across all placements.
        boolean removeByAdType = adType != null;
        if (!removeByPlacementId && !removeByAdType) {
            clear();
            return;
        }

        File[] files = listCacheFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            boolean shouldDelete;
            try {
                String raw = readFile(file);
                JSONObject wrapper = new JSONObject(raw);
                String cachedPid = wrapper.optString("placementId", null);
                if (cachedPid != null) {
                    String trimmed = cachedPid.trim();
                    // Stored ids are normalized the same way as the target id before they are
                    // compared.
                    if (trimmed.length() == 0 || "null".equalsIgnoreCase(trimmed)) {
                        cachedPid = null;
                    } else {
                        cachedPid = trimmed;
                    }
                }
                String cachedAdType = wrapper.optString("adType", null);
                boolean pidMatch = !removeByPlacementId || targetPlacementId.equals(cachedPid);
                boolean typeMatch = !removeByAdType || adType.name().equals(cachedAdType);
                shouldDelete = pidMatch && typeMatch;
            } catch (Throwable persistedCacheError) {
                // A file that cannot be read or parsed is always deleted during a filtered remove.
                shouldDelete = true;
            }
            if (shouldDelete) {
                deleteFile(file);
            }
        }
    }

    @Override
    public final synchronized void clear() {
        File[] files = listCacheFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            deleteFile(file);
        }
    }

    private static String normalizePlacementId(String placementId) {
        if (placementId == null) {
            return null;
        }
        String trimmed = placementId.trim();
        if (trimmed.length() == 0 || "null".equalsIgnoreCase(trimmed)) {
            return null;
        }
        return trimmed;
    }

    private static String readFile(File file) throws IOException {
        FileInputStream stream = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = stream.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
            // All bytes are collected before decoding as UTF-8, so a multibyte character split
            // across 1024-byte reads still decodes correctly.
            return out.toString(StandardCharsets.UTF_8.name());
        } finally {
            try {
                stream.close();
            } catch (Throwable ignored) {
            }
        }
    }

    private static void writeFile(File file, String content) throws IOException {
        FileOutputStream stream = new FileOutputStream(file, false);
        try {
            stream.write(content.getBytes(StandardCharsets.UTF_8));
        } finally {
            try {
                stream.close();
            } catch (Throwable ignored) {
            }
        }
    }

    public final File cacheFileFor(String placementId, WbtAdType adType) {
        if (cacheDir == null) {
            return null;
        }

        // The key joins the placement id and the ad type name with "|"; a null ad type adds an
        // empty name, so it gets a file of its own.
        String key = placementId + "|" + (adType == null ? "" : adType.name());
        String hash;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] digested = digest.digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digested.length * 2);
            for (byte b : digested) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            hash = hex.toString();
        } catch (Throwable digestError) {
            // If SHA-256 cannot be obtained, the decimal String.hashCode of the key names the file
            // instead.
            hash = String.valueOf(key.hashCode());
        }
        return new File(cacheDir, hash + ".json");
    }

    public final File[] listCacheFiles() {
        try {
            if (cacheDir == null) {
                return null;
            }
            if (!cacheDir.exists() || !cacheDir.isDirectory()) {
                return null;
            }
            // Only .json files are listed, so clear and remove leave other files in the directory
            // alone; null means the directory is missing or listing failed.
            return cacheDir.listFiles((dir, name) -> name != null && name.endsWith(".json"));
        } catch (Throwable listError) {
            return null;
        }
    }

    public static void deleteFile(File file) {
        if (file == null) {
            return;
        }
        try {
            if (file.exists()) {
                file.delete();
            }
        } catch (Throwable ignored) {
            // ignore
        }
    }
}
