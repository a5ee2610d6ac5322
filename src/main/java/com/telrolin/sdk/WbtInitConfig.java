/*
 * Holds immutable SDK start-up settings, built through a nested builder that trims strings, drops
 * URLs that are not http or https, and ignores out-of-range numbers so the defaults stay in place.
 * The constructor copies the builder's state, settles on one consent object and derives the
 * privacy and media data from it. validate reports the first missing or inconsistent setting as a
 * WbtError. The with* methods return changed copies by replaying every field through a fresh
 * builder, so the same normalization and consent derivation run again.
 */
package com.telrolin.sdk;

import com.telrolin.report.NetworkReportTransport;
import com.telrolin.report.ReportDedupPolicy;

import java.net.URI;
import java.util.List;

public final class WbtInitConfig {

    /**
     * Fields start at the defaults below, and each build call captures the builder's current field
     * values in a new config.
     */
    public static final class Builder {
        private String appId;
        private String token;
        private String strategyUrl;
        private String sdkV2BaseUrl;
        private boolean sdkV2Enabled;
        private boolean sdkV2TestMode;
        private String reportUrl;
        /**
         * Only positive values replace this default of 15000 ms.
         */
        private int reportTimeoutMs = NetworkReportTransport.DEFAULT_TIMEOUT_MS;
        private boolean debug;
        private WbtPrivacyConfig privacyConfig;
        private WbtMediaRequestData mediaRequestData;
        private WbtConsentConfig consentConfig;
        private WbtLogger logger;
        private String wechatAppId;
        /**
         * Retry and batching defaults are two retries with no delay, batches of one event flushed
         * after 5000 ms, and deduplication on over a 60000 ms window; each setter below keeps the
         * current value when given an out-of-range one.
         */
        private int reportMaxRetryCount = 2;
        private int reportRetryDelayMs = 0;
        private int reportBatchSize = 1;
        private int reportBatchTimeoutMs = 5000;
        private boolean reportDeduplicationEnabled = true;
        private long reportDeduplicationWindowMs = ReportDedupPolicy.DEFAULT_DEDUP_WINDOW_MS;

        public Builder appId(String appId) {
            // Blank input or the literal text "null" is stored as null, so validate treats it the
            // same as an unset appId.
            this.appId = trimToNull(appId);
            return this;
        }

        public Builder token(String token) {
            this.token = trimToNull(token);
            return this;
        }

        public Builder strategyUrl(String strategyUrl) {
            this.strategyUrl = httpUrlOrNull(strategyUrl);
            return this;
        }

        public Builder sdkV2BaseUrl(String sdkV2BaseUrl) {
            this.sdkV2BaseUrl = httpUrlOrNull(sdkV2BaseUrl);
            return this;
        }

        public Builder sdkV2Enabled(boolean sdkV2Enabled) {
            this.sdkV2Enabled = sdkV2Enabled;
            return this;
        }

        public Builder sdkV2TestMode(boolean sdkV2TestMode) {
            this.sdkV2TestMode = sdkV2TestMode;
            return this;
        }

        public Builder reportUrl(String reportUrl) {
            this.reportUrl = httpUrlOrNull(reportUrl);
            return this;
        }

        public Builder reportTimeoutMs(int reportTimeoutMs) {
            // Zero or a negative value is ignored, so reportTimeoutMs(0) leaves 15000 in place.
            if (reportTimeoutMs > 0) {
                this.reportTimeoutMs = reportTimeoutMs;
            }
            return this;
        }

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder privacy(WbtPrivacyConfig privacyConfig) {
            this.privacyConfig = privacyConfig;
            return this;
        }

        public Builder mediaRequestData(WbtMediaRequestData mediaRequestData) {
            this.mediaRequestData = mediaRequestData;
            return this;
        }

        public Builder consent(WbtConsentConfig consentConfig) {
            this.consentConfig = consentConfig;
            return this;
        }

        public Builder logger(WbtLogger logger) {
            this.logger = logger;
            return this;
        }

        public Builder wechatAppId(String wechatAppId) {
            this.wechatAppId = trimToNull(wechatAppId);
            return this;
        }

        /**
         * Both overloads discard their argument, and the built config's knownInstalledPackages is
         * always null.
         */
        @Deprecated
        public Builder knownInstalledPackages(String packages) {
            return this;
        }

