/*
 * Loads bitmaps into ImageViews from image URLs or video sources, sharing one memory cache, one
 * disk cache and one table of in-flight requests across every instance, since all three are
 * static. Each load call tags the view with a cache key and tries the memory cache. On a miss it
 * adds the view to PENDING_REQUESTS, and only the first caller for a key schedules work on an
 * executor. The worker (fetchToDisk for images, decodeVideoFrame for videos) produces a bitmap,
 * caches it, removes the key's whole waiting list and passes each target to deliver. deliver can
 * blur a downscaled copy, then posts to the view, which gets the bitmap only if its tag still
 * equals the key.
 */
package com.telrolin.render.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ImageView;

import com.telrolin.obfuscated.telrolin_render.UrlPolicy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds no per-instance state, so separate instances share the same caches, executors and
 * pending-request table.
 */
public final class ApiImageLoader {

    /**
     * May be invoked on the view's thread through View.post, or directly on a worker or the
     * calling thread when posting or scheduling fails; exceptions it throws are swallowed by
     * notifyCallback.
     */
    public interface LoadCallback {
        void onComplete(boolean success);
    }

    /**
     * Key prefixes keep the same URL apart when it is loaded in different modes. Each prefixed key
     * hashes to its own disk file and memory entry, so a plain load and a requireHttps load of one
     * URL never share a cached result.
     */
    private static final String STATIC_IMAGE_KEY_PREFIX = "static-image:";
    private static final String SECURE_HTTPS_KEY_PREFIX = "secure-https:";
    private static final String VIDEO_FRAME_KEY_PREFIX = "video-frame:";
    /**
     * 12 * 1024 * 1024 = 12,582,912 bytes. The same cap is applied to the declared Content-Length,
     * to the bytes actually streamed, and to files read back from disk.
     */
    private static final long MAX_DOWNLOAD_BYTES = 12L * 1024L * 1024L;
    private static final String TEMP_SUFFIX = ".download";
    /**
     * Used for both the connect and the read timeout whenever the caller passes a timeout of zero
     * or less.
     */
    private static final int CONNECT_TIMEOUT_MS = 3_000;
    /**
     * Counts redirects followed, not requests: the loop allows redirectCount 0 through 5, so a
     * sixth redirect response fails the load.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * Upper bound on entries in MEMORY_CACHE; because values are soft references, the garbage
     * collector may also clear entries well before this limit is reached.
     */
    private static final int MEMORY_CACHE_MAX = 30;
    /**
     * trimCacheDir keeps at most this many finished files in the disk directory, choosing the most
     * recently touched.
     */
    private static final int MAX_CACHE_FILES = 30;
    /**
     * decodeSampledBitmap halves by powers of two until both sides fit within this size; video
     * frames are scaled exactly to VIDEO_MAX_DIMENSION_PX instead.
     */
    private static final int MAX_DECODED_DIMENSION_PX = 1_280;
    private static final int VIDEO_MAX_DIMENSION_PX = 1_280;
    /**
     * Blurring runs on a copy shrunk to 12% per side, so a 1280x720 bitmap becomes round(153.6) x
     * round(86.4) = 154x86 before the box blur, which keeps the per-pixel loops small.
     */
    private static final float BLUR_SCALE = 0.12f;
    /**
     * Each pass averages 2 * 3 + 1 = 7 samples per output pixel.
     */
    private static final int BLUR_RADIUS_PX = 3;
    /**
     * Part of the disk cache path built in cacheFileFor; files under a different name here are
     * never read or trimmed.
     */
    private static final String DISK_DIR_NAME = "image-v2";
    /**
     * Only used to give each image-loader thread a distinct numbered name.
     */
    public static final AtomicInteger THREAD_COUNTER = new AtomicInteger();

