/*
 * Holds an immutable snapshot of reporting counters and timestamps together with the rates derived
 * from them. Every constructor funnels into the ten-argument one, which clamps negative numbers to
 * zero and normalizes the failure message. The derived methods recompute totals and ratios on each
 * call, and toString prints both raw and derived values.
 */
package com.telrolin.report;

public final class ReportStats {
    public final long scheduledCount;
    public final long processedCount;
    public final long successCount;
    public final long failureCount;
    public final long retryCount;
    public final int failedCacheSize;
    public final int pendingBatchSize;
    public final long lastSuccessTimeMs;
    public final long lastFailureTimeMs;
    public final String lastFailureMessage;

    /**
     * The shorter constructors pass zero for every omitted count and time and null for the
     * message; a zero scheduledCount makes the rate methods fall back to totalCount as the
     * denominator.
     */
    public ReportStats(long successCount, long failureCount, long retryCount) {
        this(0L, 0L, successCount, failureCount, retryCount, 0, 0);
    }

    public ReportStats(long successCount, long failureCount, long retryCount, int failedCacheSize) {
        this(0L, 0L, successCount, failureCount, retryCount, failedCacheSize, 0);
    }

    public ReportStats(
            long successCount,
            long failureCount,
            long retryCount,
            int failedCacheSize,
            int pendingBatchSize
    ) {
        this(0L, 0L, successCount, failureCount, retryCount, failedCacheSize, pendingBatchSize);
    }

    public ReportStats(
            long scheduledCount,
            long processedCount,
            long successCount,
            long failureCount,
            long retryCount,
            int failedCacheSize,
            int pendingBatchSize
    ) {
        this(scheduledCount, processedCount, successCount, failureCount, retryCount, failedCacheSize, pendingBatchSize, 0L, 0L, null);
    }

    public ReportStats(
            long scheduledCount,
            long processedCount,
            long successCount,
            long failureCount,
            long retryCount,
            int failedCacheSize,
            int pendingBatchSize,
            long lastSuccessTimeMs,
            long lastFailureTimeMs,
            String lastFailureMessage
    ) {
        // Clamping keeps every stored count and time at zero or above, e.g. a failureCount of -5
        // is stored as 0.
        this.scheduledCount = Math.max(0L, scheduledCount);
        this.processedCount = Math.max(0L, processedCount);
        this.successCount = Math.max(0L, successCount);
        this.failureCount = Math.max(0L, failureCount);
        this.retryCount = Math.max(0L, retryCount);
        this.failedCacheSize = Math.max(0, failedCacheSize);
        this.pendingBatchSize = Math.max(0, pendingBatchSize);
        this.lastSuccessTimeMs = Math.max(0L, lastSuccessTimeMs);
        this.lastFailureTimeMs = Math.max(0L, lastFailureTimeMs);
        this.lastFailureMessage = normalizeMessage(lastFailureMessage);
    }

    /**
     * Follows the same rule as ReportSequenceChecker.normalizeValue: blank text or the literal
     * "null" becomes null, and anything else is trimmed.
     */
    public static String normalizeMessage(String message) {
        if (message == null) {
            return null;
        }
        String value = message.trim();
        if (value.length() == 0 || "null".equalsIgnoreCase(value)) {
            return null;
        }
        return value;
    }

    /**
     * Counts finished outcomes only; retries are not included.
     */
    public long totalCount() {
        return successCount + failureCount;
    }

    public int queuedCount() {
        return pendingBatchSize + failedCacheSize;
    }

    public double successRate() {
        long total = totalCount();
        // A zero total returns 0 rather than NaN, e.g. 3 successes and 1 failure give 0.75.
        return total == 0L ? 0D : (double) successCount / (double) total;
    }

    public double failureRate() {
        long total = totalCount();
        return total == 0L ? 0D : (double) failureCount / (double) total;
    }

    public double completionRate() {
        // E.g. scheduled 10, success 6, failure 2 gives 0.8; with scheduled 0 the result is 1.0
        // once any outcome exists, and it exceeds 1 when outcomes outnumber scheduled.
        long total = scheduledCount > 0L ? scheduledCount : totalCount();
        return total == 0L ? 0D : (double) totalCount() / (double) total;
    }

    public double retryRate() {
        long total = scheduledCount > 0L ? scheduledCount : totalCount();
        // Not capped, e.g. 15 retries over 10 scheduled gives 1.5.
        return total == 0L ? 0D : (double) retryCount / (double) total;
    }

    public long processingCount() {
        long total = scheduledCount > 0L ? scheduledCount : totalCount();
        // Work not yet finished or queued, e.g. scheduled 10, success 6, failure 2, pending 1,
        // failed cache 0 gives 1; with scheduled 0 this is always 0.
        return Math.max(0L, total - totalCount() - queuedCount());
    }

    @Override
    public String toString() {
        return "ReportStats{" +
                "scheduledCount=" + scheduledCount +
                ", processedCount=" + processedCount +
                ", successCount=" + successCount +
                ", failureCount=" + failureCount +
                ", retryCount=" + retryCount +
                ", failedCacheSize=" + failedCacheSize +
                ", pendingBatchSize=" + pendingBatchSize +
                ", lastSuccessTimeMs=" + lastSuccessTimeMs +
                ", lastFailureTimeMs=" + lastFailureTimeMs +
                ", lastFailureMessage='" + lastFailureMessage + '\'' +
                ", queuedCount=" + queuedCount() +
                ", processingCount=" + processingCount() +
                ", successRate=" + successRate() +
                ", failureRate=" + failureRate() +
                ", completionRate=" + completionRate() +
                ", retryRate=" + retryRate() +
                '}';
    }
}
