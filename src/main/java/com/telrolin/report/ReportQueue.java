/*
 * Sends report URLs through a ReportTransport off the caller's thread. Each URL waits for its
 * priority's delay, or, when the batch policy holds more than one URL, until the batch is full or
 * its timeout passes. A retryable failure is sent again after the retry policy's delay while
 * shouldRetry allows it; a retryable failure past that waits in a bounded failed cache for
 * retryFailedReports. All counters and lists are guarded by the queue's monitor, and stats copies
 * them into a ReportStats.
 */
package com.telrolin.report;

import com.telrolin.core.strategy.RemoteStrategyRepository;
import com.telrolin.obfuscated.telrolin_core.Cancelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class ReportQueue {
    public static final int MAX_FAILED_CACHE_SIZE = 200;

    public final ReportTransport transport;
    public final ReportRetryPolicy retryPolicy;
    public final ReportBatchPolicy batchPolicy;
    public final RemoteStrategyRepository.PreloadScheduler scheduler = new RemoteStrategyRepository.PreloadScheduler();

    /** URLs held for the current batch. */
    public final List<Item> pending = new ArrayList<>();
    /** Failures that ran out of retries, oldest first. */
    public final LinkedList<Item> failed = new LinkedList<>();
    public Cancelable batchFlush;

    public long scheduledCount;
    public long processedCount;
    public long successCount;
    public long failureCount;
    public long retryCount;
    public long lastSuccessTimeMs;
    public long lastFailureTimeMs;
    public String lastFailureMessage;

    public ReportQueue(ReportTransport transport, ReportRetryPolicy retryPolicy, ReportBatchPolicy batchPolicy) {
        this.transport = transport;
        this.retryPolicy = retryPolicy == null ? new ReportRetryPolicy() : retryPolicy;
        this.batchPolicy = batchPolicy == null ? new ReportBatchPolicy() : batchPolicy;
    }

    /** One URL with its priority, the sends made so far and when it last failed. */
    public static final class Item {
        public final String url;
        public final ReportPriority priority;
        public int attempts;
        public long failedAtMs;

        public Item(String url, ReportPriority priority) {
            this.url = url;
            this.priority = priority == null ? ReportPriority.LOW : priority;
        }
    }

    /**
     * Returns false for a blank URL; otherwise the URL is held for the batch or scheduled after
     * its priority's delay.
     */
    public boolean enqueue(String url, ReportPriority priority) {
        if (url == null || url.trim().length() == 0) {
            return false;
        }
        Item item = new Item(url.trim(), priority);
        List<Item> flushNow = null;
        synchronized (this) {
            scheduledCount++;
            if (batchPolicy.batchingEnabled()) {
                pending.add(item);
                if (pending.size() >= batchPolicy.batchSize) {
                    flushNow = takePending();
                } else if (batchFlush == null) {
                    batchFlush = scheduler.schedule(this::flushPending, batchPolicy.batchTimeoutMs);
                }
            }
        }
        if (!batchPolicy.batchingEnabled()) {
            scheduler.schedule(() -> send(item), item.priority.delayMs);
        } else if (flushNow != null) {
            for (Item held : flushNow) {
                send(held);
            }
        }
        return true;
    }

    private void flushPending() {
        List<Item> items;
        synchronized (this) {
            items = takePending();
        }
        for (Item item : items) {
            send(item);
        }
    }

    private List<Item> takePending() {
        List<Item> items = new ArrayList<>(pending);
        clearPendingReports();
        return items;
    }

    private void send(Item item) {
        synchronized (this) {
            item.attempts++;
            processedCount++;
        }
        if (transport == null) {
            onFailed(item, false, "report transport is null");
            return;
        }
        transport.send(item.url, new ReportTransportCallback() {
            @Override
            public void onSuccess() {
                synchronized (ReportQueue.this) {
                    successCount++;
                    lastSuccessTimeMs = System.currentTimeMillis();
                }
            }

            @Override
            public void onFailure(boolean retryable) {
                onFailure(retryable, null);
            }

            @Override
            public void onFailure(boolean retryable, String message) {
                onFailed(item, retryable, message);
            }
        });
    }

    private void onFailed(Item item, boolean retryable, String message) {
        if (retryPolicy.shouldRetry(item.attempts, retryable)) {
            synchronized (this) {
                retryCount++;
            }
            scheduler.schedule(() -> send(item), retryPolicy.retryDelayMs(item.attempts));
            return;
        }
        synchronized (this) {
            failureCount++;
            lastFailureTimeMs = System.currentTimeMillis();
            lastFailureMessage = message;
            if (retryable) {
                item.failedAtMs = lastFailureTimeMs;
                failed.addLast(item);
                while (failed.size() > MAX_FAILED_CACHE_SIZE) {
                    failed.removeFirst();
                }
            }
        }
    }

    public synchronized ReportStats stats() {
        return new ReportStats(scheduledCount, processedCount, successCount, failureCount, retryCount,
                failed.size(), pending.size(), lastSuccessTimeMs, lastFailureTimeMs, lastFailureMessage);
    }

    /**
     * Sends up to limit cached failures again, oldest first, and returns how many; a limit of 0 or
     * less sends none.
     */
    public int retryFailedReports(int limit) {
        List<Item> retry = new ArrayList<>();
        synchronized (this) {
            while (retry.size() < limit && !failed.isEmpty()) {
                retry.add(failed.removeFirst());
            }
        }
        for (Item item : retry) {
            enqueue(item.url, item.priority);
        }
        return retry.size();
    }

    public synchronized void clearFailedReports() {
        failed.clear();
    }

    public synchronized void clearPendingReports() {
        pending.clear();
        if (batchFlush != null) {
            batchFlush.cancel();
            batchFlush = null;
        }
    }

    /**
     * Drops cached failures older than ttlMs and returns how many were dropped.
     */
    public synchronized int cleanupExpiredFailedReports(long ttlMs) {
        long now = System.currentTimeMillis();
        int removed = 0;
        for (Iterator<Item> it = failed.iterator(); it.hasNext(); ) {
            if (now - it.next().failedAtMs > ttlMs) {
                it.remove();
                removed++;
            }
        }
        return removed;
    }
}
