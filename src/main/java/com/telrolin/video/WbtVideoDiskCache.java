/*
 * A disk cache for video files addressed by HTTP(S) URL, stored under the app cache directory with
 * names derived from the URL. cacheAsync and prefetchAsync merge callers of one URL into a single
 * waiter list in pending, and run one fetch on the disk executor that reuses a fresh entry or
 * downloads into a partial file, resuming with Range and If-Range where it can. Each download
 * result decides whether the partial file is kept for a later resume or deleted. Final entries and
 * partial downloads carry properties sidecars that hold TTL, length, validators and checksum.
 * trimDirectory and evictFor keep the file count, total bytes and free volume space within limits,
 * deleting the least recently used files first. Renames, deletes and trims lock on the class so
 * they never overlap.
 */
package com.telrolin.video;

import android.content.Context;

import com.telrolin.core.video.VideoCacheProvider;
import com.telrolin.core.video.VideoCacheRegistry;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Minimal disk cache with Range resume + TTL + optional checksum verification.
 */
public final class WbtVideoDiskCache implements VideoCacheProvider {
    /**
     * Both pools come from newExecutor, so each runs one task at a time. Every fetch and clear is
     * serialized on the disk pool, while cache lookups run on their own thread and do not queue
     * behind a long download.
     */
    public static final ThreadPoolExecutor DISK_EXECUTOR = newExecutor("wbt-video-disk-cache");
    public static final ThreadPoolExecutor LOOKUP_EXECUTOR = newExecutor("wbt-video-cache-lookup");
    public static final WbtVideoDiskCache INSTANCE = new WbtVideoDiskCache();

    /**
     * Suffixes are appended to the full path. The final entry has no suffix, its partial body adds
     * PART_EXT, either of those adds META_EXT for its properties sidecar, and TMP_EXT marks a
     * sidecar that is still being written.
     */
    private static final String PART_EXT = ".download";
    private static final String META_EXT = ".meta";
    private static final String TMP_EXT = ".tmp";

    /**
     * One day is the TTL when a request gives none, and also the lifetime of partial files and of
     * entries that have no sidecar. MAX_TTL_MS caps requested TTLs at seven days.
     */
    private static final long DEFAULT_TTL_MS = 24L * 60L * 60L * 1000L;
    private static final long MAX_TTL_MS = 7L * 24L * 60L * 60L * 1000L;

    /**
     * The directory may hold at most 300 MiB in total and at most 30 files. 64 MiB must always
     * stay free on the volume. No single file may exceed 100 MiB. 8 MiB is reserved when a
     * download's size is unknown.
     */
    private static final long MAX_CACHE_BYTES = 300L * 1024L * 1024L;
    private static final long MIN_FREE_BYTES = 64L * 1024L * 1024L;
    private static final long MAX_CACHEABLE_BYTES = 100L * 1024L * 1024L;
    private static final int MAX_FILE_COUNT = 30;
    private static final long DEFAULT_RESERVE_BYTES = 8L * 1024L * 1024L;
    // Download outcomes: done, start over without resume, keep the partial file, discard the partial file.
    private static final int RESULT_SUCCESS = 1;
    private static final int RESULT_RESTART = 2;
    private static final int RESULT_RETRY_LATER = 3;
    private static final int RESULT_DISCARD = 4;

    /**
     * The check and the install happen under the registry class lock. A different provider that is
     * already registered is left in place, while reinstalling this instance is allowed.
     */
    public static void install() {
        synchronized (VideoCacheRegistry.class) {
            if (VideoCacheRegistry.current() == null || VideoCacheRegistry.current() == INSTANCE) {
                VideoCacheRegistry.install(INSTANCE);
            }
        }
    }

    public static void uninstall() {
        VideoCacheRegistry.uninstall(INSTANCE);
    }

    /**
     * A key is present only while a fetch for it is in flight, and that presence is what merges
     * callers. The pending monitor also guards cancelled.
     */
    public final HashMap<CacheKey, List<Callback>> pending = new HashMap<>();
    /**
     * Holds keys whose last prefetch waiter withdrew. download polls this set to stop early. The
     * mark is cleared by a new cacheAsync for the same key, or when the fetch finishes.
     */
    public final HashSet<CacheKey> cancelled = new HashSet<>();
    public final Executor downloadExecutor;
    public final Executor lookupExecutor;
    public final ConnectionFactory connectionFactory;
    public final FreeSpaceProvider freeSpace;
    public final Clock clock;

    public WbtVideoDiskCache() {
        this(
                DISK_EXECUTOR,
                LOOKUP_EXECUTOR,
                new ConnectionFactory() {
                    @Override
                    public HttpURLConnection open(URL url) throws IOException {
                        return (HttpURLConnection) url.openConnection();
                    }
                },
                new FreeSpaceProvider() {
                    @Override
                    public long usableSpace(File directory) {
                        return directory.getUsableSpace();
                    }
                },
                new Clock() {
                    @Override
                    public long nowMs() {
                        return System.currentTimeMillis();
                    }
                }
        );
    }

    /**
     * Null executors fall back to the shared pools; the other collaborators are kept as given. A
     * null freeSpace makes isLowOnSpace always report low space, so every fetch fails. A null
     * clock makes now() use the system clock. A null connectionFactory ends every download as a
     * discard.
     */
    public WbtVideoDiskCache(
            ThreadPoolExecutor downloadExecutor,
            ThreadPoolExecutor lookupExecutor,
            ConnectionFactory connectionFactory,
            FreeSpaceProvider freeSpace,
            Clock clock
    ) {
        this.downloadExecutor = downloadExecutor == null ? DISK_EXECUTOR : downloadExecutor;
        this.lookupExecutor = lookupExecutor == null ? LOOKUP_EXECUTOR : lookupExecutor;
        this.connectionFactory = connectionFactory;
        this.freeSpace = freeSpace;
        this.clock = clock;
    }

