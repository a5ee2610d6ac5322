/*
 * Sends SDK V2 AdEvents to the event endpoint of the current SdkV2Session, resolved against the
 * config's sdkV2BaseUrl. A send is an EventBatch, gzipped, posted off the caller's thread with the
 * session token and signed through SdkV2Client. DefaultReportEngine adds each accepted event to
 * batchEvents and sends the batch once it is full; scheduleFlush posts it after the batch timeout.
 * A failed send is retried as config.retryPolicy says. While the device is offline, or once the
 * retries are spent, the events wait in pendingBuffer and the network monitor sends them again
 * when a network comes back. shutdown in DefaultReportEngine bumps generation, which stops every
 * task scheduled before it.
 */
package com.telrolin.report;

import com.telrolin.core.protocol.SdkV2Client;
import com.telrolin.core.protocol.SdkV2Session;
import com.telrolin.core.protocol.SdkV2SessionStore;
import com.telrolin.core.strategy.RemoteStrategyRepository;
import com.telrolin.network.GzipBodyEncoder;
import com.telrolin.network.HttpRequest;
import com.telrolin.network.HttpResponse;
import com.telrolin.network.HttpUrlConnectionNetworkClient;
import com.telrolin.network.NetworkCallback;
import com.telrolin.network.NetworkClient;
import com.telrolin.protocol.v2.WbtSdkV2Android;
import com.telrolin.sdk.WbtError;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public final class SdkV2EventBatcher {
    public static final String DEFAULT_EVENT_PATH = "v2/events";
    public static final int MAX_PENDING_EVENTS = 500;

    public final ReportConfig config;
    public final NetworkClient transport = new HttpUrlConnectionNetworkClient();
    public final SdkV2NetworkMonitor.AndroidMonitor monitor;
    public final RemoteStrategyRepository.PreloadScheduler scheduler = new RemoteStrategyRepository.PreloadScheduler();
    public volatile boolean stopped;

    /** Events that could not be sent, waiting for a network. */
    public final List<SdkV2EventStore.StoredEvent> pendingBuffer = new ArrayList<>();
    /** Events of the batch being collected; guarded by itself. */
    public final List<WbtSdkV2Android.AdEvent> batchEvents = new ArrayList<>();
    public boolean flushScheduled;
    public long batchGeneration;

    public final Object stateLock = new Object();
    public long flushDeadlineMs = Long.MAX_VALUE;
    public long generation;

    public SdkV2EventBatcher(ReportConfig config) {
        this.config = config;
        this.monitor = new SdkV2NetworkMonitor.AndroidMonitor(config.appContext);
    }

    public boolean accept(WbtSdkV2Android.AdEvent event) {
        return event != null && !stopped;
    }

    /**
     * Called under the batchEvents lock: schedules a flush of the current batch after the batch
     * timeout. A flush of a batch that was sent before the timeout does nothing.
     */
    public boolean scheduleFlush() {
        long expected = batchGeneration;
        long delayMs = config.batchPolicy.batchTimeoutMs;
        try {
            scheduler.schedule(() -> {
                List<WbtSdkV2Android.AdEvent> events;
                synchronized (batchEvents) {
                    if (batchGeneration != expected) {
                        return;
                    }
                    events = new ArrayList<>(batchEvents);
                    batchEvents.clear();
                    flushScheduled = false;
                    batchGeneration++;
                }
                flushBatch(events, 0);
            }, delayMs);
        } catch (Throwable ignored) {
            return false;
        }
        flushScheduled = true;
        synchronized (stateLock) {
            flushDeadlineMs = System.currentTimeMillis() + delayMs;
        }
        return true;
    }

    public void flushBatch(List<WbtSdkV2Android.AdEvent> events, int attempt) {
        if (events != null && !events.isEmpty()) {
            sendBatch(events, attempt, 0L);
        }
    }

    public void sendBatch(List<WbtSdkV2Android.AdEvent> events, int attempt, long delayMs) {
        long expected;
        synchronized (stateLock) {
            expected = generation;
        }
        scheduler.schedule(() -> {
            synchronized (stateLock) {
                if (stopped || generation != expected) {
                    return;
                }
            }
            send(events, attempt);
        }, delayMs);
    }

    private void send(List<WbtSdkV2Android.AdEvent> events, int attempt) {
        SdkV2Session session = SdkV2SessionStore.current();
        if (!monitor.isOnline() || session == null || !session.isUsable(System.currentTimeMillis())) {
            keep(events, attempt);
            return;
        }
        try {
            HttpRequest request = new HttpRequest();
            request.url = URI.create(config.sdkV2BaseUrl + "/").resolve(
                    session.bootstrapPolicy.eventEndpoint == null ? DEFAULT_EVENT_PATH : session.bootstrapPolicy.eventEndpoint).toString();
            request.method = "POST";
            request.timeoutMs = session.bootstrapPolicy.eventReportTimeoutMs > 0
                    ? session.bootstrapPolicy.eventReportTimeoutMs : config.timeoutMs;
            request.body = new GzipBodyEncoder().encode(
                    WbtSdkV2Android.EventBatch.newBuilder().addAllEvents(events).build().toByteArray());
            request.headers.put("Content-Type", "application/x-protobuf");
            request.headers.put("Content-Encoding", "gzip");
            SdkV2Client.sign(request, session.accessToken, session.accessToken);
            transport.execute(request, new NetworkCallback() {
                @Override
                public void onSuccess(HttpResponse response) {
                    if (!response.isSuccessful()) {
                        retry(events, attempt, response.code == 408 || response.code == 429 || response.code >= 500);
                    }
                }

                @Override
                public void onError(WbtError error) {
                    retry(events, attempt, true);
                }
            });
        } catch (Throwable throwable) {
            retry(events, attempt, true);
        }
    }

    private void retry(List<WbtSdkV2Android.AdEvent> events, int attempt, boolean retryable) {
        if (config.retryPolicy.shouldRetry(attempt + 1, retryable)) {
            sendBatch(events, attempt + 1, config.retryPolicy.retryDelayMs(attempt + 1));
        } else if (retryable) {
            keep(events, attempt + 1);
        }
    }

    /** Keeps the events for the next network change, dropping the oldest past the cap. */
    private void keep(List<WbtSdkV2Android.AdEvent> events, int attempts) {
        if (stopped) {
            return;
        }
        long now = System.currentTimeMillis();
        synchronized (pendingBuffer) {
            for (WbtSdkV2Android.AdEvent event : events) {
                pendingBuffer.add(new SdkV2EventStore.StoredEvent(event, attempts, now, config.retryPolicy.retryDelayMs(attempts)));
            }
            while (pendingBuffer.size() > MAX_PENDING_EVENTS) {
                pendingBuffer.remove(0);
            }
        }
        monitor.start(this::drainPending);
    }

    private void drainPending() {
        if (!monitor.isOnline()) {
            return;
        }
        monitor.close();
        List<WbtSdkV2Android.AdEvent> events = new ArrayList<>();
        synchronized (pendingBuffer) {
            for (SdkV2EventStore.StoredEvent stored : pendingBuffer) {
                events.add(stored.event);
            }
            pendingBuffer.clear();
        }
        flushBatch(events, 0);
    }

    /**
     * Trimmed text cut to maxLength; null gives "" because protobuf setters refuse null.
     */
    public static String truncate(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        String text = value.trim();
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }
}
