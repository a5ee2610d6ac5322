/*
 * Retry limits with negative inputs clamped to 0; defaults are 2 retries and no delay.
 */
package com.telrolin.report;

public final class ReportRetryPolicy {
    public final int maxRetries;
    public final int retryBaseDelayMs;

    public ReportRetryPolicy() { this(2, 0); }

    public ReportRetryPolicy(int maxRetries) { this(maxRetries, 0); }

    public ReportRetryPolicy(int maxRetries, int retryBaseDelayMs) {
        this.maxRetries = Math.max(0, maxRetries);
        this.retryBaseDelayMs = Math.max(0, retryBaseDelayMs);
    }

    public boolean shouldRetry(int attempts, boolean transientError) {
        // Retries while attempts is at most maxRetries; a non-transient error never retries.
        return transientError && attempts <= maxRetries;
    }

    public int retryDelayMs() {
        return retryBaseDelayMs;
    }

    /**
     * 动态退避延迟（指数退避 + 上限）。
     *
     * <p>规则：</p>
     * <ul>
     *   <li>基础延迟为 0 时视为不需要延迟，返回 0。</li>
     *   <li>指数级增长：delay = base << (attempts-1)。</li>
     *   <li>上限：延迟最大 60s。</li>
     * </ul>
     */
    public int retryDelayMs(int attempts) {
        if (retryBaseDelayMs <= 0) return 0;
        int a = Math.max(0, Math.min(attempts - 1, 10)); // 移位上限为 10
        // The shift is done in long so even the largest int base shifted by 10 cannot overflow.
        // Example base 500: attempts 1 gives 500, 3 gives 2000, 0 gives 500; base 1000 with
        // attempts 8 gives 128000, capped to 60000.
        long v = ((long) retryBaseDelayMs) << a;
        // Cap at 60s
        if (v > 60_000) return 60_000;
        return (int) v;
    }
}
