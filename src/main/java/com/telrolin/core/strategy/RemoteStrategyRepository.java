/*
 * Supplies placement strategies for ad loads from three layers: an in-memory map with expiry, an
 * optional persistent StrategyCache, and a source that is either a remote request through
 * StrategyTransport or, when SDK V2 is enabled, a strategy built locally from SdkV2ConfigStore.
 * load() merges concurrent requests for the same placement and ad type into one callback list that
 * fetchStrategy drains when the request finishes. preload() tracks one PreloadTask per key, with a
 * watchdog timer, a limited retry and cancellation. Persistent-cache reads, disk clears, watchdogs
 * and retries run on a single-thread PreloadScheduler, and fall back to the caller's thread when
 * scheduling fails. Listeners are notified after the relevant lock is released, and exceptions
 * they throw are swallowed.
 */
package com.telrolin.core.strategy;

import android.content.Context;

import com.telrolin.core.PlacementIdRule;
import com.telrolin.core.WbtException;
import com.telrolin.core.log.WbtLog;
import com.telrolin.core.protocol.SdkV2ConfigStore;
import com.telrolin.core.protocol.SdkV2RequestMapper;
import com.telrolin.obfuscated.telrolin_core.Cancelable;
import com.telrolin.obfuscated.telrolin_core.ConcurrentMarker;
import com.telrolin.protocol.v2.WbtSdkV2Android;
import com.telrolin.sdk.WbtAdType;
import com.telrolin.sdk.WbtError;
import com.telrolin.sdk.WbtErrorCode;
import com.telrolin.sdk.WbtInitConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Keys in memoryCache, pendingCallbacks and preloadTasks are all built by buildCacheKey from
 * normalized placement ids, so the three maps agree on what one key means.
 */
public final class RemoteStrategyRepository implements StrategyRepository {
    public final WbtInitConfig config;
    public final StrategyTransport transport;
    public final StrategyParser parser;
    /**
     * May be null; the schedule call then throws, which each call site catches and treats as a
     * scheduling failure.
     */
    public final PreloadScheduler scheduler;
    public final Context appContext;
    /**
     * Optional persistent store; when null, loads and preloads go straight to the request path and
     * cache clears touch memory only.
     */
    public final StrategyCache cache;

    /**
     * Delay before the watchdog of a preload attempt fires (10 000 ms); used by scheduleAttempt.
     */
    public final long timeoutMs;
    /**
     * Delay between a failed or timed-out preload attempt and its retry (3 000 ms); used by
     * scheduleRetry.
     */
    public final long retryDelayMs;
    /**
     * Initial retriesLeft of every PreloadTask; with 1, a preload makes at most two attempts.
     */
    public final int retryCount;

    /**
     * In-memory strategies keyed by buildCacheKey, guarded by the map's own monitor; expired
     * entries are dropped lazily on read.
     */
    public final HashMap<String, CacheEntry> memoryCache = new HashMap<>();
    /**
     * Callbacks waiting on an in-flight load, per key; a present key means a request is already
     * running, and whoever finishes it removes the whole list.
     */
    public final HashMap<String, List<StrategyCallback>> pendingCallbacks =
            new HashMap<>();
    /**
     * Active preload per key, guarded by the repository's own monitor; completePreload,
     * failPreload and scheduleRetry compare the stored task by identity to ignore stale ones.
     */
    public final HashMap<String, PreloadTask> preloadTasks =
            new HashMap<>();

    /**
     * Without config or transport, a load that passes validation and misses memory ends with
     * STRATEGY_REQUEST_FAILED from fetchStrategy.
     */
    public RemoteStrategyRepository() {
        this(null, null, new DefaultStrategyParser());
    }

    public RemoteStrategyRepository(
            WbtInitConfig config,
            StrategyTransport transport
    ) {
        this(config, transport, new DefaultStrategyParser());
    }

    public RemoteStrategyRepository(
            WbtInitConfig config,
            StrategyTransport transport,
            StrategyParser parser
    ) {
        // No persistent cache here; each constructor that creates a PreloadScheduler gives this
        // repository its own executor thread.
        this(config, transport, parser, null, new PreloadScheduler(0));
    }

    public RemoteStrategyRepository(
            WbtInitConfig config,
            StrategyTransport transport,
            StrategyCache cache
    ) {
        this(config, transport, new DefaultStrategyParser(), cache, new PreloadScheduler(0));
    }

    public RemoteStrategyRepository(
            Context context,
            WbtInitConfig config,
            StrategyTransport transport,
            StrategyCache cache
    ) {
        this(context, config, transport, new DefaultStrategyParser(), cache, new PreloadScheduler(0));
    }

    /**
     * scheduler may be null; scheduled work then falls back to the caller's thread, and preload
     * attempts run without a watchdog or retry.
     */
    public RemoteStrategyRepository(
            WbtInitConfig config,
            StrategyTransport transport,
            StrategyParser parser,
            StrategyCache cache,
            PreloadScheduler scheduler
    ) {
        this(null, config, transport, parser, cache, scheduler);
    }

    public RemoteStrategyRepository(
            Context context,
            WbtInitConfig config,
            StrategyTransport transport
    ) {
        this(context, config, transport, new DefaultStrategyParser(), null, new PreloadScheduler(0));
    }