    /**
     * Three daemon threads handle image downloads, disk decodes and memory-hit deliveries, so
     * these never block the UI thread or keep the process alive.
     */
    public static final ThreadPoolExecutor IO_EXECUTOR;
    static {
        // newFixedThreadPool returns a ThreadPoolExecutor, which is why the cast succeeds and the
        // keep-alive settings below can be applied.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(3, task -> {
            Thread thread = new Thread(task, "acme-image-loader-" + THREAD_COUNTER.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        // With core-thread timeout allowed, all three threads exit after 30 seconds idle and are
        // recreated on the next task.
        executor.setKeepAliveTime(30, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
        IO_EXECUTOR = executor;
    }

    /**
     * A single thread, so video frame extraction with MediaMetadataRetriever runs one request at a
     * time, and memory-hit deliveries for video keys queue behind it.
     */
    public static final ThreadPoolExecutor FRAME_EXECUTOR;
    static {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1, task -> {
            Thread thread = new Thread(task, "acme-video-frame");
            thread.setDaemon(true);
            return thread;
        });
        executor.setKeepAliveTime(30, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
        FRAME_EXECUTOR = executor;
    }

    /**
     * The third constructor argument turns on access order, so every get moves an entry to the
     * newest end. That makes even reads structural changes, which is why every access below
     * synchronizes on this map.
     */
    public static final LinkedHashMap<String, SoftReference<Bitmap>> MEMORY_CACHE =
            new LinkedHashMap<String, SoftReference<Bitmap>>(MEMORY_CACHE_MAX, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, SoftReference<Bitmap>> eldest) {
                    // Evicts the least recently accessed entry once a put pushes the size past 30,
                    // e.g. the 31st distinct key drops the oldest one.
                    return this.size() > MEMORY_CACHE_MAX;
                }
            };

    /**
     * Maps a cache key to every target waiting for it. A key's presence means a worker has been
     * scheduled and has not yet finished, and all reads and writes happen under a lock on this
     * map.
     */
    public static final HashMap<String, List<ImageTarget>> PENDING_REQUESTS = new HashMap<>();

    /**
     * Plain load: no blur, default timeout, no callback, no HTTPS requirement and no image
     * signature check.
     */
    public final void load(String urlString, ImageView imageView) {
        loadInto(urlString, imageView, false, 0, null, false, false);
    }

    public final void load(String urlString, ImageView imageView, LoadCallback callback) {
        load(urlString, imageView, 0, callback);
    }

    /**
     * A timeoutMs of zero or less falls back to CONNECT_TIMEOUT_MS inside fetchToDisk.
     */
    public final void load(String urlString, ImageView imageView, int timeoutMs, LoadCallback callback) {
        loadInto(urlString, imageView, false, timeoutMs, callback, false, false);
    }

    /**
     * Blurring happens per delivery, so the cached bitmap is the sharp image and blurred and sharp
     * loads of one URL share a cache entry.
     */
    public final void loadBlurred(String urlString, ImageView imageView) {
        loadInto(urlString, imageView, true, 0, null, false, false);
    }

    public final void loadBlurred(String urlString, ImageView imageView, LoadCallback callback) {
        loadBlurred(urlString, imageView, 0, callback);
    }

    public final void loadBlurred(String urlString, ImageView imageView, int timeoutMs, LoadCallback callback) {
        loadInto(urlString, imageView, true, timeoutMs, callback, false, false);
    }

    public final void loadVideoFrame(String videoUrl, ImageView imageView, LoadCallback callback) {
        loadVideoFrameInto(videoUrl, imageView, false, callback);
    }

    public final void loadBlurredVideoFrame(String videoUrl, ImageView imageView, LoadCallback callback) {
        loadVideoFrameInto(videoUrl, imageView, true, callback);
    }

    /**
     * requireHttps gates the start URL and every redirect hop through UrlPolicy and adds
     * response-code and content-type checks. isStaticImage makes both the disk copy and the
     * download pass the signature check in isValidImageFile.
     */
    public final void loadInto(String urlString, ImageView imageView, boolean blur, int timeoutMs,
                               LoadCallback callback, boolean requireHttps, boolean isStaticImage) {
        // trimToNull already maps empty or "null" text to null, so the isEmpty test never changes
        // the outcome.
        final String cleanUrl = trimToNull(urlString);
        if (cleanUrl == null || cleanUrl.isEmpty() || imageView == null
                || (requireHttps && !UrlPolicy.isSecureUrl(cleanUrl))) {
            notifyCallback(callback, false);
            return;
        }

        // A call with both flags gets both prefixes, so a download checked for HTTPS is never
        // shared with an unchecked one.
        final String cacheKey;
        if (isStaticImage) {
            cacheKey = STATIC_IMAGE_KEY_PREFIX + (requireHttps ? SECURE_HTTPS_KEY_PREFIX : "") + cleanUrl;
        } else if (requireHttps) {
            cacheKey = SECURE_HTTPS_KEY_PREFIX + cleanUrl;
        } else {
            cacheKey = cleanUrl;
        }

        // The tag is what deliver later compares against, so a view reused for another URL before
        // an older load finishes does not get the older bitmap.
        if (!safeSetViewTag(imageView, cacheKey)) {
            notifyCallback(callback, false);
            return;
        }

        // The worker captures the application context rather than the view's own, so the queued
        // task does not hold the view's context while it runs.
        final Context contextRef = safeGetViewContext(imageView);
        // A hit skips the pending table entirely, but delivery still runs on the IO pool so that
        // optional blurring stays off the caller's thread.
        Bitmap memoryBitmap = getCachedBitmap(cacheKey);
        if (memoryBitmap != null) {
            final ImageTarget target = new ImageTarget(imageView, blur, callback);
            // If the pool rejects the task, delivery runs on the calling thread instead, so the
            // callback is still invoked exactly once.
            if (!safeExecute(IO_EXECUTOR, () -> deliver(cacheKey, memoryBitmap, target))) {
                deliver(cacheKey, memoryBitmap, target);
            }
            return;
        }

        // The target holds the view weakly, so a view that is discarded while waiting is not kept
        // alive by the pending table.
        final ImageTarget target = new ImageTarget(imageView, blur, callback);
        final boolean shouldStart;
        // Only the caller that creates the list schedules a fetch; later callers for the same key
        // just join it, and all receive the one result.
        synchronized (PENDING_REQUESTS) {
            List<ImageTarget> targets = PENDING_REQUESTS.get(cacheKey);
            if (targets == null) {
                targets = new ArrayList<>();
                PENDING_REQUESTS.put(cacheKey, targets);
                shouldStart = true;
            } else {
                shouldStart = false;
            }
            targets.add(target);
        }

        if (shouldStart) {
            // If scheduling fails, the list is removed so the key does not stay pending forever,
            // and every waiting target receives a failed delivery.
            if (!safeExecute(IO_EXECUTOR, () ->
                    fetchToDisk(contextRef, cleanUrl, cacheKey, timeoutMs, requireHttps))) {
                List<ImageTarget> pending;
                synchronized (PENDING_REQUESTS) {
                    pending = PENDING_REQUESTS.remove(cacheKey);
                }
                deliverAll(cacheKey, null, pending);
            }
        }
    }

    /**
     * Same flow as loadInto, but with the video-frame key prefix, the single FRAME_EXECUTOR and
     * decodeVideoFrame as the worker; video frames are cached in memory only, never on disk.
     */
    public final void loadVideoFrameInto(String videoUrl, ImageView imageView, boolean blur, LoadCallback callback) {
        String requestUrl = trimToNull(videoUrl);
        String cleanUrl = trimToNull(requestUrl);
        String cacheKey = cleanUrl == null ? null : (VIDEO_FRAME_KEY_PREFIX + cleanUrl);

        if (cacheKey == null || imageView == null) {
            notifyCallback(callback, false);
            return;
        }

        if (!safeSetViewTag(imageView, cacheKey)) {
            notifyCallback(callback, false);
            return;
        }

        Bitmap memoryBitmap = getCachedBitmap(cacheKey);
        if (memoryBitmap != null) {
            final ImageTarget target = new ImageTarget(imageView, blur, callback);
            if (!safeExecute(FRAME_EXECUTOR, () -> deliver(cacheKey, memoryBitmap, target))) {
                deliver(cacheKey, memoryBitmap, target);
            }
            return;
        }

        final ImageTarget target = new ImageTarget(imageView, blur, callback);
        final boolean shouldStart;
        synchronized (PENDING_REQUESTS) {
            List<ImageTarget> targets = PENDING_REQUESTS.get(cacheKey);
            if (targets == null) {
                targets = new ArrayList<>();
                PENDING_REQUESTS.put(cacheKey, targets);
                shouldStart = true;
            } else {
                shouldStart = false;
            }
            targets.add(target);
        }

        if (shouldStart) {
            // requestUrl is the trimmed source string; the retriever receives it, not the prefixed
            // cache key.
            if (!safeExecute(FRAME_EXECUTOR, () -> decodeVideoFrame(requestUrl, cacheKey))) {
                List<ImageTarget> pending;
                synchronized (PENDING_REQUESTS) {
                    pending = PENDING_REQUESTS.remove(cacheKey);
                }
                deliverAll(cacheKey, null, pending);
            }
        }
    }

    /**
     * Runs on FRAME_EXECUTOR. Every failure leaves frame null, and the key's waiting targets are
     * always removed and notified, success or not.
     */
    private void decodeVideoFrame(String videoUrl, String cacheKey) {
        Bitmap frame = null;
        String source = trimToNull(videoUrl);
        if (source != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                boolean isNetworkUrl = source.startsWith("http://") || source.startsWith("https://");
                if (isNetworkUrl) {
                    retriever.setDataSource(source, new HashMap<>());
                } else {
                    retriever.setDataSource(source);
                }

                // Requests the sync frame closest to time zero, which gives a representative first
                // frame without decoding from an arbitrary position.
                Bitmap rawFrame = retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (isUsable(rawFrame)) {
                    int targetWidth = rawFrame.getWidth();
                    int targetHeight = rawFrame.getHeight();
                    // Downscales by one factor so the longer side fits: 1920x1080 gives scale
                    // min(0.667, 1.185) = 0.667, i.e. 1280x720.
                    if (targetWidth > VIDEO_MAX_DIMENSION_PX || targetHeight > VIDEO_MAX_DIMENSION_PX) {
                        float scale = Math.min(
                                (float) VIDEO_MAX_DIMENSION_PX / (float) targetWidth,
                                (float) VIDEO_MAX_DIMENSION_PX / (float) targetHeight);
                        // Math.max(1, ...) keeps a very thin frame from rounding a side to zero,
                        // which createScaledBitmap would reject.
                        int scaledWidth = Math.max(1, Math.round(targetWidth * scale));
                        int scaledHeight = Math.max(1, Math.round(targetHeight * scale));
                        try {
                            Bitmap scaledFrame = Bitmap.createScaledBitmap(rawFrame, scaledWidth, scaledHeight, true);
                            // createScaledBitmap can return its input when no scaling is needed,
                            // so the raw frame is recycled only when a separate copy exists.
                            if (scaledFrame != rawFrame) {
                                rawFrame.recycle();
                            }
                            frame = scaledFrame;
                        } catch (Throwable ignored) {
                            // If scaling throws, the unscaled frame is used rather than failing
                            // the whole load.
                            frame = rawFrame;
                        }
                    } else {
                        frame = rawFrame;
                    }
                }
            } catch (Throwable ignored) {
            } finally {
                try {
                    // Released in finally so the retriever's native resources are freed even after
                    // an exception during setup or extraction.
                    retriever.release();
                } catch (Throwable ignored) {
                }
            }
        }

        if (frame != null) {
            putCachedBitmap(cacheKey, frame);
        }

        // The list is removed under the lock, so targets added after this point start a new
        // request instead of waiting on this finished one.
        List<ImageTarget> targets;
        synchronized (PENDING_REQUESTS) {
            targets = PENDING_REQUESTS.remove(cacheKey);
        }
        if (targets != null && !targets.isEmpty()) {
            deliverAll(cacheKey, frame, targets);
        }
    }

