/*
 * Batching limits: size is clamped to at least 1 and timeout to at least 0; batching counts as
 * enabled only when a batch holds more than one event.
 */
package com.telrolin.report;

public final class ReportBatchPolicy {
    public final int batchSize;
    public final int batchTimeoutMs;

    public ReportBatchPolicy() { this(1, 5000); }

    public ReportBatchPolicy(int batchSize, int batchTimeoutMs) {
        this.batchSize = Math.max(1, batchSize);
        this.batchTimeoutMs = Math.max(0, batchTimeoutMs);
    }

    public boolean batchingEnabled() { return batchSize > 1; }
    public int batchSize() { return batchSize; }
    public int batchTimeoutMs() { return batchTimeoutMs; }
}