    public RemoteStrategyRepository(
            Context context,
            WbtInitConfig config,
            StrategyTransport transport,
            StrategyParser parser,
            StrategyCache cache,
            PreloadScheduler scheduler
    ) {
        // Keeps the application-wide context rather than whatever context was passed, or null when
        // none was given.
        this.appContext = context == null ? null : context.getApplicationContext();
        this.config = config;
        this.transport = transport;
        this.parser = parser == null ? new DefaultStrategyParser() : parser;
        this.cache = cache;
        this.scheduler = scheduler;

        this.timeoutMs = 10_000L;
        this.retryDelayMs = 3_000L;
        this.retryCount = 1;
    }

    /**
     * Answers from memory, then, off the caller's thread, from the persistent cache, and finally
     * through fetchStrategy; concurrent calls for the same key share one request.
     */
    @Override
    public final void load(String placementId, WbtAdType adType, StrategyCallback callback) {
        String normalizedPlacementId = PlacementIdRule.normalize(placementId);
        // An id that normalizes to null or empty fails with PLACEMENT_ID_EMPTY before any cache or
        // network work.
        if (normalizedPlacementId == null || normalizedPlacementId.length() == 0) {
            notifyError(callback, new WbtError(WbtErrorCode.PLACEMENT_ID_EMPTY, "placementId is empty"));
            return;
        }
        boolean sdkV2Enabled = config != null && config.sdkV2Enabled;
        // The SDK V2 flag is handed to the format check; with no config it is false.
        if (!PlacementIdRule.isValid(normalizedPlacementId, sdkV2Enabled)) {
            notifyError(callback, new WbtError(
                    WbtErrorCode.PLACEMENT_ID_INVALID,
                    "placementId format is invalid",
                    null,
                    normalizedPlacementId,
                    null,
                    null
            ));
            return;
        }
        // For ad types that DisplayStyle.supports accepts, both the memory and the persistent
        // cache are skipped, so every such load reaches fetchStrategy or joins one already in
        // flight.
        boolean videoLikeAd = DisplayStyle.supports(adType);
        PlacementStrategy cached = videoLikeAd
                ? null
                : getCachedStrategy(normalizedPlacementId, adType);
        if (cached != null) {
            WbtLog.d(null, "strategy cache hit placementId="
                    + normalizedPlacementId
                    + " adType="
                    + adType);
            notifySuccess(callback, cached);
            return;
        }

        String key = buildCacheKey(normalizedPlacementId, adType);
        boolean shouldRequest;
        // Get-or-create runs under the pendingCallbacks lock, so only the first caller for a key
        // starts a request and later callers only append. A null callback still creates the entry,
        // so a request is made and its result only fills the caches.
        synchronized (pendingCallbacks) {
            List<StrategyCallback> callbacks = pendingCallbacks.get(key);
            if (callbacks != null) {
                if (callback != null) {
                    callbacks.add(callback);
                }
                shouldRequest = false;
            } else {
                callbacks = new ArrayList<>();
                if (callback != null) {
                    callbacks.add(callback);
                }
                pendingCallbacks.put(key, callbacks);
                shouldRequest = true;
            }
        }
        if (shouldRequest) {
            // The persistent lookup is tried only outside SDK V2 mode and for non-video-like
            // types. resolveLoad runs it on the scheduler thread and either answers the pending
            // callbacks or falls through to fetchStrategy.
            if (!videoLikeAd && !sdkV2Enabled && cache != null) {
                Runnable loadRunnable = () -> resolveLoad(normalizedPlacementId, adType, key);
                Cancelable cancelable;
                try {
                    cancelable = scheduler.schedule(loadRunnable, 0L);
                } catch (Throwable throwable) {
                    WbtLog.w(null, "strategy preload schedule failed");
                    cancelable = null;
                }
                // A null Cancelable means scheduling failed, so the code falls through and fetches
                // on the caller's thread without consulting the persistent cache.
                if (cancelable != null) {
                    return;
                }
            }
            fetchStrategy(normalizedPlacementId, adType, key);
        } else {
            // The joined callback is answered when the first request's result drains the list.
            WbtLog.d(null, "strategy request joined placementId="
                    + normalizedPlacementId
                    + " adType="
                    + adType);
        }
    }

    @Override
    public final void preload(List<String> placementIds) {
        if (placementIds == null) {
            return;
        }
        for (String placementId : placementIds) {
            preload(placementId, null, null);
        }
    }