        @Deprecated
        public Builder knownInstalledPackages(List<String> packages) {
            return this;
        }

        public Builder reportMaxRetryCount(int count) {
            // Zero is accepted and means no retries; a negative count is ignored.
            if (count >= 0) {
                this.reportMaxRetryCount = count;
            }
            return this;
        }

        public Builder reportRetryDelayMs(int delayMs) {
            if (delayMs >= 0) {
                this.reportRetryDelayMs = delayMs;
            }
            return this;
        }

        public Builder reportBatchSize(int batchSize) {
            // A batch holds at least one event, so 0 or a negative value keeps the previous size.
            if (batchSize > 0) {
                this.reportBatchSize = batchSize;
            }
            return this;
        }

        public Builder reportBatchTimeoutMs(int reportBatchTimeoutMs) {
            // Unlike the batch size, zero is accepted here.
            if (reportBatchTimeoutMs >= 0) {
                this.reportBatchTimeoutMs = reportBatchTimeoutMs;
            }
            return this;
        }

        public Builder reportDeduplicationEnabled(boolean reportDeduplicationEnabled) {
            this.reportDeduplicationEnabled = reportDeduplicationEnabled;
            return this;
        }

        public Builder reportDeduplicationWindowMs(long reportDeduplicationWindowMs) {
            // Zero is accepted; only a negative window is ignored.
            if (reportDeduplicationWindowMs >= 0L) {
                this.reportDeduplicationWindowMs = reportDeduplicationWindowMs;
            }
            return this;
        }

        public WbtInitConfig build() {
            return new WbtInitConfig(this);
        }
    }

    public final String appId;
    public final String token;
    public final String strategyUrl;
    public final String sdkV2BaseUrl;
    public final boolean sdkV2Enabled;
    public final boolean sdkV2TestMode;
    public final String reportUrl;
    public final int reportTimeoutMs;
    public final boolean debug;
    public final WbtConsentConfig consentConfig;
    public final WbtPrivacyConfig privacyConfig;
    public final WbtMediaRequestData mediaRequestData;
    public final WbtLogger logger;
    public final String wechatAppId;
    @Deprecated
    public final String knownInstalledPackages;
    public final int reportMaxRetryCount;
    public final int reportRetryDelayMs;
    public final int reportBatchSize;
    public final int reportBatchTimeoutMs;
    public final boolean reportDeduplicationEnabled;
    public final long reportDeduplicationWindowMs;

    /**
     * Reads the builder's fields directly, so every value has already been through the setters'
     * normalization and range checks.
     */
    public WbtInitConfig(Builder builder) {
        this.appId = builder.appId;
        this.token = builder.token;
        this.strategyUrl = builder.strategyUrl;
        this.sdkV2BaseUrl = builder.sdkV2BaseUrl;
        this.sdkV2Enabled = builder.sdkV2Enabled;
        this.sdkV2TestMode = builder.sdkV2TestMode;
        this.reportUrl = builder.reportUrl;
        this.reportTimeoutMs = builder.reportTimeoutMs;
        this.debug = builder.debug;
        // With no explicit consent, a legacy consent is built from privacyConfig.agreePrivacy,
        // which counts as false when privacyConfig is null. Consent must be settled first because
        // the next two lines derive the privacy and media data from it.
        WbtConsentConfig consent = builder.consentConfig == null
                ? WbtConsentConfig.fromLegacy(builder.privacyConfig != null && builder.privacyConfig.agreePrivacy)
                : builder.consentConfig;
        this.consentConfig = consent;
        this.privacyConfig = WbtPrivacyConfig.forConsent(builder.privacyConfig, consent);
        this.mediaRequestData = WbtMediaRequestData.forConsent(builder.mediaRequestData, consent);
        this.logger = builder.logger;
        this.wechatAppId = builder.wechatAppId;
        this.knownInstalledPackages = null;
        this.reportMaxRetryCount = builder.reportMaxRetryCount;
        this.reportRetryDelayMs = builder.reportRetryDelayMs;
        this.reportBatchSize = builder.reportBatchSize;
        this.reportBatchTimeoutMs = builder.reportBatchTimeoutMs;
        this.reportDeduplicationEnabled = builder.reportDeduplicationEnabled;
        this.reportDeduplicationWindowMs = builder.reportDeduplicationWindowMs;
    }