    /**
     * Order: try the disk file, then download only on a miss or a bad file, then cache in memory
     * and deliver to all waiters. A null context gives no disk path and no temp file, so nothing
     * is fetched and every waiter gets a failed delivery.
     */
    private void fetchToDisk(Context context, String urlString, String cacheKey,
                             int timeoutMs, boolean requireHttps) {
        Bitmap result = null;
        // The file name is the SHA-256 hex of the full prefixed key, so each prefix mode owns a
        // separate disk entry.
        File diskFile = cacheFileFor(context, cacheKey);

        if (safeExists(diskFile) && safeLength(diskFile) > 0L) {
            try {
                // Static-image entries are re-checked on every read, so a file that fails the
                // signature check is deleted and downloaded again.
                if (cacheKey.startsWith(STATIC_IMAGE_KEY_PREFIX) && !isValidImageFile(diskFile)) {
                    deleteQuietly(diskFile);
                } else {
                    result = decodeSampledBitmap(diskFile);
                    if (isUsable(result)) {
                        // Touching the timestamp on each hit makes trimCacheDir, which deletes the
                        // oldest timestamps first, act as least-recently-used.
                        safeSetLastModified(diskFile, System.currentTimeMillis());
                    } else {
                        result = null;
                        // A file that decodes to nothing is deleted so the next load downloads it
                        // afresh instead of failing again.
                        deleteQuietly(diskFile);
                    }
                }
            } catch (Throwable ignored) {
                result = null;
                deleteQuietly(diskFile);
            }
        }

        if (!isUsable(result)) {
            // The download writes to a sibling temp file and renames it only after it decodes, so
            // a partly written file never sits under the final name.
            File targetFile = cacheFileFor(context, cacheKey);
            File parentDir = targetFile == null ? null : safeGetParentFile(targetFile);
            // The directory is created on demand; if it cannot be, tempFile stays null and the
            // download is skipped.
            File tempFile = targetFile != null && parentDir != null
                    && (safeExists(parentDir) || safeMkdirs(parentDir))
                    ? safeTempFile(targetFile)
                    : null;

            if (tempFile != null) {
                String currentUrl = urlString;
                int timeout = timeoutMs > 0 ? timeoutMs : CONNECT_TIMEOUT_MS;

                // Each pass is one HTTP request. Only the requireHttps branch continues the loop;
                // every other outcome breaks out after one pass.
                for (int redirectCount = 0; redirectCount <= MAX_REDIRECTS; redirectCount++) {
                    HttpURLConnection activeConnection = null;
                    try {
                        activeConnection = (HttpURLConnection) new URL(currentUrl).openConnection();
                        activeConnection.setConnectTimeout(timeout);
                        activeConnection.setReadTimeout(timeout);

                        // Without requireHttps, redirects are left to HttpURLConnection's own
                        // handling and no status or content-type check is made here.
                        if (requireHttps) {
                            // Redirects are followed by hand so every hop can be checked.
                            activeConnection.setInstanceFollowRedirects(false);
                            int responseCode = activeConnection.getResponseCode();
                            // Any other 3xx code is treated as a final response and then fails the
                            // 2xx check below.
                            boolean redirect = responseCode == 301 || responseCode == 302
                                    || responseCode == 303 || responseCode == 307 || responseCode == 308;
                            if (redirect) {
                                String location = trimToNull(activeConnection.getHeaderField("Location"));
                                currentUrl = resolveAndValidateRedirect(currentUrl, location);
                                activeConnection.disconnect();
                                // A null result from resolveAndValidateRedirect, or a redirect
                                // seen on the last permitted pass (redirectCount 5), ends the load
                                // as a failure.
                                if (currentUrl != null && redirectCount < MAX_REDIRECTS) {
                                    continue;
                                }
                                // Rejected target or too many redirects.
                                result = null;
                                deleteQuietly(tempFile);
                                break;
                            }

                            // A missing Content-Type is allowed; only a present type that does not
                            // start with "image/" (case-insensitive) is refused.
                            String contentType = trimToNull(activeConnection.getContentType());
                            if (responseCode < 200 || responseCode >= 300) {
                                result = null;
                                deleteQuietly(tempFile);
                                disconnectQuietly(activeConnection);
                                break;
                            }
                            if (contentType != null && !contentType.toLowerCase(Locale.US).startsWith("image/")) {
                                result = null;
                                deleteQuietly(tempFile);
                                disconnectQuietly(activeConnection);
                                break;
                            }
                        }

                        // getContentLength returns -1 when the size is unknown, in which case this
                        // check is skipped and writeStreamToFile enforces the cap while streaming.
                        long contentLength = activeConnection.getContentLength();
                        if ((contentLength >= 0L) && (contentLength > MAX_DOWNLOAD_BYTES)) {
                            result = null;
                            deleteQuietly(tempFile);
                            disconnectQuietly(activeConnection);
                            break;
                        }

                        InputStream input = activeConnection.getInputStream();
                        Bitmap downloaded = null;
                        try {
                            // For static keys the signature check runs on the downloaded bytes
                            // before decoding; other keys rely on decoding alone.
                            if (writeStreamToFile(input, tempFile)
                                    && (!cacheKey.startsWith(STATIC_IMAGE_KEY_PREFIX) || isValidImageFile(tempFile))) {
                                Bitmap decoded = decodeSampledBitmap(tempFile);
                                if (isUsable(decoded)) {
                                    File finalDiskFile = cacheFileFor(context, cacheKey);
                                    File finalCacheDir = finalDiskFile == null ? null : safeGetParentFile(finalDiskFile);
                                    // Any old file under the final name is deleted first, because
                                    // File.renameTo may fail when the target already exists.
                                    if (safeExists(tempFile) && safeLength(tempFile) > 0L
                                            && finalDiskFile != null && finalCacheDir != null) {
                                        deleteQuietly(finalDiskFile);
                                        if (safeRenameTo(tempFile, finalDiskFile)
                                                && safeExists(finalDiskFile) && safeLength(finalDiskFile) > 0L) {
                                            safeSetLastModified(finalDiskFile, System.currentTimeMillis());
                                            // Trimming runs only after a successful rename, and
                                            // this key is still in PENDING_REQUESTS at that point.
                                            trimCacheDir(finalCacheDir);
                                        }
                                    }
                                    // The decoded bitmap is returned even if the rename fails, so
                                    // the caller still gets the image without a disk copy.
                                    downloaded = decoded;
                                }
                            }
                        } finally {
                            input.close();
                        }
                        // Removes the temp file when the write, check, decode or rename failed;
                        // after a successful rename it no longer exists and this does nothing.
                        deleteQuietly(tempFile);
                        disconnectQuietly(activeConnection);
                        result = downloaded;
                        break;
                    } catch (Throwable ignored) {
                        result = null;
                        deleteQuietly(tempFile);
                        disconnectQuietly(activeConnection);
                        break;
                    }
                }
            }
        }

        // Only usable bitmaps are cached, so a failed load leaves no entry and the next request
        // tries again.
        if (isUsable(result)) {
            putCachedBitmap(cacheKey, result);
        }

        List<ImageTarget> targets;
        synchronized (PENDING_REQUESTS) {
            targets = PENDING_REQUESTS.remove(cacheKey);
        }
        if (targets != null && !targets.isEmpty()) {
            deliverAll(cacheKey, result, targets);
        }
    }