    /**
     * Unlike load, checks the memory cache for every ad type and deduplicates through preloadTasks
     * rather than pendingCallbacks, so a load and a preload for the same key can run separate
     * requests.
     */
    @Override
    public final void preload(String placementId, WbtAdType adType, StrategyCallback callback) {
        String normalizedPlacementId = PlacementIdRule.normalize(placementId);
        if (normalizedPlacementId == null || normalizedPlacementId.length() == 0) {
            notifyError(callback, new WbtError(WbtErrorCode.PLACEMENT_ID_EMPTY, "placementId is empty"));
            return;
        }
        boolean sdkV2Enabled = config != null && config.sdkV2Enabled;
        if (!PlacementIdRule.isValid(normalizedPlacementId, sdkV2Enabled)) {
            notifyError(callback, new WbtError(
                    WbtErrorCode.PLACEMENT_ID_INVALID,
                    "placementId format is invalid",
                    null,
                    normalizedPlacementId,
                    null,
                    null
            ));
            return;
        }
        PlacementStrategy cached = getCachedStrategy(normalizedPlacementId, adType);
        if (cached != null) {
            notifySuccess(callback, cached);
            return;
        }
        String key = buildCacheKey(normalizedPlacementId, adType);
        PreloadTask task;
        // Under the repository lock, a second preload for a key in progress only adds its
        // callback; otherwise a new task with retryCount retries is registered before any work
        // starts, so concurrent callers find it.
        synchronized (this) {
            task = preloadTasks.get(key);
            if (task != null) {
                if (callback != null) {
                    task.callbacks.add(callback);
                }
                return;
            }
            task = new PreloadTask(key, normalizedPlacementId, adType, retryCount);
            if (callback != null) {
                task.callbacks.add(callback);
            }
            preloadTasks.put(key, task);
        }
        PreloadTask startTask = task;
        // Outside SDK V2 with a persistent cache, startPreload runs on the scheduler thread, and
        // returning here leaves all further handling to it.
        if (!sdkV2Enabled && cache != null) {
            Runnable start = () -> startPreload(startTask);
            Cancelable cancelable;
            try {
                cancelable = scheduler.schedule(start, 0L);
            } catch (Throwable throwable) {
                WbtLog.w(null, "strategy preload schedule failed");
                cancelable = null;
            }
            if (cancelable != null) {
                return;
            }
        }
        // Reached when the persistent step was skipped or could not be scheduled; outside SDK V2
        // mode a missing transport or URL fails the task at once, and failPreload also clears the
        // key's cached entries. SDK V2 strategies need neither.
        if (!sdkV2Enabled && (transport == null
                || config == null
                || config.strategyUrl == null
                || config.strategyUrl.length() == 0)) {
            failPreload(task, new WbtError(WbtErrorCode.STRATEGY_REQUEST_FAILED, "strategy url is empty"));
            return;
        }
        scheduleAttempt(task);
    }

    /**
     * Removes the task first, so completePreload, failPreload and scheduleRetry treat any later
     * callback or timer for it as stale; its callbacks are never notified. The cache for the key
     * is cleared whether or not a task existed.
     */
    @Override
    public final void cancelPreload(String placementId, WbtAdType adType) {
        String normalizedPlacementId = PlacementIdRule.normalize(placementId);
        if (normalizedPlacementId == null || normalizedPlacementId.length() == 0) {
            return;
        }
        PreloadTask task;
        synchronized (this) {
            String key = buildCacheKey(normalizedPlacementId, adType);
            task = preloadTasks.remove(key);
        }
        if (task != null) {
            // Set outside the lock; startPreload and scheduleAttempt check this flag before doing
            // work.
            task.cancelled = true;
            if (task.timeoutTask != null) {
                try {
                    task.timeoutTask.cancel();
                } catch (Throwable ignored) {
                }
                task.timeoutTask = null;
            }
            if (task.retryTask != null) {
                try {
                    task.retryTask.cancel();
                } catch (Throwable ignored) {
                }
                task.retryTask = null;
            }
        }
        clearCache(normalizedPlacementId, adType);
    }

    /**
     * Looks only at the memory cache and removes an expired entry as a side effect; the persistent
     * store is not consulted.
     */
    @Override
    public final boolean isCached(String placementId, WbtAdType adType) {
        String normalizedPlacementId = PlacementIdRule.normalize(placementId);
        return normalizedPlacementId != null && getCachedStrategy(normalizedPlacementId, adType) != null;
    }

    /**
     * A null ad type sends a non-null id to the partial-match branch, which removes every ad type
     * of that placement.
     */
    @Override
    public final void clearCache(String placementId) {
        clearCache(placementId, null);
    }

    /**
     * Three cases: both arguments null clears everything, both set removes one key, and one set
     * removes every key matching it. A non-null id that normalizes to null is ignored rather than
     * treated as all placements.
     */
    @Override
    public final void clearCache(String placementId, WbtAdType adType) {
        String normalizedPlacementId = PlacementIdRule.normalize(placementId);
        if (placementId != null && normalizedPlacementId == null) {
            return;
        }
        if (normalizedPlacementId == null && adType == null) {
            synchronized (memoryCache) {
                memoryCache.clear();
            }
            // Disk work runs on the scheduler thread, or inline when scheduling fails, so the
            // persistent clear may finish after this method returns.
            if (cache != null) {
                Runnable clearDisk = () -> cache.clear();
                Cancelable cancelable;
                try {
                    cancelable = scheduler.schedule(clearDisk, 0L);
                } catch (Throwable throwable) {
                    WbtLog.w(null, "strategy preload schedule failed");
                    cancelable = null;
                }
                if (cancelable == null) {
                    clearDisk.run();
                }
            }
            return;
        }
        if (normalizedPlacementId != null && adType != null) {
            synchronized (memoryCache) {
                memoryCache.remove(buildCacheKey(normalizedPlacementId, adType));
            }
            if (cache != null) {
                Runnable clearDisk = () -> cache.remove(normalizedPlacementId, adType);
                Cancelable cancelable;
                try {
                    cancelable = scheduler.schedule(clearDisk, 0L);
                } catch (Throwable throwable) {
                    WbtLog.w(null, "strategy preload schedule failed");
                    cancelable = null;
                }
                if (cancelable == null) {
                    clearDisk.run();
                }
            }
            return;
        }
        synchronized (memoryCache) {
            // Keys are copied first so entries can be removed while iterating. Example: id p1
            // matches every key starting with "p1|", and an ad type T alone matches every key
            // ending in "|" + T.name().
            ArrayList<String> keys = new ArrayList<>(memoryCache.keySet());
            for (String key : keys) {
                boolean match = (normalizedPlacementId != null && key.startsWith(normalizedPlacementId + "|"))
                        || (adType != null && key.endsWith("|" + adType.name()));
                if (match) {
                    memoryCache.remove(key);
                }
            }
        }
        if (cache != null) {
            Runnable clearDisk = () -> cache.remove(normalizedPlacementId, adType);
            Cancelable cancelable;
            try {
                cancelable = scheduler.schedule(clearDisk, 0L);
            } catch (Throwable throwable) {
                WbtLog.w(null, "strategy preload schedule failed");
                cancelable = null;
            }
            if (cancelable == null) {
                clearDisk.run();
            }
        }
    }