    /**
     * The checks run in a fixed order and only the first failure is returned, while null means
     * valid; an empty appId together with a plain-http sdkV2BaseUrl reports only APP_ID_EMPTY.
     */
    public final WbtError validate() {
        if (isNullOrEmpty(appId)) {
            return new WbtError(WbtErrorCode.APP_ID_EMPTY, "appId is empty");
        }
        if (isNullOrEmpty(token)) {
            return new WbtError(WbtErrorCode.TOKEN_EMPTY, "token is empty");
        }
        // The v2 URL is checked only when v2 is enabled; a URL that httpUrlOrNull dropped arrives
        // here as null and fails this check.
        if (sdkV2Enabled && isNullOrEmpty(sdkV2BaseUrl)) {
            return new WbtError(WbtErrorCode.INIT_FAILED, "sdkV2BaseUrl is empty");
        }
        if (sdkV2Enabled && !isSecureSdkV2BaseUrl()) {
            return new WbtError(WbtErrorCode.INIT_FAILED, "sdkV2BaseUrl must use https");
        }
        // Consent is checked last, only after the identity and URL checks pass.
        if (!consentConfig.canRequestAds()) {
            return new WbtError(WbtErrorCode.PRIVACY_STATE_REQUIRED, "valid consent for basic advertising is required");
        }
        return null;
    }

    /**
     * Returns this unchanged when appId is already set or the preset trims to nothing; with appId
     * null and preset " app1 ", the result is a copy whose appId is "app1".
     */
    public final WbtInitConfig withAppIdIfEmpty(String preset) {
        String normalizedPreset = trimToNull(preset);
        if (!isNullOrEmpty(appId) || isNullOrEmpty(normalizedPreset)) {
            return this;
        }
        // Every field is replayed through the setters, so a new config field must also be added
        // here and in the three copy methods below, or the copy silently falls back to the
        // default.
        Builder builder = new Builder()
                .appId(normalizedPreset)
                .token(token)
                .strategyUrl(strategyUrl)
                .sdkV2BaseUrl(sdkV2BaseUrl)
                .sdkV2Enabled(sdkV2Enabled)
                .sdkV2TestMode(sdkV2TestMode)
                .reportUrl(reportUrl)
                .debug(debug)
                .consent(consentConfig)
                .privacy(privacyConfig)
                .mediaRequestData(mediaRequestData)
                .logger(logger)
                .wechatAppId(wechatAppId)
                .reportMaxRetryCount(reportMaxRetryCount)
                .reportRetryDelayMs(reportRetryDelayMs)
                .reportBatchSize(reportBatchSize)
                .reportBatchTimeoutMs(reportBatchTimeoutMs)
                .reportDeduplicationEnabled(reportDeduplicationEnabled)
                .reportDeduplicationWindowMs(reportDeduplicationWindowMs);
        // The stored timeout is always positive, because the builder only accepts values above
        // zero, so this branch always copies it.
        if (reportTimeoutMs > 0) {
            builder.reportTimeoutMs(reportTimeoutMs);
        }
        return builder.build();
    }

    /**
     * Works like withAppIdIfEmpty but fills only an empty wechatAppId and leaves appId as it is.
     */
    public final WbtInitConfig withWechatAppIdIfEmpty(String preset) {
        String normalizedPreset = trimToNull(preset);
        if (!isNullOrEmpty(wechatAppId) || isNullOrEmpty(normalizedPreset)) {
            return this;
        }
        Builder builder = new Builder()
                .appId(appId)
                .token(token)
                .strategyUrl(strategyUrl)
                .sdkV2BaseUrl(sdkV2BaseUrl)
                .sdkV2Enabled(sdkV2Enabled)
                .sdkV2TestMode(sdkV2TestMode)
                .reportUrl(reportUrl)
                .debug(debug)
                .consent(consentConfig)
                .privacy(privacyConfig)
                .mediaRequestData(mediaRequestData)
                .logger(logger)
                .wechatAppId(normalizedPreset)
                .reportMaxRetryCount(reportMaxRetryCount)
                .reportRetryDelayMs(reportRetryDelayMs)
                .reportBatchSize(reportBatchSize)
                .reportBatchTimeoutMs(reportBatchTimeoutMs)
                .reportDeduplicationEnabled(reportDeduplicationEnabled)
                .reportDeduplicationWindowMs(reportDeduplicationWindowMs);
        if (reportTimeoutMs > 0) {
            builder.reportTimeoutMs(reportTimeoutMs);
        }
        return builder.build();
    }