    /**
     * This is a fixed pool of one thread. The thread is a daemon, and with core timeout enabled it
     * exits after 30 s idle; a new one is created for the next task.
     */
    public static ThreadPoolExecutor newExecutor(String name) {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            }
        });
        executor.setKeepAliveTime(30L, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    @Override
    public final void cachedFileAsync(Context appContext, String url, Callback callback) {
        // The application context is used when there is one, otherwise the given context is used.
        // If getApplicationContext throws, the call is treated as having no context and the
        // callback fails. cacheAsync, prefetchAsync and clearAsync repeat these steps.
        Context resolved = null;
        if (appContext != null) {
            try {
                Context applicationContext = appContext.getApplicationContext();
                resolved = applicationContext == null ? appContext : applicationContext;
            } catch (Throwable ignored) {
                resolved = null;
            }
        }
        final Context context = resolved;
        final String normalizedUrl = normalizeHttpUrl(url);
        if (context == null || normalizedUrl == null) {
            notifyFailed(callback);
            return;
        }

        CacheKey key = new CacheKey(context, normalizedUrl);
        // When a fetch for the same key is in flight, the callback joins its waiters and gets that
        // fetch's result instead of a disk lookup. A null callback simply returns.
        synchronized (pending) {
            List<Callback> waiters = pending.get(key);
            if (waiters != null) {
                if (callback != null) {
                    waiters.add(callback);
                }
                return;
            }
        }

        // Lookups only read disk and never start a download, so a miss is reported as onFailed.
        Runnable lookup = new Runnable() {
            @Override
            public void run() {
                lookupAndNotify(context, normalizedUrl, callback);
            }
        };
        try {
            // If the executor rejects the task, for example after shutdown, the callback fails at
            // once.
            lookupExecutor.execute(lookup);
        } catch (Throwable ignored) {
            notifyFailed(callback);
        }
    }

    @Override
    public final void cacheAsync(Context appContext, Request request, Callback callback) {
        Context resolved = null;
        if (appContext != null) {
            try {
                Context applicationContext = appContext.getApplicationContext();
                resolved = applicationContext == null ? appContext : applicationContext;
            } catch (Throwable ignored) {
                resolved = null;
            }
        }
        final Context context = resolved;
        final String url = request == null ? null : normalizeHttpUrl(request.url);
        if (context == null || url == null) {
            notifyFailed(callback);
            return;
        }

        // The request is rebuilt with the trimmed URL, so the fetch and the cache file name both
        // see the same string.
        final Request normalized = new Request(url, request.ttlMs, request.expectedLengthBytes, request.expectedSha256);
        final CacheKey key = new CacheKey(context, url);
        final boolean shouldFetch;
        // Clearing the cancel mark first lets a fetch that is still running, and was about to stop
        // for withdrawn prefetches, carry on for this caller. The first caller creates the waiter
        // list and starts the fetch; later callers only append. A null callback still starts a
        // fetch.
        synchronized (pending) {
            cancelled.remove(key);
            List<Callback> waiters = pending.get(key);
            if (waiters == null) {
                waiters = new ArrayList<>();
                pending.put(key, waiters);
                shouldFetch = true;
            } else {
                shouldFetch = false;
            }
            if (callback != null) {
                waiters.add(callback);
            }
        }

        if (!shouldFetch) {
            return;
        }

        try {
            downloadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    fetchAndNotify(key, normalized);
                }
            });
        } catch (Throwable ignored) {
            // failPending also fails any callers that joined the list after it was created.
            failPending(key);
        }
    }

    @Override
    public final Cancellable prefetchAsync(Context appContext, Request request, Callback callback) {
        Context resolved = null;
        if (appContext != null) {
            try {
                Context applicationContext = appContext.getApplicationContext();
                resolved = applicationContext == null ? appContext : applicationContext;
            } catch (Throwable ignored) {
                resolved = null;
            }
        }
        final Context context = resolved;
        final String url = request == null ? null : normalizeHttpUrl(request.url);
        if (context == null || url == null) {
            notifyFailed(callback);
            return Cancellable.NO_OP;
        }

        // This key equals the one cacheAsync builds from the same context and URL, so the returned
        // Cancellable reaches the same waiter list.
        final CacheKey key = new CacheKey(context, url);
        final CallbackWrapper wrapper = new CallbackWrapper(callback);
        cacheAsync(context, request, wrapper);
        return () -> removeCallback(key, wrapper);
    }

    @Override
    public final void clearAsync(Context appContext, String url) {
        Context resolved = null;
        if (appContext != null) {
            try {
                Context applicationContext = appContext.getApplicationContext();
                resolved = applicationContext == null ? appContext : applicationContext;
            } catch (Throwable ignored) {
                resolved = null;
            }
        }
        final Context context = resolved;
        final String normalizedUrl = normalizeHttpUrl(url);
        if (context == null || normalizedUrl == null) {
            return;
        }

        try {
            // Running on the disk executor orders the clear after any fetch queued earlier.
            // deleteEntry removes the final file, the partial file and both sidecars.
            downloadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    File file = cacheFile(context, normalizedUrl);
                    deleteEntry(file);
                }
            });
        } catch (Throwable ignored) {
            // Best-effort clear.
        }
    }

    /**
     * claim makes cancelling one-shot and silences the wrapper for any later delivery. Removing
     * the last waiter marks the key cancelled. The running download sees that between chunks and
     * returns RETRY_LATER, so the partial file is kept for a later resume. If the fetch has
     * already finished, its list is gone and only the silencing applies.
     */
    private void removeCallback(CacheKey key, CallbackWrapper wrapper) {
        if (key == null || wrapper == null || !wrapper.claim()) {
            return;
        }
        synchronized (pending) {
            List<Callback> waiters = pending.get(key);
            if (waiters != null) {
                waiters.remove(wrapper);
                if (waiters.isEmpty()) {
                    cancelled.add(key);
                }
            }
        }
    }

    private void lookupAndNotify(Context appContext, String url, Callback callback) {
        // usableCachedFile also deletes an entry it finds expired, corrupt or oversized.
        File cached = usableCachedFile(cacheFile(appContext, url), now());
        if (cached == null) {
            notifyFailed(callback);
            return;
        }
        if (callback != null) {
            try {
                callback.onCached(cached);
            } catch (Throwable ignored) {
                // Caller callback errors must not break cache flow.
            }
        }
    }

    /**
     * Any exception from fetch becomes a null result, which every waiter receives as onFailed.
     */
    private void fetchAndNotify(CacheKey key, Request request) {
        File cached = null;
        try {
            cached = fetch(key, request);
        } catch (Throwable ignored) {
            // Any failure is reported to the waiters as a miss.
        }

        final List<Callback> waiters;
        // The key leaves pending and cancelled in one locked step. Any cacheAsync after this point
        // starts a new fetch rather than joining a finished one.
        synchronized (pending) {
            waiters = pending.remove(key);
            cancelled.remove(key);
        }

        if (waiters == null) {
            return;
        }
        for (Callback waiter : waiters) {
            // The file is checked again before each waiter. If it is gone by the time a later
            // waiter is reached, that waiter gets onFailed.
            if (cached == null || !isUsableFile(cached)) {
                notifyFailed(waiter);
            } else if (waiter != null) {
                try {
                    waiter.onCached(cached);
                } catch (Throwable ignored) {
                    // Keep other callers notified.
                }
            }
        }
    }

    /**
     * Returns a validated cached file, or null on cancel, failure or insufficient space. A fresh
     * entry is reused without any network access. Otherwise the method prepares the directory and
     * the partial file, downloads, and makes at most one restart from byte zero.
     */
    public final File fetch(CacheKey key, Request request) {
        if (isCancelled(key)) {
            return null;
        }

        File target = cacheFile(key.context, request.url);
        if (target == null) {
            return null;
        }
        long now = now();
        File cached = usableCachedFile(target, now);
        if (cached != null) {
            return cached;
        }

        File dir;
        try {
            dir = target.getParentFile();
        } catch (Throwable ignored) {
            dir = null;
        }
        if (dir == null) {
            return null;
        }
        if (!exists(dir)) {
            boolean created;
            try {
                created = dir.mkdirs();
            } catch (Throwable ignored) {
                created = false;
            }
            if (!created) {
                return null;
            }
        }
        // Trimming before the download frees room within the count and byte budgets and drops
        // stale partial files. A caller-declared length over 100 MiB is rejected before any
        // request is made.
        trimDirectory(dir, now);
        if (!isLengthAllowed(request.expectedLengthBytes)) {
            return null;
        }

        File part = new File(target.getAbsolutePath() + PART_EXT);
        File meta = metaFile(part);
        // An existing partial file is kept only if it can be resumed. It is dropped when its
        // sidecar exists but is unreadable, when it is empty or over the size limit, or when its
        // mtime is unknown or older than one day. A partial file without a sidecar is kept and
        // resumed without If-Range.
        if (!exists(part)) {
            deleteQuietly(meta);
        } else if ((exists(meta) && readMetadata(meta) == null)
                || !isUsableFile(part)
                || !isLengthAllowed(lengthOf(part))
                || lastModifiedOf(part) <= 0L || now > saturatedAdd(lastModifiedOf(part), DEFAULT_TTL_MS)) {
            deleteQuietly(part);
            deleteQuietly(meta);
        }
        long existing = lengthOf(part);
        // Example: expected 10 MiB with 4 MiB on disk reserves 6 MiB, so 70 MiB must be free. With
        // an unknown length, 8 MiB is reserved. If eviction cannot free enough, the partial file
        // is dropped as well.
        long reserveBytes = request.expectedLengthBytes > 0
                ? Math.max(0L, request.expectedLengthBytes - existing)
                : DEFAULT_RESERVE_BYTES;
        if (isLowOnSpace(dir, reserveBytes)) {
            evictFor(dir, saturatedAdd(reserveBytes, MIN_FREE_BYTES), target, part);
            if (isLowOnSpace(dir, reserveBytes)) {
                deleteQuietly(part);
                deleteQuietly(meta);
                return null;
            }
        }

        // A resume is attempted only when the partial file has bytes. On RESTART the partial file
        // and its sidecar are deleted, the reserve is recomputed for the full size, and one more
        // attempt starts from zero.
        int result = download(key, request, target, part, meta, existing > 0L);
        if (result == RESULT_RESTART) {
            deleteQuietly(part);
            deleteQuietly(meta);
            long retryReserveBytes = request.expectedLengthBytes > 0
                    ? Math.max(0L, request.expectedLengthBytes)
                    : DEFAULT_RESERVE_BYTES;
            if (isLowOnSpace(dir, retryReserveBytes)) {
                evictFor(dir, saturatedAdd(retryReserveBytes, MIN_FREE_BYTES), target, part);
                if (isLowOnSpace(dir, retryReserveBytes)) {
                    return null;
                }
            }
            result = download(key, request, target, part, meta, false);
        }
        // A trim runs again because the new file may push the directory over its budgets. The
        // result is returned through usableCachedFile, so it passes the same checks as a cache hit
        // and has its mtime touched.
        if (result == RESULT_SUCCESS) {
            trimDirectory(dir, now());
            return usableCachedFile(target, now());
        }
        // RETRY_LATER keeps the partial file and its sidecar for a resume by a later fetch within
        // one day; DISCARD removes them.
        if (result == RESULT_DISCARD) {
            deleteQuietly(part);
            deleteQuietly(meta);
        }
        return null;
    }

    public final boolean isCancelled(CacheKey key) {
        synchronized (pending) {
            return key != null && cancelled.contains(key);
        }
    }

    // True when free space is unknown or below the reserve plus the minimum free margin.
    public final boolean isLowOnSpace(File dir, long reserveBytes) {
        try {
            long usable = freeSpace == null || dir == null ? 0L : freeSpace.usableSpace(dir);
            if (usable <= 0L) {
                return true;
            }
            // Example: 100 MiB usable with a 40 MiB reserve needs 104 MiB, so space is low.
            // saturatedAdd keeps a huge reserve from overflowing into a small requirement.
            long required = saturatedAdd(MIN_FREE_BYTES, Math.max(0L, reserveBytes));
            return usable < required;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Only final entries are candidates: partial files, sidecars and the entry being written are
     * skipped. Files are deleted oldest mtime first, each with its sidecar, until free space
     * reaches requiredSpace. MIN_FREE_BYTES is subtracted because isLowOnSpace adds it back:
     * requiredSpace 72 MiB stops once 72 MiB is usable.
     */
    public final void evictFor(File dir, long requiredSpace, File keepFinal, File keepPart) {
        File[] files;
        try {
            files = dir == null ? null : dir.listFiles();
        } catch (Throwable ignored) {
            files = null;
        }
        if (files == null) {
            return;
        }

        final ArrayList<File> finals = new ArrayList<>();
        for (File file : files) {
            String name = "";
            try {
                name = file == null ? "" : file.getName();
            } catch (Throwable ignored) {
            }
            if (!isUsableFile(file)
                    || name.endsWith(META_EXT)
                    || name.endsWith(PART_EXT)) {
                continue;
            }
            boolean keep = false;
            try {
                // Paths are compared as absolute paths. If getAbsolutePath throws, the check falls
                // back to reference identity.
                keep = file != null && file.getAbsolutePath().equals(keepFinal.getAbsolutePath());
            } catch (Throwable ignored) {
                keep = file == keepFinal;
            }
            try {
                keep = keep || (file != null && keepPart != null && file.getAbsolutePath().equals(keepPart.getAbsolutePath()));
            } catch (Throwable ignored) {
                keep = keep || file == keepPart;
            }
            if (!keep) {
                finals.add(file);
            }
        }

        Collections.sort(finals, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(lastModifiedOf(a), lastModifiedOf(b));
            }
        });

        for (File file : finals) {
            if (!isLowOnSpace(dir, Math.max(0L, requiredSpace - MIN_FREE_BYTES))) {
                return;
            }
            deleteQuietly(file);
            deleteQuietly(metaFile(file));
        }
    }

    /**
     * Always returns one of the RESULT codes and never throws. The streams and the connection are
     * closed in the finally block on every path.
     */
    public final int download(CacheKey key, Request request, File target, File part, File meta, boolean resume) {
        // existing is the byte offset the Range request asks to continue from; it is zero when not
        // resuming.
        long existing = resume ? lengthOf(part) : 0L;
        HttpURLConnection connection = null;
        InputStream input = null;
        FileOutputStream output = null;
        try {
            if (isCancelled(key)) {
                return RESULT_RETRY_LATER;
            }
            // The sidecar is read before the request. It supplies the If-Range validator and, for
            // a resumed body, the expected length and checksum.
            Metadata saved = readMetadata(meta);
            connection = connectionFactory.open(new URL(request.url));
            if (connection == null) {
                return RESULT_RETRY_LATER;
            }

            connection.setConnectTimeout(5000);
            connection.setReadTimeout(15000);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            // Asking for the identity encoding keeps Content-Length and byte offsets in terms of
            // the bytes actually stored.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (resume && existing > 0L) {
                // Example: 4194304 bytes on disk sends "bytes=4194304-". An ETag is preferred over
                // Last-Modified for If-Range, so the server answers 206 only for an unchanged
                // resource and 200 with the full body otherwise.
                connection.setRequestProperty("Range", "bytes=" + existing + "-");
                String validator = saved == null ? null : saved.etag;
                if (validator == null && saved != null) {
                    validator = saved.lastModified;
                }
                if (validator != null) {
                    connection.setRequestProperty("If-Range", validator);
                }
            }

            int status = connection.getResponseCode();
            boolean resumed = false;
            ContentRange range = null;
            // A 206 is accepted only while resuming, and only if Content-Range starts exactly at
            // the bytes already on disk; a mismatch means RESTART.
            if (resume && status == HttpURLConnection.HTTP_PARTIAL) {
                range = ContentRange.parse(connection.getHeaderField("Content-Range"));
                if (range == null || range.start != existing) {
                    return RESULT_RESTART;
                }
                resumed = true;
            } else if (status == HttpURLConnection.HTTP_OK) {
                // A 200 answer to a resume carries the full body. The partial file and sidecar are
                // deleted, and saved is cleared so its validators, length and checksum are not
                // reused.
                existing = 0L;
                if (resume) {
                    deleteQuietly(part);
                    deleteQuietly(meta);
                    saved = null;
                }
            } else {
                // A 416 on a resume restarts the download. Otherwise 408, 429 and 5xx are retried
                // later, and every other status, including 3xx, 4xx and a 206 to a request that
                // did not resume, is discarded.
                if (resume && status == 416) {
                    return RESULT_RESTART;
                }
                return status != 408 && status != 429 && status < 500
                        ? RESULT_DISCARD
                        : RESULT_RETRY_LATER;
            }

            long responseLength = contentLength(connection);
            // responseLength is this body's length (only the remainder for a 206) or -1. expected
            // is the whole-file length, taken from Content-Range for a 206, where a total of "*"
            // gives -1.
            long expected = range == null ? responseLength : range.totalLength;
            long requestedExpected = request.expectedLengthBytes;
            // On a resume without a caller-given length, the length saved when the download began
            // is used.
            if (resumed && requestedExpected <= 0L && saved != null && saved.expectedLength > 0L) {
                requestedExpected = saved.expectedLength;
            }
            // Example: the request says 5000000 and the server says 5000100, so the sentinel
            // forces a discard. When only the caller knows the length, the caller's value is used.
            if (requestedExpected > 0L && expected > 0L && requestedExpected != expected) {
                expected = Long.MIN_VALUE;
            } else if (requestedExpected > 0L) {
                expected = requestedExpected;
            }
            if (expected == Long.MIN_VALUE || !isLengthAllowed(expected)) {
                return RESULT_DISCARD;
            }
            // Example: expected 10000000 with 4000000 on disk leaves 6000000 to reserve. When the
            // total is unknown, the body length or 8 MiB is used.
            long remaining = expected > 0L ? Math.max(0L, expected - existing) : responseLength > 0L
                    ? responseLength : DEFAULT_RESERVE_BYTES;
            File dir = target == null ? null : target.getParentFile();
            if (isLowOnSpace(dir, remaining)) {
                evictFor(dir, saturatedAdd(remaining, MIN_FREE_BYTES), target, part);
                if (isLowOnSpace(dir, remaining)) {
                    return RESULT_DISCARD;
                }
            }

            // The checksum is chosen before the sidecar is written, so it is persisted and reused
            // if this transfer is later resumed.
            Checksum checksum = resolveChecksum(request.expectedSha256, connection, saved, resumed);
            long now = now();
            String connectionEtag = connection.getHeaderField("ETag");
            String savedEtag = resumed && saved != null ? saved.etag : null;
            // Header values win. Saved validators are carried forward only for a resumed response.
            String etag = trimmedValue(connectionEtag) == null ? trimmedValue(savedEtag) : trimmedValue(connectionEtag);
            String connectionLastModified = connection.getHeaderField("Last-Modified");
            String savedLastModified = resumed && saved != null ? saved.lastModified : null;
            String lastModified = trimmedValue(connectionLastModified) == null
                    ? trimmedValue(savedLastModified)
                    : trimmedValue(connectionLastModified);
            String algorithm = checksum == null ? null : checksum.algorithm;
            String hashHex = checksum == null ? null : checksum.hashHex;
            Properties metaProperties = new Properties();
            metaProperties.setProperty("updatedAtMs", Long.toString(now));
            metaProperties.setProperty("expectedLength", Long.toString(expected));
            if (etag != null) {
                metaProperties.setProperty("etag", etag);
            }
            if (lastModified != null) {
                metaProperties.setProperty("lastModified", lastModified);
            }
            if (algorithm != null) {
                metaProperties.setProperty("algorithm", algorithm);
            }
            if (hashHex != null) {
                metaProperties.setProperty("hashHex", hashHex);
            }
            // The sidecar is written before any body byte, so an interrupted transfer leaves the
            // validators, length and checksum needed to resume. If it cannot be written, the
            // download is discarded.
            if (!writeProperties(meta, metaProperties)) {
                return RESULT_DISCARD;
            }

            input = connection.getInputStream();
            try {
                // The file is appended to when resumed and truncated otherwise.
                output = new FileOutputStream(part, resumed);
            } catch (IOException e) {
                throw new DownloadException(e);
            }
            byte[] buffer = new byte[16 * 1024];
            long downloaded = 0L;
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Cancellation is checked after every read. The size cap is checked on the running
                // total, so an oversized body stops as soon as it passes 100 MiB.
                if (isCancelled(key)) {
                    return RESULT_RETRY_LATER;
                }
                downloaded += read;
                if (!isLengthAllowed(existing + downloaded)) {
                    return RESULT_DISCARD;
                }
                try {
                    output.write(buffer, 0, read);
                } catch (IOException e) {
                    throw new DownloadException(e);
                }
            }
            try {
                // Flushing and syncing before the length checks and the rename make those checks
                // see the bytes on storage.
                output.flush();
                output.getFD().sync();
            } catch (IOException e) {
                throw new DownloadException(e);
            }
            closeQuietly(output);
            output = null;
            closeQuietly(input);
            input = null;

            long finalLength = lengthOf(part);
            // Example: Content-Length 1000000 with 600000 received returns RETRY_LATER so the
            // bytes can be resumed. A body longer than announced is discarded.
            if (responseLength >= 0L && downloaded != responseLength) {
                return downloaded < responseLength ? RESULT_RETRY_LATER : RESULT_DISCARD;
            }
            // This whole-file check also covers the prefix that was resumed from disk.
            if (expected > 0L && finalLength != expected) {
                return finalLength < expected ? RESULT_RETRY_LATER : RESULT_DISCARD;
            }
            if (finalLength <= 0L || !isLengthAllowed(finalLength)) {
                return RESULT_DISCARD;
            }
            // The checksum covers the entire partial file, including bytes from earlier attempts.
            if (checksum != null && !checksum.matches(part)) {
                return RESULT_DISCARD;
            }
            if (isCancelled(key)) {
                return RESULT_RETRY_LATER;
            }

            // Examples: a TTL of 0 becomes one day, 500 becomes 1000, and 30 days becomes 7 days.
            long ttl = request.ttlMs <= 0L ? DEFAULT_TTL_MS : Math.max(1_000L, Math.min(request.ttlMs, MAX_TTL_MS));
            long createdAt = now();
            long expires = saturatedAdd(createdAt, ttl);
            // This is the same lock used by deleteEntry and by the static synchronized
            // trimDirectory, so neither sees an entry half replaced. The new sidecar is written
            // before the rename, so the target appears together with its entry. If either step
            // fails, both are removed.
            synchronized (WbtVideoDiskCache.class) {
                deleteQuietly(target);
                deleteQuietly(metaFile(target));
                File finalMeta = metaFile(target);
                Properties finalProperties = new Properties();
                finalProperties.setProperty("createdAtMs", Long.toString(createdAt));
                finalProperties.setProperty("expiresAtMs", Long.toString(expires));
                finalProperties.setProperty("length", Long.toString(finalLength));
                if (algorithm != null) {
                    finalProperties.setProperty("algorithm", algorithm);
                }
                if (hashHex != null) {
                    finalProperties.setProperty("hashHex", hashHex);
                }
                boolean renamed = false;
                if (writeProperties(finalMeta, finalProperties) && part != null) {
                    try {
                        renamed = part.renameTo(target);
                    } catch (Throwable ignored) {
                        renamed = false;
                    }
                }
                if (!renamed || !isUsableFile(target)) {
                    deleteQuietly(target);
                    deleteQuietly(metaFile(target));
                    return RESULT_DISCARD;
                }
            }
            // The partial file's sidecar is no longer needed once the partial file has become the
            // entry.
            deleteQuietly(meta);

            try {
                // The mtime is set to the creation time, so the new entry starts as the most
                // recently used file.
                target.setLastModified(createdAt);
            } catch (Throwable ignored) {
                // Entry metadata is authoritative; mtime only improves LRU ordering.
            }
            return RESULT_SUCCESS;
        } catch (DownloadException ignored) {
            File dir = target == null ? null : target.getParentFile();
            evictFor(dir, MIN_FREE_BYTES, target, part);
            return RESULT_DISCARD;
        } catch (IOException ignored) {
            File dir = target == null ? null : target.getParentFile();
            if (!isLowOnSpace(dir, 0L)) {
                return RESULT_RETRY_LATER;
            }
            evictFor(dir, MIN_FREE_BYTES, target, part);
            return RESULT_DISCARD;
        } catch (Throwable ignored) {
            return RESULT_DISCARD;
        } finally {
            closeQuietly(output);
            closeQuietly(input);
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Throwable ignored) {
                    // Best-effort connection cleanup.
                }
            }
        }
    }

    /**
     * A negative clock value is clamped to zero. If the clock throws or is null, the system clock
     * is used.
     */
    public final long now() {
        try {
            return Math.max(0L, clock.nowMs());
        } catch (Throwable ignored) {
            return System.currentTimeMillis();
        }
    }

    /**
     * Removes the waiter list and fails every waiter outside the lock, so callbacks cannot block
     * other callers.
     */
    public final void failPending(CacheKey key) {
        final List<Callback> waiters;
        synchronized (pending) {
            waiters = pending.remove(key);
        }
        if (waiters == null) {
            return;
        }
        for (Callback waiter : waiters) {
            notifyFailed(waiter);
        }
    }

    /**
     * Connection creation, free space and time are supplied through the constructor so they can be
     * replaced.
     */
    public interface ConnectionFactory {
        HttpURLConnection open(URL url) throws IOException;
    }

    public interface FreeSpaceProvider {
        long usableSpace(File directory);
    }

    public interface Clock {
        long nowMs();
    }

    /**
     * Equality uses the identity of the Context object and string equality of the URL. Callers
     * whose contexts resolve to the same application context object share one key.
     */
    public static final class CacheKey {
        public final Context context;
        public final String url;

        public CacheKey(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        @Override
        public final boolean equals(Object other) {
            if (!(other instanceof CacheKey)) {
                return false;
            }
            CacheKey cacheKey = (CacheKey) other;
            return context == cacheKey.context && url.equals(cacheKey.url);
        }

        @Override
        public final int hashCode() {
            return System.identityHashCode(context) * 31 + url.hashCode();
        }
    }

    /**
     * Parsed sidecar of a partial download. An expectedLength of -1 means the total was unknown
     * when the download began.
     */
    public static final class Metadata {
        public long updatedAtMs;
        public long expectedLength;
        public String etag;
        public String lastModified;
        public String algorithm;
        public String hashHex;
    }

    public static final class ContentRange {
        public final long start;
        public final long totalLength;

        public ContentRange(long start, long totalLength) {
            this.start = start;
            this.totalLength = totalLength;
        }

        public static ContentRange parse(String value) {
            String normalized = trimToNull(value);
            if (normalized == null || !normalized.toLowerCase(Locale.US).startsWith("bytes ")) {
                return null;
            }
            try {
                // Index 6 is the first character after the "bytes " prefix.
                int dash = normalized.indexOf('-', 6);
                int slash = normalized.indexOf('/', dash + 1);
                if (dash < 0 || slash < 0) {
                    return null;
                }
                long start = Long.parseLong(normalized.substring(6, dash).trim());
                String total = normalized.substring(slash + 1).trim();
                long totalLength = "*".equals(total) ? -1L : Long.parseLong(total);
                return start >= 0L ? new ContentRange(start, totalLength) : null;
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    public static final class Checksum {
        public final String algorithm;
        public final String hashHex;

        public Checksum(String algorithm, String hashHex) {
            this.algorithm = trimmedValue(algorithm);
            this.hashHex = trimmedValue(hashHex);
        }

        /**
         * Streams the whole file through the digest and compares lowercase hex. An unknown or null
         * algorithm, a read error or a missing hash gives false.
         */
        public final boolean matches(File file) {
            FileInputStream input = null;
            try {
                MessageDigest digest = MessageDigest.getInstance(algorithm);
                input = new FileInputStream(file);
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
                return hashHex != null && hashHex.equals(toHex(digest.digest()));
            } catch (Throwable ignored) {
                return false;
            } finally {
                closeQuietly(input);
            }
        }
    }

    public static String trimmedValue(String value) {
        return trimToNull(value);
    }

    /**
     * Marks failures while writing the local partial file, so download can tell them apart from
     * network I/O errors.
     */
    public static final class DownloadException extends IOException {
        public DownloadException(IOException cause) {
            super(cause);
        }
    }

    /**
     * Parsed sidecar of a final entry. readEntry accepts it only when expiresAtMs exceeds
     * createdAtMs and length is positive.
     */
    public static final class CachedEntry {
        public long createdAtMs;
        public long expiresAtMs;
        public long length;
        public String algorithm;
        public String hashHex;
    }

    /**
     * finished is set only by claim. Until a claim, deliveries pass through to the delegate; after
     * it they are dropped.
     */
    public static final class CallbackWrapper implements Callback {
        public final Callback delegate;
        public boolean finished;

        public CallbackWrapper(Callback delegate) {
            this.delegate = delegate;
        }

        public final synchronized boolean claim() {
            if (finished) {
                return false;
            }
            finished = true;
            return true;
        }

        @Override
        public final void onCached(File file) {
            synchronized (this) {
                if (finished) {
                    return;
                }
            }
            if (delegate != null) {
                delegate.onCached(file);
            }
        }

        @Override
        public final void onFailed() {
            synchronized (this) {
                if (finished) {
                    return;
                }
            }
            if (delegate != null) {
                delegate.onFailed();
            }
        }
    }

    /**
     * Returns the trimmed input unchanged when it parses as an http or https URL. Only whitespace
     * is normalized, so two spellings of one address map to different keys and files. The text
     * "null" counts as absent.
     */
    public static String normalizeHttpUrl(String url) {
        String trimmed = trimToNull(url);
        if (trimmed == null) {
            return null;
        }
        try {
            String protocol = new URL(trimmed).getProtocol();
            return "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol) ? trimmed : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static void notifyFailed(Callback callback) {
        if (callback == null) {
            return;
        }
        try {
            callback.onFailed();
        } catch (Throwable ignored) {
            // Caller callback errors must not break cache flow.
        }
    }

    /**
     * The header is parsed as a long first because getContentLength returns an int and -1 past its
     * range. A malformed header falls back to the platform value. The result is -1 when the length
     * is unknown.
     */
    public static long contentLength(HttpURLConnection connection) {
        try {
            String lengthText = trimToNull(connection.getHeaderField("Content-Length"));
            if (lengthText != null) {
                return Long.parseLong(lengthText);
            }
        } catch (Throwable ignored) {
            // Fall through to the platform parser.
        }
        try {
            return connection.getContentLength();
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    /**
     * Order of sources: the caller's SHA-256, then the saved checksum on a 206, then the SHA-256
     * headers, then Digest, then Content-MD5, then the saved checksum. Digest and Content-MD5 are
     * not used for a partial response.
     */
    public static Checksum resolveChecksum(
            String explicitSha256,
            HttpURLConnection connection,
            Metadata metadata,
            boolean partialResponse
    ) {
        String explicit = normalizeHex(explicitSha256, 64);
        if (explicit != null) {
            return new Checksum("SHA-256", explicit);
        }
        // On a 206, the checksum recorded when the download began is preferred over headers from
        // the resumed response.
        if (partialResponse && metadata != null
                && metadata.algorithm != null && metadata.hashHex != null) {
            return new Checksum(metadata.algorithm, metadata.hashHex);
        }
        // X-Checksum-SHA256 is used when present, otherwise X-Content-SHA256. The value must be 64
        // hex digits.
        String checksumHeader = connection.getHeaderField("X-Checksum-SHA256");
        String contentHeader = connection.getHeaderField("X-Content-SHA256");
        String headerSha256 = trimToNull(checksumHeader);
        headerSha256 = headerSha256 == null
                ? trimToNull(contentHeader)
                : headerSha256;
        explicit = normalizeHex(headerSha256, 64);
        if (explicit != null) {
            return new Checksum("SHA-256", explicit);
        }
        if (partialResponse) {
            return null;
        }
        Checksum digest = null;
        String digestHeader = trimToNull(connection.getHeaderField("Digest"));
        if (digestHeader != null) {
            // Only the first sha-256 or sha256 entry is used. If that entry fails to parse, the
            // search stops without a Digest checksum and Content-MD5 is tried next.
            for (String part : digestHeader.split(",")) {
                int equals = part.indexOf('=');
                if (equals > 0) {
                    String algorithm = part.substring(0, equals).trim();
                    if (!"sha-256".equalsIgnoreCase(algorithm) && !"sha256".equalsIgnoreCase(algorithm)) {
                        continue;
                    }
                    digest = parseChecksum("SHA-256", part.substring(equals + 1));
                    break;
                }
            }
        }
        if (digest != null) {
            return digest;
        }
        Checksum md5 = parseChecksum("MD5", connection.getHeaderField("Content-MD5"));
        if (md5 != null) {
            return md5;
        }
        return metadata == null || metadata.algorithm == null || metadata.hashHex == null
                ? null
                : new Checksum(metadata.algorithm, metadata.hashHex);
    }

    /**
     * Surrounding quotes are stripped and hex is tried first, then Base64. Example: a 24-character
     * MD5 value ending in "==" decodes to 16 bytes, which becomes 32 hex digits.
     */
    public static Checksum parseChecksum(String algorithm, String value) {
        String text = trimToNull(value);
        if (text != null && text.length() >= 2 && text.charAt(0) == '"'
                && text.charAt(text.length() - 1) == '"') {
            text = text.substring(1, text.length() - 1);
        }
        int hexLength = "MD5".equals(algorithm) ? 32 : 64;
        String hex = normalizeHex(text, hexLength);
        if (hex == null) {
            // Fall back to a Base64-encoded digest.
            byte[] bytes = null;
            String input = trimToNull(text);
            if (input != null) {
                input = input.replace("\r", "").replace("\n", "").replace(" ", "");
                // After removing whitespace, the Base64 length must be a multiple of 4. A
                // 44-character SHA-256 value allocates 33 bytes and keeps 32.
                if ((input.length() & 3) == 0) {
                    byte[] output = new byte[input.length() * 3 / 4];
                    int index = 0;
                    boolean valid = true;
                    for (int i = 0; i < input.length(); i += 4) {
                        int a = base64Value(input.charAt(i));
                        int b = base64Value(input.charAt(i + 1));
                        int c = input.charAt(i + 2) == '=' ? -2 : base64Value(input.charAt(i + 2));
                        int d = input.charAt(i + 3) == '=' ? -2 : base64Value(input.charAt(i + 3));
                        // The first two characters of each group must be Base64 letters. Padding
                        // in the third place requires padding in the fourth, and padding may
                        // appear only in the last group.
                        if (a < 0 || b < 0 || c == -1 || d == -1
                                || (c == -2 && d != -2)
                                || ((c == -2 || d == -2) && i + 4 != input.length())) {
                            valid = false;
                            break;
                        }
                        output[index++] = (byte) ((a << 2) | (b >>> 4));
                        if (c >= 0) {
                            output[index++] = (byte) ((b << 4) | (c >>> 2));
                            if (d >= 0) {
                                output[index++] = (byte) ((c << 6) | d);
                            }
                        }
                    }
                    if (valid) {
                        bytes = Arrays.copyOf(output, index);
                    }
                }
            }
            // The decoded size must match the digest exactly: 16 bytes for MD5, 32 otherwise.
            if (bytes != null && bytes.length * 2 == hexLength) {
                hex = toHex(bytes);
            }
        }
        return hex == null ? null : new Checksum(algorithm, hex);
    }

    /**
     * The file name is the 64-digit SHA-256 hex of the normalized URL, under telrolin/video in the
     * cache directory. If the digest is unavailable, the hex of the String hash is used instead.
     * Any failure returns null.
     */
    public static File cacheFile(Context context, String url) {
        try {
            File cacheDir = context == null ? null : context.getCacheDir();
            final String normalized = normalizeHttpUrl(url);
            String name;
            if (normalized == null) {
                name = null;
            } else {
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    name = toHex(digest.digest(normalized.getBytes("UTF-8")));
                } catch (Throwable ignored) {
                    name = Integer.toHexString(normalized.hashCode());
                }
            }
            return cacheDir == null || name == null ? null
                    : new File(new File(cacheDir, "telrolin/video"), name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A missing, empty or over-limit file is rejected, and its entry is removed if it still
     * exists.
     */
    public static File usableCachedFile(File file, long now) {
        if (!isUsableFile(file) || !isLengthAllowed(lengthOf(file))) {
            if (exists(file)) {
                deleteEntry(file);
            }
            return null;
        }
        CachedEntry entry = readEntry(metaFile(file));
        // A sidecar that exists but cannot be parsed marks the entry corrupt, so the whole entry
        // is deleted.
        if (entry == null && exists(metaFile(file))) {
            deleteEntry(file);
            return null;
        }
        if (entry != null) {
            // The stored expiry, length and checksum must all hold. A stored checksum means every
            // hit reads the whole file again.
            if (entry.expiresAtMs <= now || entry.length != lengthOf(file)
                    || (entry.algorithm != null && entry.hashHex != null
                    && !new Checksum(entry.algorithm, entry.hashHex).matches(file))) {
                deleteEntry(file);
                return null;
            }
            try {
                // Touching the mtime moves the entry to the newest end of the eviction order.
                file.setLastModified(now);
            } catch (Throwable ignored) {
                // TTL and length are authoritative; mtime only drives eviction order.
            }
            return file;
        }
        // Without a sidecar, the entry lives one day from its mtime, and an unknown mtime counts
        // as expired.
        if (lastModifiedOf(file) <= 0L || now > saturatedAdd(lastModifiedOf(file), DEFAULT_TTL_MS)) {
            deleteEntry(file);
            return null;
        }
        try {
            file.setLastModified(now);
        } catch (Throwable ignored) {
            // Best-effort touch.
        }
        return file;
    }

    /**
     * Being static synchronized, this holds the class lock that deleteEntry and the final rename
     * also use. The first pass deletes leftover, expired and corrupt files and totals what
     * survives. The second pass deletes the oldest files until both budgets hold.
     */
    public static synchronized void trimDirectory(File dir, long now) {
        boolean isDirectory;
        try {
            isDirectory = dir.isDirectory();
        } catch (Throwable ignored) {
            isDirectory = false;
        }
        if (!isDirectory) {
            return;
        }
        File[] files;
        try {
            files = dir.listFiles();
        } catch (Throwable ignored) {
            files = null;
        }
        if (files == null) {
            return;
        }

        final ArrayList<File> entries = new ArrayList<>();
        long totalBytes = 0L;
        for (File file : files) {
            boolean isFile;
            try {
                isFile = file != null && file.isFile();
            } catch (Throwable ignored) {
                isFile = false;
            }
            if (!isFile) {
                continue;
            }
            String name;
            try {
                name = file.getName();
            } catch (Throwable ignored) {
                name = "";
            }
            if (name.endsWith(TMP_EXT)) {
                // Leftover from an interrupted metadata write.
                deleteQuietly(file);
                continue;
            }
            // Partial files count toward the budgets but expire only by mtime, one day after their
            // last write.
            if (name.endsWith(PART_EXT)) {
                if (lastModifiedOf(file) <= 0L
                        || now > saturatedAdd(lastModifiedOf(file), DEFAULT_TTL_MS)) {
                    deleteQuietly(file);
                    deleteQuietly(metaFile(file));
                } else {
                    entries.add(file);
                    totalBytes = saturatedAdd(totalBytes, lengthOf(file));
                }
                continue;
            }
            if (name.endsWith(META_EXT)) {
                // A sidecar whose owner is gone is deleted. "x.download.meta" survives while
                // "x.download" exists.
                String finalName = file.getAbsolutePath();
                final File finalFile = finalName != null && finalName.endsWith(META_EXT)
                        ? new File(finalName.substring(0, finalName.length() - META_EXT.length()))
                        : null;
                if (!exists(finalFile)) {
                    deleteQuietly(file);
                }
                continue;
            }

            File meta = metaFile(file);
            CachedEntry entry = readEntry(meta);
            if (entry == null && exists(meta)) {
                deleteQuietly(file);
                deleteQuietly(meta);
                continue;
            }
            boolean expired = entry != null
                    ? entry.expiresAtMs <= now
                    : lastModifiedOf(file) <= 0L
                    || now > saturatedAdd(lastModifiedOf(file), DEFAULT_TTL_MS);
            if (!isUsableFile(file) || !isLengthAllowed(lengthOf(file)) || expired
                    || (entry != null && entry.length != lengthOf(file))) {
                deleteQuietly(file);
                deleteQuietly(metaFile(file));
                continue;
            }
            entries.add(file);
            totalBytes = saturatedAdd(totalBytes, lengthOf(file));
        }

        int maxFiles = Math.max(1, MAX_FILE_COUNT);
        long maxBytes = Math.max(1L, MAX_CACHE_BYTES);
        Collections.sort(entries, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(lastModifiedOf(a), lastModifiedOf(b));
            }
        });
        int count = entries.size();
        // Example: 32 entries totalling 250 MiB deletes the two oldest and then stops. A file that
        // was already gone also counts as deleted, because deleteQuietly reports true.
        for (File entry : entries) {
            if (count <= maxFiles && totalBytes <= maxBytes) {
                break;
            }
            long length = lengthOf(entry);
            if (deleteQuietly(entry)) {
                count--;
                totalBytes = Math.max(0L, totalBytes - length);
            }
            deleteQuietly(metaFile(entry));
        }
    }

    /**
     * Any missing key makes parseLong fail, and the resulting null leads callers to treat the
     * entry as corrupt.
     */
    public static CachedEntry readEntry(File metaFile) {
        if (!isUsableFile(metaFile)) {
            return null;
        }
        Properties properties = null;
        FileInputStream input = null;
        try {
            input = new FileInputStream(metaFile);
            properties = new Properties();
            properties.load(input);
        } catch (Throwable ignored) {
            properties = null;
        } finally {
            closeQuietly(input);
        }
        if (properties == null) {
            return null;
        }
        try {
            CachedEntry entry = new CachedEntry();
            entry.createdAtMs = Long.parseLong(properties.getProperty("createdAtMs"));
            entry.expiresAtMs = Long.parseLong(properties.getProperty("expiresAtMs"));
            entry.length = Long.parseLong(properties.getProperty("length"));
            entry.algorithm = trimToNull(properties.getProperty("algorithm"));
            entry.hashHex = trimToNull(properties.getProperty("hashHex"));
            return entry.createdAtMs >= 0L && entry.expiresAtMs > entry.createdAtMs
                    && entry.length > 0L ? entry : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * updatedAtMs must be positive, expectedLength must be between -1 and 100 MiB, and algorithm
     * and hash must both be present or both absent. The algorithm must be MD5 with 32 hex digits
     * or SHA-256 with 64.
     */
    public static Metadata readMetadata(File metaFile) {
        if (!isUsableFile(metaFile)) {
            return null;
        }
        Properties properties = null;
        FileInputStream input = null;
        try {
            input = new FileInputStream(metaFile);
            properties = new Properties();
            properties.load(input);
        } catch (Throwable ignored) {
            properties = null;
        } finally {
            closeQuietly(input);
        }
        if (properties == null) {
            return null;
        }
        try {
            Metadata metadata = new Metadata();
            metadata.updatedAtMs = Long.parseLong(properties.getProperty("updatedAtMs", "0"));
            metadata.expectedLength = Long.parseLong(properties.getProperty("expectedLength", "0"));
            metadata.etag = trimToNull(properties.getProperty("etag"));
            metadata.lastModified = trimToNull(properties.getProperty("lastModified"));
            metadata.algorithm = trimToNull(properties.getProperty("algorithm"));
            metadata.hashHex = trimToNull(properties.getProperty("hashHex"));
            if (metadata.updatedAtMs <= 0L
                    || metadata.expectedLength < -1L
                    || metadata.expectedLength > MAX_CACHEABLE_BYTES
                    || (metadata.algorithm == null) != (metadata.hashHex == null)) {
                return null;
            }
            if (metadata.algorithm != null) {
                int hexLength = "MD5".equalsIgnoreCase(metadata.algorithm) ? 32
                        : "SHA-256".equalsIgnoreCase(metadata.algorithm) ? 64 : -1;
                if (hexLength < 0 || normalizeHex(metadata.hashHex, hexLength) == null) {
                    return null;
                }
            }
            return metadata;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Writes to a temp sibling, syncs it, then renames it over the target, so readers see either
     * the old file or the complete new one.
     */
    public static boolean writeProperties(File file, Properties properties) {
        File temp = file == null ? null : new File(file.getAbsolutePath() + TMP_EXT);
        File dir = file == null ? null : file.getParentFile();
        if (file == null || dir == null) {
            deleteQuietly(temp);
            return false;
        }
        FileOutputStream output = null;
        try {
            if (!exists(dir) && !dir.mkdirs()) {
                return false;
            }
            output = new FileOutputStream(temp, false);
            properties.store(output, null);
            output.flush();
            output.getFD().sync();
            closeQuietly(output);
            output = null;
            // The old file is deleted first because File.renameTo onto an existing file is
            // platform dependent.
            deleteQuietly(file);
            if (!temp.renameTo(file)) {
                return false;
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        } finally {
            closeQuietly(output);
            // On any failure this removes the temp file; after a successful rename it has nothing
            // to delete.
            deleteQuietly(temp);
        }
    }

    /**
     * Holds the class lock so the removal cannot interleave with a final rename or a trim.
     */
    public static void deleteEntry(File file) {
        synchronized (WbtVideoDiskCache.class) {
            deleteQuietly(file);
            deleteQuietly(metaFile(file));
            File part = file == null ? null : new File(file.getAbsolutePath() + PART_EXT);
            deleteQuietly(part);
            deleteQuietly(metaFile(part));
        }
    }

    public static File metaFile(File file) {
        return file == null ? null : new File(file.getAbsolutePath() + META_EXT);
    }

    /**
     * Non-positive lengths mean unknown and pass. Example: exactly 100 MiB passes, one byte more
     * fails.
     */
    public static boolean isLengthAllowed(long length) {
        return length <= 0L || length <= MAX_CACHEABLE_BYTES;
    }

    /**
     * An empty file is not usable, so a zero-length entry is always treated as missing.
     */
    public static boolean isUsableFile(File file) {
        if (!exists(file)) {
            return false;
        }
        boolean isFile;
        try {
            isFile = file.isFile();
        } catch (Throwable ignored) {
            isFile = false;
        }
        return isFile && lengthOf(file) > 0L;
    }

    public static boolean exists(File file) {
        if (file == null) {
            return false;
        }
        try {
            return file.exists();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns true when the file is already absent, and false for null.
     */
    public static boolean deleteQuietly(File file) {
        if (file != null) {
            try {
                return !file.exists() || file.delete();
            } catch (Throwable ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * Errors and negative values become 0, which callers treat as missing.
     */
    public static long lengthOf(File file) {
        try {
            return file == null ? 0L : Math.max(0L, file.length());
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * An unknown mtime becomes 0, which the TTL checks treat as expired.
     */
    public static long lastModifiedOf(File file) {
        try {
            return file == null ? 0L : Math.max(0L, file.lastModified());
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable ignored) {
            // Best-effort cleanup only.
        }
    }

    /**
     * The literal text "null", in any case, is treated as absent, like blank text.
     */
    public static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.length() == 0 || "null".equalsIgnoreCase(trimmed) ? null : trimmed;
    }

    /**
     * Example: "\"ABCD\"" with expected length 4 gives "abcd". Lowercasing matches toHex output,
     * so Checksum.matches can compare with equals.
     */
    public static String normalizeHex(String value, int expectedLength) {
        String hex = trimToNull(value);
        if (hex != null && hex.length() >= 2 && hex.charAt(0) == '"'
                && hex.charAt(hex.length() - 1) == '"') {
            hex = hex.substring(1, hex.length() - 1);
        }
        if (hex == null || hex.length() != expectedLength) {
            return null;
        }
        for (int i = 0; i < hex.length(); i++) {
            if (Character.digit(hex.charAt(i), 16) < 0) {
                return null;
            }
        }
        return hex.toLowerCase(Locale.US);
    }

    /**
     * Lowercase hex, two digits per byte. Example: bytes 0x0f and 0xa0 give "0fa0".
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] text = new char[bytes.length * 2];
        char[] digits = "0123456789abcdef".toCharArray();
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xff;
            text[i * 2] = digits[value >>> 4];
            text[i * 2 + 1] = digits[value & 0x0f];
        }
        return new String(text);
    }

    /**
     * Maps the standard Base64 alphabet to 0 to 63 and anything else to -1. The '=' padding is
     * handled by the caller.
     */
    public static int base64Value(char value) {
        if (value >= 'A' && value <= 'Z') {
            return value - 'A';
        }
        if (value >= 'a' && value <= 'z') {
            return value - 'a' + 26;
        }
        if (value >= '0' && value <= '9') {
            return value - '0' + 52;
        }
        if (value == '+') {
            return 62;
        }
        if (value == '/') {
            return 63;
        }
        return -1;
    }

    /**
     * Example: Long.MAX_VALUE - 5 plus 10 gives Long.MAX_VALUE. A negative operand also yields
     * Long.MAX_VALUE.
     */
    public static long saturatedAdd(long left, long right) {
        return left < 0L || right < 0L || left > Long.MAX_VALUE - right
                ? Long.MAX_VALUE
                : left + right;
    }
}