    /**
     * Runs on the scheduler thread. A persistent hit is promoted into memory and answers every
     * callback pending for the key; a miss falls through to fetchStrategy on this same thread.
     */
    private void resolveLoad(String placementId, WbtAdType adType, String callbackKey) {
        String normalizedPlacementId = PlacementIdRule.normalize(placementId);
        PlacementStrategy cached = cache != null && normalizedPlacementId != null
                ? cache.get(normalizedPlacementId, adType)
                : null;
        if (cached != null) {
            cacheStrategy(cached);
        }
        if (cached != null) {
            WbtLog.d(null, "strategy persistent cache hit placementId="
                    + placementId
                    + " adType="
                    + adType);
            List<StrategyCallback> callbacks = null;
            synchronized (pendingCallbacks) {
                callbacks = pendingCallbacks.remove(callbackKey);
            }
            if (callbacks != null) {
                for (StrategyCallback pending : callbacks) {
                    notifySuccess(pending, cached);
                }
            }
            return;
        }
        fetchStrategy(placementId, adType, callbackKey);
    }

    /**
     * Rechecks cancelled because cancelPreload may run between scheduling and execution. Otherwise
     * works like resolveLoad for preload tasks, finishing through completePreload or starting the
     * first attempt.
     */
    private void startPreload(PreloadTask task) {
        if (task == null || task.cancelled) {
            return;
        }
        String placementId = task.placementId;
        WbtAdType adType = task.adType;
        String normalizedPlacementId = PlacementIdRule.normalize(placementId);
        PlacementStrategy cached = cache != null && normalizedPlacementId != null
                ? cache.get(normalizedPlacementId, adType)
                : null;
        if (cached != null) {
            cacheStrategy(cached);
        }
        if (cached != null) {
            completePreload(task, cached);
            return;
        }
        if (transport == null
                || config == null
                || config.strategyUrl == null
                || config.strategyUrl.length() == 0) {
            WbtError error = new WbtError(WbtErrorCode.STRATEGY_REQUEST_FAILED, "strategy url is empty");
            failPreload(task, error);
            return;
        }
        scheduleAttempt(task);
    }

    /**
     * Starts one preload attempt: cancels leftovers from the previous attempt, numbers the new
     * one, arms a watchdog and sends requestStrategy without caching, since completePreload stores
     * the result only if the task is still current.
     */
    public final void scheduleAttempt(PreloadTask task) {
        if (task == null || task.cancelled) {
            return;
        }
        if (task.timeoutTask != null) {
            try {
                task.timeoutTask.cancel();
            } catch (Throwable ignored) {
            }
            task.timeoutTask = null;
        }
        if (task.retryTask != null) {
            try {
                task.retryTask.cancel();
            } catch (Throwable ignored) {
            }
            task.retryTask = null;
        }
        // attempts is 1 for the first call and 2 for the retry; the watchdog lambda and the error
        // handler capture this local value, not the field.
        task.attempts++;
        int attempt = task.attempts;
        // Retries or fails the preload if this attempt gets no answer within timeoutMs.
        Runnable timeout = () -> onAttemptTimeout(task, attempt);
        Cancelable timeoutTask;
        try {
            timeoutTask = scheduler.schedule(timeout, timeoutMs);
        } catch (Throwable throwable) {
            WbtLog.w(null, "strategy preload schedule failed");
            timeoutTask = null;
        }
        if (task.timeoutTask != null) {
            try {
                task.timeoutTask.cancel();
            } catch (Throwable ignored) {
            }
            task.timeoutTask = null;
        }
        // The watchdog is kept in timeoutTask so completePreload, failPreload and the next
        // scheduleAttempt can cancel it.
        task.timeoutTask = timeoutTask;

        WbtLog.d(null, "strategy preload request placementId="
                + task.placementId
                + " adType="
                + task.adType
                + " attempt="
                + attempt);
        requestStrategy(task.placementId, task.adType, false, new StrategyCallback() {
            @Override
            public void onSuccess(PlacementStrategy parsed) {
                completePreload(task, parsed);
            }

            @Override
            public void onError(WbtError error) {
                // The attempt already timed out and was handled.
                if (attempt <= task.timedOutAttempt) {
                    return;
                }
                // Example: the first attempt fails before its watchdog fires, so timedOutAttempt is
                // 0 and 1 > 0; scheduleRetry spends the single retry (retriesLeft 1 to 0) and
                // schedules attempt 2 after retryDelayMs. If attempt 2 also fails, retriesLeft is
                // 0 and failPreload reports this error.
                if (!scheduleRetry(task)) {
                    failPreload(task, error);
                }
            }
        });
    }

