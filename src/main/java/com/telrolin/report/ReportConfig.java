/*
 * Immutable bundle of reporting settings: target URL, timeout, retry, batch and dedup policies,
 * the optional sdkV2 identity and an application Context. The shorter constructors chain into the
 * last one, so all defaulting happens in one place: null policies become default instances and the
 * sdkV2 strings are normalized. The accessor methods return the public fields unchanged.
 */
package com.telrolin.report;

import android.content.Context;

public final class ReportConfig {
    private static final int DEFAULT_TIMEOUT_MS = 15_000;

    public final String reportUrl;
    public final int timeoutMs;
    public final ReportRetryPolicy retryPolicy;
    public final ReportBatchPolicy batchPolicy;
    public final ReportDedupPolicy dedupPolicy;
    public final Context appContext;

    public final String sdkV2BaseUrl;
    public final String sdkV2AppId;
    public final String sdkV2BundleId;
    public final boolean sdkV2TestMode;

    public ReportConfig() {
        // No report URL and default policies; sdkV2 stays disabled because all its strings are
        // null.
        this(null, DEFAULT_TIMEOUT_MS, new ReportRetryPolicy(), new ReportBatchPolicy(), new ReportDedupPolicy());
    }

    public ReportConfig(String reportUrl,
                        ReportRetryPolicy retryPolicy,
                        ReportBatchPolicy batchPolicy,
                        ReportDedupPolicy dedupPolicy) {
        this(reportUrl, DEFAULT_TIMEOUT_MS, retryPolicy, batchPolicy, dedupPolicy);
    }

    public ReportConfig(String reportUrl,
                        int timeoutMs,
                        ReportRetryPolicy retryPolicy,
                        ReportBatchPolicy batchPolicy,
                        ReportDedupPolicy dedupPolicy) {
        this(reportUrl, timeoutMs, retryPolicy, batchPolicy, dedupPolicy, null, null, null, false, null);
    }

    public ReportConfig(String reportUrl,
                        int timeoutMs,
                        ReportRetryPolicy retryPolicy,
                        ReportBatchPolicy batchPolicy,
                        ReportDedupPolicy dedupPolicy,
                        String sdkV2BaseUrl,
                        String sdkV2AppId,
                        String sdkV2BundleId,
                        boolean sdkV2TestMode) {
        this(reportUrl, timeoutMs, retryPolicy, batchPolicy, dedupPolicy, sdkV2BaseUrl, sdkV2AppId, sdkV2BundleId, sdkV2TestMode, null);
    }

    /**
     * 可携带 Context；只保存其 ApplicationContext。
     */
    public ReportConfig(String reportUrl,
                 int timeoutMs,
                 ReportRetryPolicy retryPolicy,
                 ReportBatchPolicy batchPolicy,
                 ReportDedupPolicy dedupPolicy,
                 String sdkV2BaseUrl,
                 String sdkV2AppId,
                 String sdkV2BundleId,
                 boolean sdkV2TestMode,
                 Context appContext) {
        this.reportUrl = reportUrl;
        // The timeout is stored as passed, without the fallback that NetworkReportTransport
        // applies to non-positive values.
        this.timeoutMs = timeoutMs;
        this.retryPolicy = retryPolicy == null ? new ReportRetryPolicy() : retryPolicy;
        this.batchPolicy = batchPolicy == null ? new ReportBatchPolicy() : batchPolicy;
        this.dedupPolicy = dedupPolicy == null ? new ReportDedupPolicy() : dedupPolicy;

        // Example: "  abc " becomes "abc", while "   " or "NULL" become null and thereby turn
        // sdkV2Enabled off.
        this.sdkV2BaseUrl = normalize(sdkV2BaseUrl);
        this.sdkV2AppId = normalize(sdkV2AppId);
        this.sdkV2BundleId = normalize(sdkV2BundleId);
        this.sdkV2TestMode = sdkV2TestMode;
        // Only the application Context is kept, so passing an Activity does not leave that
        // Activity referenced here.
        this.appContext = appContext == null ? null : appContext.getApplicationContext();
    }

    /**
     * Trims, then maps empty text and the literal "null" in any case to null; null stays null.
     */
    public static String normalize(String v) {
        if (v == null) return null;
        String s = v.trim();
        return (s.length() == 0 || "null".equalsIgnoreCase(s)) ? null : s;
    }

    public String defaultReportUrl() { return reportUrl; }
    public int reportTimeoutMs() { return timeoutMs; }
    public ReportRetryPolicy retryPolicy() { return retryPolicy; }
    public ReportBatchPolicy batchPolicy() { return batchPolicy; }
    public ReportDedupPolicy dedupPolicy() { return dedupPolicy; }

    public String sdkV2BaseUrl() { return sdkV2BaseUrl; }
    public String sdkV2AppId() { return sdkV2AppId; }
    public String sdkV2BundleId() { return sdkV2BundleId; }
    public boolean sdkV2TestMode() { return sdkV2TestMode; }

    /**
     * True only when base URL, app id and bundle id all survived normalization; test mode plays no
     * part.
     */
    public boolean sdkV2Enabled() {
        return sdkV2BaseUrl != null && sdkV2AppId != null && sdkV2BundleId != null;
    }
}