    /**
     * Always builds a new config, even for the same consent. The already derived privacy and media
     * data go through forConsent again against the new consent, and passing null makes the
     * constructor fall back to the legacy consent taken from privacyConfig.
     */
    public final WbtInitConfig withConsent(WbtConsentConfig consent) {
        Builder builder = new Builder()
                .appId(appId)
                .token(token)
                .strategyUrl(strategyUrl)
                .sdkV2BaseUrl(sdkV2BaseUrl)
                .sdkV2Enabled(sdkV2Enabled)
                .sdkV2TestMode(sdkV2TestMode)
                .reportUrl(reportUrl)
                .debug(debug)
                .consent(consent)
                .privacy(privacyConfig)
                .mediaRequestData(mediaRequestData)
                .logger(logger)
                .wechatAppId(wechatAppId)
                .reportMaxRetryCount(reportMaxRetryCount)
                .reportRetryDelayMs(reportRetryDelayMs)
                .reportBatchSize(reportBatchSize)
                .reportBatchTimeoutMs(reportBatchTimeoutMs)
                .reportDeduplicationEnabled(reportDeduplicationEnabled)
                .reportDeduplicationWindowMs(reportDeduplicationWindowMs);
        if (reportTimeoutMs > 0) {
            builder.reportTimeoutMs(reportTimeoutMs);
        }
        return builder.build();
    }

    /**
     * The empty media data still goes through WbtMediaRequestData.forConsent in the constructor.
     */
    public final WbtInitConfig withoutMediaRequestData() {
        Builder builder = new Builder()
                .appId(appId)
                .token(token)
                .strategyUrl(strategyUrl)
                .sdkV2BaseUrl(sdkV2BaseUrl)
                .sdkV2Enabled(sdkV2Enabled)
                .sdkV2TestMode(sdkV2TestMode)
                .reportUrl(reportUrl)
                .debug(debug)
                .consent(consentConfig)
                .privacy(privacyConfig)
                .mediaRequestData(WbtMediaRequestData.empty())
                .logger(logger)
                .wechatAppId(wechatAppId)
                .reportMaxRetryCount(reportMaxRetryCount)
                .reportRetryDelayMs(reportRetryDelayMs)
                .reportBatchSize(reportBatchSize)
                .reportBatchTimeoutMs(reportBatchTimeoutMs)
                .reportDeduplicationEnabled(reportDeduplicationEnabled)
                .reportDeduplicationWindowMs(reportDeduplicationWindowMs);
        if (reportTimeoutMs > 0) {
            builder.reportTimeoutMs(reportTimeoutMs);
        }
        return builder.build();
    }

    // Plain http is only accepted in test mode and only for loopback hosts.
    private boolean isSecureSdkV2BaseUrl() {
        // Because && binds tighter than ||, this reads as https, or else test mode together with
        // an http loopback URL.
        return startsWithIgnoreCase(sdkV2BaseUrl, "https://")
                || sdkV2TestMode && startsWithIgnoreCase(sdkV2BaseUrl, "http://")
                && isLoopbackHttpUrl(sdkV2BaseUrl);
    }

    private static boolean isLoopbackHttpUrl(String url) {
        try {
            URI uri = URI.create(url);
            String host = uri.getHost();
            return uri.getUserInfo() == null
                    && host != null
                    && ("127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Does not trim, so a string of spaces counts as non-empty; the setters therefore normalize
     * with trimToNull first.
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        // " NULL " becomes null, while " id " becomes "id".
        return trimmed.length() == 0 || "null".equalsIgnoreCase(trimmed) ? null : trimmed;
    }

    public static String httpUrlOrNull(String value) {
        String normalized = trimToNull(value);
        return normalized != null
                && (startsWithIgnoreCase(normalized, "http://") || startsWithIgnoreCase(normalized, "https://"))
                ? normalized : null;
    }

    /**
     * A null value gives false, and the prefix must not be null; only the first prefix.length()
     * characters are compared, ignoring case.
     */
    public static boolean startsWithIgnoreCase(String value, String prefix) {
        return value != null
                && value.length() >= prefix.length()
                && value.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