    /**
     * Watchdog handler. Raising timedOutAttempt to this attempt number makes a late onError from
     * the same attempt return early; the task then retries or fails with STRATEGY_TIMEOUT. If the task
     * already finished, scheduleRetry and failPreload both find it unregistered and do nothing.
     */
    private void onAttemptTimeout(PreloadTask task, int attempt) {
        task.timedOutAttempt = Math.max(task.timedOutAttempt, attempt);
        if (!scheduleRetry(task)) {
            failPreload(task, new WbtError(
                    WbtErrorCode.STRATEGY_TIMEOUT,
                    "strategy preload timeout",
                    null,
                    task.placementId,
                    null,
                    null
            ));
        }
    }

    /**
     * Returns false without scheduling when the task is no longer the registered one for its key,
     * is cancelled, or has no retries left, and the caller then fails the task. The check and the
     * scheduling both run under the repository lock, so they cannot interleave with
     * completePreload or failPreload.
     */
    public final boolean scheduleRetry(PreloadTask task) {
        synchronized (this) {
            if (preloadTasks.get(task.cacheKey) != task) {
                return false;
            }
            if (task.cancelled) {
                return false;
            }
            if (task.retriesLeft <= 0) {
                return false;
            }
            if (task.timeoutTask != null) {
                try {
                    task.timeoutTask.cancel();
                } catch (Throwable ignored) {
                }
                task.timeoutTask = null;
            }
            // The retry is spent before scheduling; if scheduling then fails, false is returned
            // and the caller fails the task anyway.
            task.retriesLeft--;
            Runnable retry = () -> scheduleAttempt(task);
            Cancelable retryTask;
            try {
                retryTask = scheduler.schedule(retry, retryDelayMs);
            } catch (Throwable throwable) {
                WbtLog.w(null, "strategy preload schedule failed");
                retryTask = null;
            }
            if (retryTask != null) {
                if (task.retryTask != null) {
                    try {
                        task.retryTask.cancel();
                    } catch (Throwable ignored) {
                    }
                    task.retryTask = null;
                }
                // The pending retry is kept in retryTask so completion, failure or cancellation
                // can cancel it before it fires.
                task.retryTask = retryTask;
                return true;
            }
            return false;
        }
    }

    /**
     * Finishes a task once: the identity and cancelled checks turn a second completion, a late
     * failure or a stale watchdog into a no-op. The result is stored in memory and on disk under
     * the lock, and the callbacks are copied so they are notified after release. A null result is
     * not cached but is still passed to every callback as a success.
     */
    public final void completePreload(PreloadTask task, PlacementStrategy parsed) {
        ArrayList<StrategyCallback> callbacks = null;
        synchronized (this) {
            if (preloadTasks.get(task.cacheKey) != task) {
                return;
            }
            if (task.cancelled) {
                return;
            }
            task.cancelled = true;
            if (task.timeoutTask != null) {
                try {
                    task.timeoutTask.cancel();
                } catch (Throwable ignored) {
                }
                task.timeoutTask = null;
            }
            if (task.retryTask != null) {
                try {
                    task.retryTask.cancel();
                } catch (Throwable ignored) {
                }
                task.retryTask = null;
            }
            preloadTasks.remove(task.cacheKey);
            if (parsed != null) {
                String normalizedPlacementId = PlacementIdRule.normalize(parsed.placementId);
                if (normalizedPlacementId != null) {
                    cacheStrategy(parsed);
                    if (cache != null) {
                        cache.put(normalizedPlacementId, parsed.adType, parsed, parsed.cacheTtlMs);
                    }
                }
            }
            callbacks = new ArrayList<>(task.callbacks);
        }
        for (StrategyCallback pending : callbacks) {
            notifySuccess(pending, parsed);
        }
    }

    /**
     * Follows the same finish-once rules as completePreload, and clears the cached entries for the
     * task's placement and ad type before notifying. With a null ad type this removes every type
     * of the placement.
     */
    public final void failPreload(PreloadTask task, WbtError error) {
        ArrayList<StrategyCallback> callbacks = null;
        synchronized (this) {
            if (preloadTasks.get(task.cacheKey) != task) {
                return;
            }
            if (task.cancelled) {
                return;
            }
            task.cancelled = true;
            if (task.timeoutTask != null) {
                try {
                    task.timeoutTask.cancel();
                } catch (Throwable ignored) {
                }
                task.timeoutTask = null;
            }
            if (task.retryTask != null) {
                try {
                    task.retryTask.cancel();
                } catch (Throwable ignored) {
                }
                task.retryTask = null;
            }
            preloadTasks.remove(task.cacheKey);
            callbacks = new ArrayList<>(task.callbacks);
        }
        clearCache(task.placementId, task.adType);
        for (StrategyCallback pending : callbacks) {
            notifyError(pending, error);
        }
    }

