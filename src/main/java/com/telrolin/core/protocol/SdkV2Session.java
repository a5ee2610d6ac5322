/*
 * Holds an immutable snapshot of a V2 session: an access token and its expiry, version strings,
 * server time, a bootstrap policy and accepted capability codes. Every constructor funnels into
 * the nine-argument one, which normalizes its inputs. As a result, readers never see blank version
 * strings, negative server time, a null policy or a null capability list. The nested
 * BootstrapPolicy reuses the static text helpers and clamps its own numbers the same way.
 */
package com.telrolin.core.protocol;

import com.telrolin.protocol.v2.WbtSdkV2Android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SdkV2Session {
    public final String accessToken;
    public final long expiresAtMs;
    public final String configVersion;
    public final String minimumSdkVersion;
    public final String latestSdkVersion;
    public final long serverTimeMs;
    public final BootstrapPolicy bootstrapPolicy;
    public final List<Integer> acceptedCapabilityValues;
    public final boolean testMode;

    /**
     * Short form for a bare token: versions stay null, server time is 0, the policy is empty,
     * there are no capabilities and test mode is off.
     */
    public SdkV2Session(String accessToken, long expiresAtMs, String configVersion) {
        this(accessToken, expiresAtMs, configVersion, null, null, 0L, BootstrapPolicy.empty(), Collections.<Integer>emptyList(), false);
    }

    public SdkV2Session(
            String accessToken,
            long expiresAtMs,
            String configVersion,
            String minimumSdkVersion,
            String latestSdkVersion,
            long serverTimeMs,
            BootstrapPolicy bootstrapPolicy,
            List<Integer> acceptedCapabilityValues) {
        this(accessToken, expiresAtMs, configVersion, minimumSdkVersion, latestSdkVersion, serverTimeMs, bootstrapPolicy, acceptedCapabilityValues, false);
    }

    public SdkV2Session(
            String accessToken,
            long expiresAtMs,
            String configVersion,
            String minimumSdkVersion,
            String latestSdkVersion,
            long serverTimeMs,
            BootstrapPolicy bootstrapPolicy,
            List<Integer> acceptedCapabilityValues,
            boolean testMode) {
        this.accessToken = accessToken;
        this.expiresAtMs = expiresAtMs;
        this.configVersion = configVersion;
        this.minimumSdkVersion = trimToNull(minimumSdkVersion);
        this.latestSdkVersion = trimToNull(latestSdkVersion);
        // Negative server times are clamped to 0, the same value the short constructor stores.
        this.serverTimeMs = Math.max(0L, serverTimeMs);
        this.bootstrapPolicy = bootstrapPolicy == null ? BootstrapPolicy.empty() : bootstrapPolicy;
        this.acceptedCapabilityValues = sanitizeCapabilities(acceptedCapabilityValues);
        this.testMode = testMode;
    }

    /**
     * True only when the token is non-empty and has more than 30 seconds left. With expiresAtMs
     * 100000, now 70000 leaves exactly 30000 ms and returns false, while now 69999 returns true.
     * The token is not trimmed, so an all-space token still counts.
     */
    public boolean isUsable(long now) {
        return accessToken != null && accessToken.length() > 0 && expiresAtMs - now > 30L * 1000L;
    }

    /**
     * Non-positive codes are rejected before the list scan; the sanitized list holds only positive
     * values anyway.
     */
    public boolean acceptsCapability(int capability) {
        return capability > 0 && acceptedCapabilityValues.contains(capability);
    }

    /**
     * Drops nulls, non-positive values and repeats while keeping first-seen order, then wraps the
     * copy read-only; null or empty input yields the empty list. For [3, null, 3, -1, 5] the
     * result is [3, 5].
     */
    public static List<Integer> sanitizeCapabilities(List<Integer> values) {
        if (values == null || values.isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (Integer value : values) {
            if (value != null && value.intValue() > 0 && !result.contains(value)) {
                result.add(value);
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Maps null, empty and all-whitespace strings to null so callers test a single missing case.
     */
    public static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.length() == 0 ? null : trimmed;
    }

    public static String normalizeText(String value) {
        return trimToNull(value);
    }

    /**
     * Holds server-supplied settings: every count, delay and timeout is clamped to at least 0, and
     * both text fields pass through trimToNull.
     */
    public static final class BootstrapPolicy {
        public final int policyTtlSeconds;
        public final List<WbtSdkV2Android.PlacementConfig> placementSummaries;
        public final String eventEndpoint;
        public final int requestTimeoutMs;
        public final int eventReportTimeoutMs;
        public final int maxRetryCount;
        public final int retryBaseDelayMs;
        public final String logLevel;
        public final boolean testModeAllowed;

        public BootstrapPolicy(
                int policyTtlSeconds,
                List<WbtSdkV2Android.PlacementConfig> placementSummaries,
                String eventEndpoint,
                int requestTimeoutMs,
                int eventReportTimeoutMs,
                int maxRetryCount,
                int retryBaseDelayMs,
                String logLevel,
                boolean testModeAllowed) {
            this.policyTtlSeconds = Math.max(0, policyTtlSeconds);
            // A null list becomes empty; otherwise it is copied and wrapped read-only, so later
            // changes to the caller's list never reach the policy. Null elements are kept.
            this.placementSummaries = placementSummaries == null
                    ? Collections.<WbtSdkV2Android.PlacementConfig>emptyList()
                    : Collections.unmodifiableList(new ArrayList<WbtSdkV2Android.PlacementConfig>(placementSummaries));
            this.eventEndpoint = SdkV2Session.normalizeText(eventEndpoint);
            this.requestTimeoutMs = Math.max(0, requestTimeoutMs);
            this.eventReportTimeoutMs = Math.max(0, eventReportTimeoutMs);
            this.maxRetryCount = Math.max(0, maxRetryCount);
            this.retryBaseDelayMs = Math.max(0, retryBaseDelayMs);
            this.logLevel = SdkV2Session.normalizeText(logLevel);
            this.testModeAllowed = testModeAllowed;
        }

        /**
         * All-zero, all-null policy that the session uses whenever none is given.
         */
        public static BootstrapPolicy empty() {
            return new BootstrapPolicy(0, Collections.<WbtSdkV2Android.PlacementConfig>emptyList(), null, 0, 0, 0, 0, null, false);
        }
    }
}