    /**
     * Resolves a Location value, which may be relative, against the URL that returned it, and
     * returns the absolute result only when UrlPolicy.isSecureUrl accepts it; otherwise returns
     * null.
     */
    private String resolveAndValidateRedirect(String currentUrl, String location) {
        String baseUrl = trimToNull(currentUrl);
        if (baseUrl == null || location == null) return null;
        try {
            return UrlPolicy.isSecureUrl(new URL(new URL(baseUrl), location).toString())
                    ? new URL(new URL(baseUrl), location).toString() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Targets are delivered in the order they joined the pending list.
     */
    public final void deliverAll(String cacheKey, Bitmap bitmap, List<ImageTarget> targets) {
        if (targets == null || targets.isEmpty()) return;
        for (ImageTarget target : targets) {
            deliver(cacheKey, bitmap, target);
        }
    }

    /**
     * Runs on a worker thread or the caller's thread. Blurring happens here; applying the bitmap
     * is posted to the view, and the callback fires exactly once on every path.
     */
    public final void deliver(String cacheKey, Bitmap sourceBitmap, ImageTarget target) {
        // A collected weak reference means the view is gone, so the caller is just told the load
        // failed.
        ImageView currentView = target == null ? null : target.viewRef.get();
        if (target == null || currentView == null) {
            notifyCallback(target == null ? null : target.callback, false);
            return;
        }

        Bitmap displayBitmap = sourceBitmap;
        // The source bitmap itself is never blurred; the blur works on a scaled copy, so the
        // shared cached bitmap stays sharp.
        if (target.blurred) {
            if (!isUsable(sourceBitmap)) {
                displayBitmap = null;
            } else {
                // A 5x5 source gives round(0.6) = 1 per side, and Math.max keeps even smaller
                // inputs at one pixel.
                int scaledWidth = Math.max(1, Math.round(sourceBitmap.getWidth() * BLUR_SCALE));
                int scaledHeight = Math.max(1, Math.round(sourceBitmap.getHeight() * BLUR_SCALE));
                try {
                    Bitmap scaled = Bitmap.createScaledBitmap(sourceBitmap, scaledWidth, scaledHeight, true);
                    // The blur writes pixels back, so it needs a mutable copy.
                    Bitmap mutableCopy = scaled.copy(Bitmap.Config.ARGB_8888, true);
                    // If the mutable copy cannot be made, the scaled image is shown without blur;
                    // if scaling throws, the unscaled source is shown.
                    displayBitmap = mutableCopy != null ? boxBlur(mutableCopy) : scaled;
                } catch (Throwable ignored) {
                }
            }
        }

        final Bitmap finalBitmap = displayBitmap;
        // Success depends only on the bitmap, so the callback reports true even when the tag check
        // below skips setting the image.
        final boolean success = isUsable(finalBitmap);
        if (!safePost(currentView, () -> {
            try {
                Object currentTag = currentView.getTag();
                // A view whose tag now holds a different key keeps its current image; only the
                // load it was last tagged for may set it.
                if (success && cacheKey.equals(currentTag)) {
                    currentView.setImageBitmap(finalBitmap);
                }
            } catch (Throwable ignored) {
            }
            notifyCallback(target.callback, success);
        })) {
            // If posting throws, the callback still fires, but on the current thread and without
            // the image being applied.
            notifyCallback(target.callback, success);
        }
    }

    /**
     * Null callbacks are ignored and exceptions from the callback are swallowed, so a faulty
     * callback cannot break delivery to the other targets.
     */
    public static void notifyCallback(LoadCallback callback, boolean success) {
        if (callback == null) return;
        try {
            callback.onComplete(success);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the trimmed string, or null for null, blank or the text "null" in any case, so "
     * NULL " yields null.
     */
    public static String trimToNull(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        // Treating the literal "null" as absent means a URL that arrives as that text ends the
        // load early instead of being requested.
        if (trimmed.length() == 0 || "null".equalsIgnoreCase(trimmed)) {
            return null;
        }
        return trimmed;
    }

    /**
     * Returns a live bitmap or null. Entries whose soft reference was cleared or whose bitmap was
     * recycled are removed on the way.
     */
    public static Bitmap getCachedBitmap(String cacheKey) {
        synchronized (MEMORY_CACHE) {
            try {
                SoftReference<Bitmap> ref = MEMORY_CACHE.get(cacheKey);
                Bitmap bitmap = ref == null ? null : ref.get();
                if (isUsable(bitmap)) return bitmap;
                if (ref != null) {
                    MEMORY_CACHE.remove(cacheKey);
                }
                return null;
            } catch (Throwable ignored) {
                MEMORY_CACHE.remove(cacheKey);
                return null;
            }
        }
    }

    /**
     * Unusable bitmaps are never stored, so every entry held a live bitmap when it was put.
     */
    public static void putCachedBitmap(String cacheKey, Bitmap bitmap) {
        if (!isUsable(bitmap)) return;
        synchronized (MEMORY_CACHE) {
            try {
                MEMORY_CACHE.put(cacheKey, new SoftReference<>(bitmap));
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Copies the stream in 16 KB blocks, returning false on a read error, on an empty result, or
     * once the running total passes MAX_DOWNLOAD_BYTES. The caller deletes the partial file.
     */
    public static boolean writeStreamToFile(InputStream input, File output) {
        if (input == null) return false;
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(output);
            byte[] buffer = new byte[16 * 1024];
            long total = 0L;
            int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                // The check runs before each write, so at most MAX_DOWNLOAD_BYTES bytes ever reach
                // the file.
                if ((total >= 0L) && (total > MAX_DOWNLOAD_BYTES)) {
                    return false;
                }
                stream.write(buffer, 0, read);
            }
            stream.flush();
            // An empty body counts as failure, so a zero-length file is never decoded.
            return safeLength(output) > 0L;
        } catch (Throwable ignored) {
            return false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Returns null for missing, empty or oversized files, for undecodable bounds, and for images
     * over 16,000,000 pixels. Otherwise it decodes at a power-of-two sample size in RGB_565.
     */
    public static Bitmap decodeSampledBitmap(File file) {
        if (!safeExists(file) || safeLength(file) <= 0L || safeLength(file) > MAX_DOWNLOAD_BYTES) {
            return null;
        }
        try {
            String path = file.getAbsolutePath();

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);

            // A bounds-only decode that cannot read the header leaves outWidth and outHeight at or
            // below zero.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            // Widths are widened to long before multiplying so large dimensions cannot overflow
            // int: 4000x3000 = 12,000,000 passes, 5000x4000 = 20,000,000 is refused.
            if (((long) bounds.outWidth * (long) bounds.outHeight) > 16_000_000L) {
                return null;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel and has no alpha, halving memory at the cost of
            // transparency and some colour depth.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;

            // For a 4000x3000 image: 4000 / 1 and 4000 / 2 = 2000 exceed 1280, but 4000 / 4 = 1000
            // and 3000 / 4 = 750 fit, so inSampleSize is 4.
            int sampleSize = 1;
            int width = bounds.outWidth;
            int height = bounds.outHeight;
            if (width > 0 && height > 0) {
                while ((width / sampleSize) > MAX_DECODED_DIMENSION_PX
                        || (height / sampleSize) > MAX_DECODED_DIMENSION_PX
                        || Math.max(width / sampleSize, height / sampleSize) > MAX_DECODED_DIMENSION_PX) {
                    sampleSize *= 2;
                }
                sampleSize = Math.max(1, sampleSize);
            }
            options.inSampleSize = sampleSize;

            // The result may still differ slightly from width / sampleSize, since BitmapFactory
            // decides the final dimensions.
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Two-pass box blur of radius 3 that writes back into the same bitmap and returns it. The
     * bitmap must be mutable, and an unusable input is returned unchanged.
     */
    public static Bitmap boxBlur(Bitmap source) {
        if (!isUsable(source)) return source;
        int width = source.getWidth();
        int height = source.getHeight();
        // Two int buffers of width * height pixels are allocated, which is why the caller shrinks
        // the image before blurring.
        int[] input = new int[width * height];
        int[] temp = new int[width * height];
        source.getPixels(input, 0, width, 0, 0, width, height);

        // Horizontal then vertical averaging gives a square 7x7 box filter.
        int radius = BLUR_RADIUS_PX;
        // Horizontal pass.
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                int a = 0;
                int r = 0;
                int g = 0;
                int b = 0;
                int count = 0;
                for (int sampleX = -radius; sampleX <= radius; sampleX++) {
                    // Indices are clamped at the edges, so edge pixels repeat: at x = 0 the
                    // samples are columns 0, 0, 0, 0, 1, 2, 3.
                    int index = row + clamp(x + sampleX, 0, width - 1);
                    int pixel = input[index];
                    a += (pixel >>> 24) & 0xFF;
                    r += (pixel >>> 16) & 0xFF;
                    g += (pixel >>> 8) & 0xFF;
                    b += pixel & 0xFF;
                    count++;
                }
                // Division binds tighter than shift, so each channel average is truncated and then
                // moved back into place; alpha is averaged like the colour channels.
                temp[row + x] = (a / count << 24) | (r / count << 16) | (g / count << 8) | (b / count);
            }
        }

        // Vertical pass.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0;
                int r = 0;
                int g = 0;
                int b = 0;
                int count = 0;
                for (int sampleY = -radius; sampleY <= radius; sampleY++) {
                    // This pass reads the horizontal result in temp and writes the final pixels
                    // back into input, which setPixels then copies into the bitmap.
                    int index = clamp(y + sampleY, 0, height - 1) * width + x;
                    int pixel = temp[index];
                    a += (pixel >>> 24) & 0xFF;
                    r += (pixel >>> 16) & 0xFF;
                    g += (pixel >>> 8) & 0xFF;
                    b += pixel & 0xFF;
                    count++;
                }
                input[y * width + x] = (a / count << 24) | (r / count << 16) | (g / count << 8) | (b / count);
            }
        }

        source.setPixels(input, 0, width, 0, 0, width, height);
        return source;
    }

    /**
     * Treats null, recycled, or a check that throws as unusable.
     */
    public static boolean isUsable(Bitmap bitmap) {
        try {
            return bitmap != null && !bitmap.isRecycled();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static int clamp(int value, int low, int high) {
        return value < low ? low : (value > high ? high : value);
    }

    /**
     * Returns the application context when one exists, otherwise the view's own context, and null
     * when the view is null or lookup throws.
     */
    private static Context safeGetViewContext(View view) {
        try {
            Context context = view == null ? null : view.getContext();
            if (context == null) return null;
            Context appContext = context.getApplicationContext();
            return appContext == null ? context : appContext;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reports failure instead of throwing, so loadInto can answer the callback with false.
     */
    private static boolean safeSetViewTag(View view, Object tag) {
        try {
            view.setTag(tag);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A false return (e.g. a rejected or shut-down executor) lets the caller fall back to inline
     * delivery or fail the waiting targets.
     */
    private static boolean safeExecute(ThreadPoolExecutor executor, Runnable task) {
        try {
            executor.execute(task);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Note that View.post returns a boolean this method ignores; only a thrown exception yields
     * false.
     */
    private static boolean safePost(View view, Runnable task) {
        try {
            view.post(task);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void disconnectQuietly(HttpURLConnection connection) {
        if (connection == null) return;
        try {
            connection.disconnect();
        } catch (Throwable ignored) {
        }
    }

    /**
     * The file-system wrappers below turn null arguments and thrown exceptions into false, 0 or
     * null, so the download and trim paths need no try blocks around each check.
     */
    private static boolean safeExists(File file) {
        try {
            return file != null && file.exists();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static long safeLength(File file) {
        try {
            return file == null ? 0L : file.length();
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    private static File safeGetParentFile(File file) {
        try {
            return file == null ? null : file.getParentFile();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean safeMkdirs(File dir) {
        try {
            // Succeeds when the directory was created or already exists as a directory, covering a
            // race with another thread creating it.
            return dir != null && (dir.mkdirs() || dir.isDirectory());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The temp name is the cache file's absolute path plus TEMP_SUFFIX, which trimCacheDir relies
     * on to recognise temp files of active keys.
     */
    private static File safeTempFile(File diskFile) {
        try {
            return new File(diskFile.getAbsolutePath() + TEMP_SUFFIX);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Rename fails (false) rather than throws when either file is null.
     */
    private static boolean safeRenameTo(File source, File target) {
        try {
            return source != null && target != null && source.renameTo(target);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Setting the timestamp is best effort; a failure only affects trimming order.
     */
    private static void safeSetLastModified(File file, long timestamp) {
        try {
            if (file != null && file.exists()) {
                file.setLastModified(timestamp);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns cacheDir/<fixed subfolder>/image-v2/<hash of key>, or null when there is no context,
     * no cache dir or no usable key.
     */
    public static File cacheFileFor(Context context, String cacheKey) {
        try {
            Context appContext = context == null ? null : context.getApplicationContext();
            if (appContext == null) {
                appContext = context;
            }
            String key = hashKey(cacheKey);
            if (appContext == null || key == null) return null;
            File base = appContext.getCacheDir();
            // The file name depends only on the key hash, so the same key always maps to the same
            // file across runs.
            return base == null ? null : new File(new File(base, "acme/" + DISK_DIR_NAME), key);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns 64 lowercase hex characters from SHA-256 of the trimmed key, or null for a null or
     * "null" key.
     */
    public static String hashKey(String key) {
        String clean = trimToNull(key);
        if (clean == null) return null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(clean.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte value : bytes) {
                // value & 0xff turns the signed byte into 0 to 255, so a byte of -1 prints as ff
                // rather than a negative number.
                builder.append(String.format("%02x", value & 0xff));
            }
            return builder.toString();
        } catch (Throwable ignored) {
            // The fallback keeps a usable, if shorter, file name when SHA-256 or UTF-8 is
            // unavailable.
            return Integer.toHexString(clean.hashCode());
        }
    }

    /**
     * Deletes stray temp files and zero-length files, then deletes the oldest finished files until
     * at most MAX_CACHE_FILES remain.
     */
    public static void trimCacheDir(File dir) {
        if (!safeExists(dir)) return;
        boolean directory;
        try {
            directory = dir.isDirectory();
        } catch (Throwable ignored) {
            directory = false;
        }
        if (!directory) return;
        File[] files;
        try {
            files = dir.listFiles();
        } catch (Throwable ignored) {
            files = null;
        }
        if (files == null || files.length == 0) return;

        List<File> candidates = new ArrayList<>();
        synchronized (PENDING_REQUESTS) {
            // Temp files of downloads still in progress are left alone.
            Set<String> activeNames = new HashSet<>();
            // Temp names are rebuilt from each pending key the same way safeTempFile builds them,
            // so an in-flight download's temp file matches and is skipped.
            for (String pendingKey : PENDING_REQUESTS.keySet()) {
                activeNames.add(hashKey(pendingKey) + TEMP_SUFFIX);
            }

            for (File file : files) {
                if (!safeIsFile(file)) continue;
                // The file is already known to be non-null here, so the "" branch only guards the
                // loop variable.
                String name = file == null ? "" : safeGetFileName(file);
                if (activeNames.contains(name)) continue;
                // Non-empty finished files are kept as candidates; leftover temp files and empty
                // files fall through to deletion.
                if (!name.endsWith(TEMP_SUFFIX) && safeLength(file) > 0L) {
                    candidates.add(file);
                    continue;
                }
                safeDelete(file);
            }
        }

        // Math.max(1, ...) guarantees at least one file is kept even if the limit were set to
        // zero.
        int keepCount = Math.max(1, MAX_CACHE_FILES);
        if (candidates.size() <= keepCount) return;
        File[] ordered = candidates.toArray(new File[0]);
        // Sorts oldest first by modification time, so the first deleteCount entries are the least
        // recently used; with 33 candidates the 3 oldest are deleted.
        Arrays.sort(ordered, Comparator.comparingLong(ApiImageLoader::safeLastModified));
        int deleteCount = ordered.length - keepCount;
        for (int index = 0; index < deleteCount; index++) {
            safeDelete(ordered[index]);
        }
    }

    private static boolean safeIsFile(File file) {
        try {
            return file != null && file.isFile();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean safeDelete(File file) {
        try {
            return file != null && file.delete();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns 0 on failure, so a file whose time cannot be read sorts as oldest and is deleted
     * first.
     */
    public static long safeLastModified(File file) {
        try {
            return file == null ? 0L : file.lastModified();
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    private static String safeGetFileName(File file) {
        try {
            String name = file == null ? null : file.getName();
            return name == null ? "" : name;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Checks existence first and ignores failures, so it can be called on a path that may already
     * be gone.
     */
    public static void deleteQuietly(File file) {
        if (safeExists(file)) {
            safeDelete(file);
        }
    }

    /**
     * Accepts only a JPEG start marker, a non-animated PNG with a complete chunk walk, or a
     * non-animated WebP whose chunks fill the file exactly. Anything else, or any read error,
     * returns false.
     */
    public static boolean isValidImageFile(File file) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long len = raf.length();
            // Files under three bytes cannot hold even the shortest signature checked here.
            if (len < 3) return false;

            if (len < 0L || len > 12L * 1024L * 1024L) return false;

            // 1. JPEG: Starts with FF D8 FF
            if (raf.readUnsignedShort() == 0xFFD8 && raf.readUnsignedByte() == 0xFF) {
                // For JPEG only the first three bytes are checked; the rest of the file is left to
                // decoding.
                return true;
            }

            // 2. PNG: 8-byte signature, then a bounded chunk walk up to IEND; animated
            // images (acTL chunk) are rejected.
            raf.seek(0);
            // Each PNG chunk is a 4-byte big-endian length, a 4-byte type, the data and a 4-byte
            // CRC.
            if (len >= 8 && raf.readLong() == 0x89504E470D0A1A0AL) {
                // The +12 ensures the length, type and CRC fields of the next chunk fit before the
                // file ends.
                while (raf.getFilePointer() + 12 <= len) {
                    // Masking reads the length as unsigned, so a length with the top bit set
                    // becomes a large positive value and fails the bound check below.
                    long chunkLength = raf.readInt() & 0xFFFFFFFFL;
                    int chunkType = raf.readInt();
                    // The data plus the 4-byte CRC must fit in the bytes left, which stops a
                    // corrupt length from seeking past the end.
                    if (chunkLength > len - raf.getFilePointer() - 4
                            || chunkType == 0x6163544C /* acTL */) {
                        return false;
                    }
                    // Reaching this chunk type ends the walk with success, without checking CRCs
                    // or any bytes after it.
                    if (chunkType == 0x49454E44) {
                        return true;
                    }
                    // Skips the data and the CRC to land on the next chunk header.
                    raf.seek(raf.getFilePointer() + chunkLength + 4);
                }
                // Running out of bytes before the terminating chunk means a truncated file.
                return false;
            }

            // 3. WebP: RIFF container with WEBP form type. Accept only a payload with a VP8/VP8L
            // frame chunk; reject animation chunks and VP8X headers with flag bit 1 set.
            raf.seek(0);
            if (len >= 20 && raf.readInt() == 0x52494646) { // RIFF
                // RIFF sizes are little-endian, hence reverseBytes; the size counts bytes after
                // the 8-byte header, so riffEnd is the total length the container claims.
                long riffEnd = 8L + (Integer.reverseBytes(raf.readInt()) & 0xFFFFFFFFL);
                // The claimed length must equal the real file length exactly, refusing truncated
                // files and files with trailing data.
                if (riffEnd != len || raf.readInt() != 0x57454250) { // WEBP
                    return false;
                }

                // Set when a VP8 or VP8L frame chunk is seen; a container without one is refused
                // at the end.
                boolean lossyFrame = false;

                while (raf.getFilePointer() + 8 <= riffEnd) {
                    int chunkType = raf.readInt();
                    // WebP chunk sizes are also little-endian and unsigned.
                    long chunkSize = Integer.reverseBytes(raf.readInt()) & 0xFFFFFFFFL;
                    // Chunks with an odd size carry one padding byte, so a 5-byte chunk advances 5
                    // + 1 = 6 bytes past its header.
                    long nextChunkOffset = raf.getFilePointer() + chunkSize + (chunkSize & 1L);
                    if (nextChunkOffset > riffEnd
                            || chunkType == 0x414E494D /* ANIM */
                            || chunkType == 0x414E4D46 /* ANMF */) {
                        return false;
                    }

                    // The flag byte is read from the chunk's first payload byte; the seek at the
                    // end of the loop repositions regardless of this read.
                    if (chunkType == 0x56503858 /* VP8X */
                            && chunkSize > 0 && (raf.readUnsignedByte() & 0x02) != 0) {
                        return false;
                    }
                    if (chunkType == 0x56503820 /* VP8 */
                            || chunkType == 0x5650384C /* VP8L */) {
                        lossyFrame = true;
                    }

                    // Seeking to the computed offset keeps the walk aligned whether or not a byte
                    // of the payload was read.
                    raf.seek(nextChunkOffset);
                }

                // The walk must end exactly at riffEnd; leftover bytes too short for a chunk
                // header leave the pointer short and fail.
                return lossyFrame && raf.getFilePointer() == riffEnd;
            }
        } catch (Exception ignored) {
            return false;
        }
        // Reached when the data matches none of the three formats.
        return false;
    }

    /**
     * One waiting request for a key: the view to fill, whether to blur, and the callback to
     * answer.
     */
    public static final class ImageTarget {
        /**
         * Weak, so a discarded view can be collected while its request is queued; deliver then
         * reports failure.
         */
        public final WeakReference<ImageView> viewRef;
        public final boolean blurred;
        public final LoadCallback callback;

        public ImageTarget(ImageView imageView, boolean blurred, LoadCallback callback) {
            this.viewRef = new WeakReference<>(imageView);
            this.blurred = blurred;
            this.callback = callback;
        }
    }
}