    /**
     * Null callbacks are skipped and any Throwable from the listener is swallowed, so one failing
     * listener neither stops the loops that notify the rest nor escapes into the scheduler or
     * transport thread.
     */
    public static void notifySuccess(StrategyCallback callback,
            PlacementStrategy strategy) {
        if (callback == null) {
            return;
        }
        try {
            callback.onSuccess(strategy);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Error counterpart of notifySuccess, with the same null and exception handling.
     */
    public static void notifyError(StrategyCallback callback, WbtError error) {
        if (callback == null) {
            return;
        }
        try {
            callback.onError(error);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sends one request for a load key and passes the outcome to every callback collected under
     * callbackKey. The list is removed on both success and error, so the next load for the key
     * starts a new request.
     */
    public final void fetchStrategy(String placementId, WbtAdType adType, String callbackKey) {
        boolean sdkV2Enabled = config != null && config.sdkV2Enabled;
        // Outside SDK V2 a request needs a transport and a non-empty strategyUrl; without them
        // every pending callback gets STRATEGY_REQUEST_FAILED.
        if (!sdkV2Enabled && (transport == null
                || config == null
                || config.strategyUrl == null
                || config.strategyUrl.length() == 0)) {
            WbtLog.w(null, "strategy url empty placementId=" + placementId
                    + " adType=" + adType);
            WbtError error = new WbtError(WbtErrorCode.STRATEGY_REQUEST_FAILED, "strategy url is empty");
            List<StrategyCallback> callbacks = null;
            synchronized (pendingCallbacks) {
                callbacks = pendingCallbacks.remove(callbackKey);
            }
            if (callbacks != null) {
                for (StrategyCallback pending : callbacks) {
                    notifyError(pending, error);
                }
            }
            return;
        }
        WbtLog.d(null, "strategy request placementId="
                + placementId
                + " adType="
                + adType);
        // cacheResult is true, so requestStrategy stores the strategy in memory and on disk before
        // the callbacks below run.
        requestStrategy(placementId, adType, true, new StrategyCallback() {
            @Override
            public void onSuccess(PlacementStrategy parsed) {
                List<StrategyCallback> callbacks = null;
                synchronized (pendingCallbacks) {
                    callbacks = pendingCallbacks.remove(callbackKey);
                }
                if (callbacks != null) {
                    for (StrategyCallback pending : callbacks) {
                        notifySuccess(pending, parsed);
                    }
                }
            }

            @Override
            public void onError(WbtError error) {
                WbtLog.w(null, "strategy request failed placementId=" + placementId
                        + " adType=" + adType
                        + " code=" + (error == null ? null : error.code));
                List<StrategyCallback> callbacks = null;
                synchronized (pendingCallbacks) {
                    callbacks = pendingCallbacks.remove(callbackKey);
                }
                if (callbacks != null) {
                    for (StrategyCallback pending : callbacks) {
                        notifyError(pending, error);
                    }
                }
            }
        });
    }

    /**
     * Produces one strategy for a placement and reports it through callback, either built locally
     * from SdkV2ConfigStore or fetched through transport and parsed. With cacheResult, it also
     * stores the result under the strategy's own normalized placement id.
     */
    public final void requestStrategy(String placementId, WbtAdType adType,
            boolean cacheResult, StrategyCallback callback) {
        boolean sdkV2Enabled = config != null && config.sdkV2Enabled;
        if (sdkV2Enabled) {
            PlacementStrategy strategy = null;
            // The placement is looked up at the current time. A strategy is built only when it
            // exists, adType is non-null and the format mapped from adType equals the placement's
            // format; otherwise the result is STRATEGY_EMPTY.
            WbtSdkV2Android.PlacementConfig placement =
                    SdkV2ConfigStore.placement(placementId, System.currentTimeMillis());
            if (placement != null
                    && adType != null
                    && SdkV2RequestMapper.adFormat(adType) == placement.getAdFormat()) {
                try {
                    // Seconds to milliseconds, clamped: 600 s gives 600000 ms, a negative value
                    // gives 0, and 3000000 s (3e9 ms) is cut to Integer.MAX_VALUE, 2147483647.
                    int cacheTtlMs = (int) Math.min(Integer.MAX_VALUE,
                            Math.max(0L, placement.getCacheTtlSeconds()) * 1000L);
                    strategy = new PlacementStrategy();
                    strategy.placementId = placementId;
                    strategy.adType = adType;
                    // Display style is read from the placement only for types that
                    // DisplayStyle.supports accepts; other types get DisplayStyle.DEFAULT.
                    strategy.displayStyle = DisplayStyle.supports(adType)
                            ? DisplayStyle.parse(placement.getDisplayStyle())
                            : DisplayStyle.DEFAULT;
                    strategy.timeoutMs = Math.max(0, placement.getRequestTimeoutMs());
                    strategy.cacheTtlMs = cacheTtlMs;
                    strategy.auctionMode = AuctionMode.WATERFALL;
                    // An SDK V2 strategy holds exactly one API supplier that reuses the placement
                    // id and the strategy's timeout and TTL, with bidding off.
                    SupplierConfig supplier = new SupplierConfig();
                    supplier.supplierId = "sdk-v2-api";
                    supplier.channelCode = "api";
                    supplier.sourceType = SourceType.API;
                    supplier.mediaPlacementId = placementId;
                    supplier.upstreamPlacementId = placementId;
                    supplier.priority = 0;
                    supplier.timeoutMs = strategy.timeoutMs;
                    supplier.cacheTtlMs = cacheTtlMs;
                    supplier.biddingEnabled = false;
                    strategy.suppliers.add(supplier);
                } catch (IllegalArgumentException ignored) {
                    strategy = null;
                }
            }
            if (strategy == null) {
                notifyError(callback, new WbtError(WbtErrorCode.STRATEGY_EMPTY,
                        "SDK V2 placement strategy is unavailable",
                        null,
                        placementId,
                        null,
                        null));
                return;
            }
            if (cacheResult) {
                String normalizedPlacementId = PlacementIdRule.normalize(strategy.placementId);
                if (normalizedPlacementId != null) {
                    cacheStrategy(strategy);
                    if (cache != null) {
                        cache.put(normalizedPlacementId, strategy.adType, strategy, strategy.cacheTtlMs);
                    }
                }
            }
            notifySuccess(callback, strategy);
            return;
        }
        // This path dereferences config and transport; outside SDK V2 mode, fetchStrategy, preload
        // and startPreload check them before reaching it.
        StrategyRequest request = new StrategyRequest();
        request.strategyUrl = config.strategyUrl;
        request.appId = config.appId;
        request.token = config.token;
        request.placementId = placementId;
        request.adType = adType;
        request.context = appContext;
        request.privacyConfig = config.privacyConfig;
        request.knownInstalledPackages = null;
        transport.request(request, new StrategyTransportCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // The response is unwrapped first. A JSONException there or any parser
                    // exception is reported as an error, and a null strategy from the parser is
                    // passed on as a success, logged with zero suppliers.
                    PlacementStrategy strategy = parser.parse(
                            unwrapStrategyJson(json), adType);
                    if (cacheResult) {
                        String normalizedPlacementId =
                                strategy == null ? null : PlacementIdRule.normalize(strategy.placementId);
                        if (normalizedPlacementId != null) {
                            cacheStrategy(strategy);
                            if (cache != null) {
                                cache.put(normalizedPlacementId, strategy.adType, strategy, strategy.cacheTtlMs);
                            }
                        }
                    }
                    WbtLog.i(null, "strategy parsed placementId=" + placementId
                            + " adType=" + adType
                            + " supplierCount=" + (strategy == null || strategy.suppliers == null ? 0 : strategy.suppliers.size()));
                    notifySuccess(callback, strategy);
                } catch (WbtException wbtException) {
                    // A WbtException keeps the code of its attached error, falling back to
                    // STRATEGY_PARSE_FAILED when it has none; the placement id and the exception
                    // are attached to the new error.
                    WbtError parsed = wbtException.error;
                    WbtLog.e(null, "strategy parse failed placementId=" + placementId
                            + " adType=" + adType, wbtException);
                    WbtError error = new WbtError(
                            parsed == null ? WbtErrorCode.STRATEGY_PARSE_FAILED : parsed.code,
                            wbtException.getMessage(),
                            null,
                            placementId,
                            null,
                            wbtException
                    );
                    notifyError(callback, error);
                } catch (Exception exception) {
                    WbtLog.e(null, "strategy parse failed placementId=" + placementId
                            + " adType=" + adType, exception);
                    WbtError error = new WbtError(
                            WbtErrorCode.STRATEGY_PARSE_FAILED,
                            exception.getMessage(),
                            null,
                            placementId,
                            null,
                            exception
                    );
                    notifyError(callback, error);
                }
            }

            @Override
            public void onError(WbtError error) {
                notifyError(callback, error);
            }
        });
    }

    // Returns the first strategy object found under a wrapper key (as an object or as JSON text),
    // otherwise the response itself.
    public static JSONObject unwrapStrategyJson(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }

        // Keys are tried in this fixed order. A value that is null, blank, the text null, or text
        // not starting with "{" is skipped and the next key is tried. Example:
        // {"data":null,"result":"{\"a\":1}"} returns {"a":1}. Text that starts with "{" but is not
        // valid JSON throws JSONException.
        String[] wrapperKeys = new String[] { "data", "result", "response", "strategy", "body" };
        for (String key : wrapperKeys) {
            if (!json.has(key)) {
                continue;
            }

            Object value = json.opt(key);
            if (value instanceof JSONObject) {
                return (JSONObject) value;
            }

            String text = null;
            if (value != null && value != JSONObject.NULL) {
                String raw = String.valueOf(value).trim();
                if (raw.length() != 0 && !"null".equalsIgnoreCase(raw)) {
                    text = raw;
                }
            }
            if (text != null && text.startsWith("{")) {
                Object parsed = new JSONTokener(text).nextValue();
                if (parsed instanceof JSONObject) {
                    return (JSONObject) parsed;
                }
            }
        }

        return json;
    }

