/*
 * Value object read by ReportDeduplicator for its enabled flag and expiry window.
 */
package com.telrolin.report;

/**
 * 上报去重策略。
 *
 * <p>默认开启“窗口内相同 key 去重”，窗口默认 60s。</p>
 */
public final class ReportDedupPolicy {
    public static final boolean DEFAULT_ENABLED = true;
    public static final long DEFAULT_DEDUP_WINDOW_MS = 60_000L;

    public final boolean enabled;
    public final long dedupWindowMs;

    public ReportDedupPolicy() {
        this(DEFAULT_ENABLED, DEFAULT_DEDUP_WINDOW_MS);
    }

    public ReportDedupPolicy(boolean enabled, long dedupWindowMs) {
        this.enabled = enabled;
        // Negative windows clamp to 0, which ReportDeduplicator treats as entries that never
        // expire by time.
        this.dedupWindowMs = Math.max(0L, dedupWindowMs);
    }

    public boolean enabled() {
        return enabled;
    }

    public long dedupWindowMs() {
        return dedupWindowMs;
    }
}