    /**
     * Memory-only lookup. An entry with expiresAtMs 0 never expires; an expired one is removed on
     * this read, e.g. cached at 1000 with TTL 500 it expires at 1500 and a read at 1501 removes
     * it.
     */
    public final PlacementStrategy getCachedStrategy(String placementId, WbtAdType adType) {
        String normalizedPlacementId = PlacementIdRule.normalize(placementId);
        if (normalizedPlacementId == null) {
            return null;
        }
        String key = buildCacheKey(normalizedPlacementId, adType);
        synchronized (memoryCache) {
            CacheEntry entry = memoryCache.get(key);
            if (entry == null || entry.strategy == null) {
                return null;
            }
            if (entry.expiresAtMs > 0L && System.currentTimeMillis() > entry.expiresAtMs) {
                memoryCache.remove(key);
                return null;
            }
            return entry.strategy;
        }
    }

    /**
     * Keys by the strategy's own placementId and adType rather than by the request, so a later
     * lookup hits only when those match what the caller asks for. A TTL of 0 or less stores 0,
     * meaning no expiry; a TTL of 60000 at time T stores T + 60000.
     */
    public final void cacheStrategy(PlacementStrategy strategy) {
        String placementId = strategy == null ? null : PlacementIdRule.normalize(strategy.placementId);
        if (placementId == null) {
            return;
        }
        CacheEntry entry = new CacheEntry();
        entry.strategy = strategy;
        entry.expiresAtMs = strategy.cacheTtlMs <= 0
                ? 0L
                : System.currentTimeMillis() + strategy.cacheTtlMs;
        synchronized (memoryCache) {
            memoryCache.put(buildCacheKey(placementId, strategy.adType), entry);
        }
    }

    /**
     * Null parts become empty strings around a "|" separator, e.g. ("p1", null) gives "p1|". A
     * null ad type is therefore a key distinct from every real type, and clearCache relies on the
     * separator for its prefix and suffix matches.
     */
    public static String buildCacheKey(String placementId, WbtAdType adType) {
        return (placementId == null ? "" : placementId)
                + "|"
                + (adType == null ? "" : adType.name());
    }

    /**
     * expiresAtMs is an absolute wall-clock time in milliseconds, or 0 for no expiry.
     */
    public static final class CacheEntry {
        public PlacementStrategy strategy;
        public long expiresAtMs;
    }

    /**
     * State of one preload, shared between the calling thread, the scheduler thread and transport
     * callbacks; registration, retry and completion decisions are made under the repository lock.
     */
    public static final class PreloadTask {
        public final String cacheKey;

        public final String placementId;

        public final WbtAdType adType;

        /**
         * Every caller that joined the preload; copied under the repository lock before
         * notification.
         */
        public final ArrayList<StrategyCallback> callbacks = new ArrayList<>();

        /**
         * Holds the watchdog that scheduleAttempt arms for the current attempt.
         */
        public Cancelable timeoutTask;

        /**
         * Holds the delayed retry that scheduleRetry arms.
         */
        public Cancelable retryTask;

        /**
         * Starts at retryCount and is decremented by scheduleRetry; at 0 the next failure or
         * timeout ends the task.
         */
        public int retriesLeft;

        /**
         * Incremented by each scheduleAttempt, so the first attempt is 1.
         */
        public int attempts;

        /**
         * Highest attempt number whose watchdog has fired; errors from attempts up to this number
         * are ignored.
         */
        public int timedOutAttempt;

        /**
         * Set on completion, failure or cancellation, and checked before any new attempt or retry.
         */
        public boolean cancelled;

        public PreloadTask(String cacheKey, String placementId, WbtAdType adType, int retriesLeft) {
            this.cacheKey = cacheKey;
            this.placementId = placementId;
            this.adType = adType;
            this.retriesLeft = retriesLeft;
        }
    }

    /**
     * Single-threaded delayed executor for disk access, watchdogs and retries. Tasks run one at a
     * time, so a slow disk read delays any watchdog that falls due meanwhile.
     */
    public static final class PreloadScheduler implements ConcurrentMarker {
        public final ScheduledThreadPoolExecutor executor;

        public PreloadScheduler() {
            this.executor = newExecutor();
        }

        /**
         * Delegates to the no-arg constructor; the argument is not read.
         */
        public PreloadScheduler(int unused) {
            this();
        }

        public static ScheduledThreadPoolExecutor newExecutor() {
            // One daemon thread named wbt-strategy-preload, so pending timers do not keep the JVM
            // from exiting.
            ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(
                    1,
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable runnable) {
                            Thread thread = new Thread(runnable, "wbt-strategy-preload");
                            thread.setDaemon(true);
                            return thread;
                        }
                    }
            );
            // Cancelled timers leave the queue at once, and the core thread stops after 30 s idle
            // and is recreated on the next schedule.
            executor.setRemoveOnCancelPolicy(true);
            executor.setKeepAliveTime(30L, TimeUnit.SECONDS);
            executor.allowCoreThreadTimeOut(true);
            return executor;
        }

        /**
         * Negative delays are clamped to 0. The returned cancel uses cancel(false), so a task
         * already running finishes; if the executor rejects the task this call throws, and every
         * caller catches that.
         */
        public final Cancelable schedule(Runnable runnable, long delayMs) {
            ScheduledFuture<?> future = executor.schedule(
                    runnable,
                    Math.max(0L, delayMs),
                    TimeUnit.MILLISECONDS
            );
            return new Cancelable() {
                @Override
                public void cancel() {
                    future.cancel(false);
                }
            };
        }
    }
}
