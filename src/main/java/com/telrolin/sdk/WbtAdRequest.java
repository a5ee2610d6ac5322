/*
 * Holds an immutable snapshot of a host ad request, built through its mutable Builder. Builder
 * setters trim text and treat blank or "null" as absent. They also ignore non-positive timeouts,
 * non-positive reward amounts and null render modes, keeping the defaults of AUTO, 3000 ms, an
 * empty reward name and an amount of 1. Construction fills in deny-by-default consent when none is
 * given, derives the privacy and media data from that consent, and freezes extras into an
 * unmodifiable copy.
 */
package com.telrolin.sdk;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Host-page ad request.
 */
public final class WbtAdRequest {

    public final Activity activity;
    public final String placementId;
    public final WbtAdType adType;
    public final ViewGroup container;
    public final WbtRenderMode renderMode;
    public final int timeoutMs;
    public final String appId;
    public final WbtConsentConfig consentConfig;
    public final WbtPrivacyConfig privacyConfig;
    public final WbtMediaRequestData mediaRequestData;
    public final WbtFeedListConfig feedListConfig;
    public final String rewardName;
    public final int rewardAmount;
    public final Map<String, String> extras;

    public WbtAdRequest(Builder builder) {
        this.activity = builder.activity;
        this.placementId = builder.placementId;
        this.adType = builder.adType;
        this.container = builder.container;
        this.renderMode = builder.renderMode;
        this.timeoutMs = builder.timeoutMs;
        this.appId = builder.appId;
        // Consent is resolved first because the privacy and media data below are computed from it;
        // a missing consent becomes defaultDeny rather than null.
        this.consentConfig = builder.consent == null
                ? WbtConsentConfig.defaultDeny()
                : builder.consent;
        // These two fields hold whatever forConsent returns for the builder values under this
        // consent, not necessarily the builder values themselves.
        this.privacyConfig = WbtPrivacyConfig.forConsent(builder.privacy, this.consentConfig);
        this.mediaRequestData = WbtMediaRequestData.forConsent(builder.mediaRequestData, this.consentConfig);
        this.feedListConfig = builder.feedListConfig;
        this.rewardName = builder.rewardName;
        this.rewardAmount = builder.rewardAmount;
        // Copied so that later changes to the Builder's extraMap do not reach this request.
        this.extras = copyExtras(builder.extraMap);
    }

    /** Returns an unmodifiable copy of the extras, or an empty map. */
    public static Map<String, String> copyExtras(Map<String, String> extras) {
        // Null and empty input both yield the immutable empty map, so extras is never null and
        // never writable.
        if (extras == null || extras.isEmpty()) {
            return Collections.emptyMap();
        }
        // The copy is taken before wrapping, so the caller's map can change later without
        // affecting the result; keys and values are not normalized again here.
        return Collections.unmodifiableMap(new HashMap<>(extras));
    }

    /**
     * Mutable builder with public fields. Setting a field directly bypasses the normalizing
     * setters, and build reads the fields as they stand.
     */
    public static final class Builder {
        public Activity activity;
        public String placementId;
        public WbtAdType adType;
        public ViewGroup container;
        public WbtRenderMode renderMode = WbtRenderMode.AUTO;
        /**
         * The timeout is in milliseconds; timeoutMs(int) keeps the current value when given 0 or a
         * negative number.
         */
        public int timeoutMs = 3000;
        public String appId;
        public WbtConsentConfig consent;
        public WbtPrivacyConfig privacy;
        public WbtMediaRequestData mediaRequestData;
        public WbtFeedListConfig feedListConfig;
        public String rewardName = "";
        public int rewardAmount = 1;
        /**
         * This final map is changed in place by extra and extras, then copied into the request at
         * build time.
         */
        public final HashMap<String, String> extraMap = new HashMap<String, String>();

        public Builder() {
        }

        /**
         * A null source leaves every default in place, the same as the no-arg constructor.
         */
        public Builder(WbtAdRequest source) {
            if (source == null) {
                return;
            }
            this.activity = source.activity;
            this.placementId = source.placementId;
            this.adType = source.adType;
            this.container = source.container;
            this.renderMode = source.renderMode;
            this.timeoutMs = source.timeoutMs;
            this.appId = source.appId;
            // The resolved configs are copied, so a rebuilt request passes the already-derived
            // privacy and media data back through forConsent.
            this.consent = source.consentConfig;
            this.privacy = source.privacyConfig;
            this.mediaRequestData = source.mediaRequestData;
            this.feedListConfig = source.feedListConfig;
            this.rewardName = source.rewardName;
            this.rewardAmount = source.rewardAmount;
            // The source's extras are never null after construction, so putAll always receives a
            // map, and entries keep the values the request held.
            this.extraMap.putAll(source.extras);
        }

        public Builder activity(Activity activity) {
            this.activity = activity;
            return this;
        }

        /** Normalizes the placement id; blank or "null" becomes null. */
        public Builder placementId(String placementId) {
            // For example, "  p1 " becomes "p1", while "  NULL " and "   " both become null.
            String normalized = placementId == null ? null : placementId.trim();
            if (normalized == null || "null".equalsIgnoreCase(normalized) || normalized.length() == 0) {
                normalized = null;
            }
            this.placementId = normalized;
            return this;
        }

        public Builder adType(WbtAdType adType) {
            this.adType = adType;
            return this;
        }

        public Builder container(ViewGroup container) {
            this.container = container;
            return this;
        }

        public Builder renderMode(WbtRenderMode renderMode) {
            // A null mode is ignored, so the previous mode, AUTO by default, is kept.
            if (renderMode != null) {
                this.renderMode = renderMode;
            }
            return this;
        }

        public Builder timeoutMs(int timeoutMs) {
            // Only a positive value replaces the current timeout; for example, 0 leaves the
            // default 3000.
            if (timeoutMs > 0) {
                this.timeoutMs = timeoutMs;
            }
            return this;
        }

        /** Normalizes the appId; blank or "null" becomes null. */
        public Builder appId(String appId) {
            String normalized = appId == null ? null : appId.trim();
            if (normalized == null || "null".equalsIgnoreCase(normalized) || normalized.length() == 0) {
                normalized = null;
            }
            this.appId = normalized;
            return this;
        }

        public Builder consent(WbtConsentConfig consent) {
            this.consent = consent;
            return this;
        }

        public Builder privacy(WbtPrivacyConfig privacy) {
            this.privacy = privacy;
            return this;
        }

        public Builder mediaRequestData(WbtMediaRequestData mediaRequestData) {
            this.mediaRequestData = mediaRequestData;
            return this;
        }

        /** Sets FEED_LIST request configuration. */
        public Builder feedListConfig(WbtFeedListConfig feedListConfig) {
            this.feedListConfig = feedListConfig;
            return this;
        }

        public Builder reward(String rewardName, int rewardAmount) {
            // The name and amount are handled separately: reward("  ", 0) sets the name to empty
            // and leaves the amount unchanged.
            String normalized = rewardName == null ? null : rewardName.trim();
            if (normalized == null || "null".equalsIgnoreCase(normalized) || normalized.length() == 0) {
                normalized = null;
            }
            // An absent name becomes "" rather than null, matching the field's default.
            this.rewardName = normalized == null ? "" : normalized;
            // A non-positive amount is dropped, so the previous value, 1 by default, remains.
            if (rewardAmount > 0) {
                this.rewardAmount = rewardAmount;
            }
            return this;
        }

        /** Adds a host extra; a blank or "null" value removes the key. */
        public Builder extra(String key, String value) {
            String normalizedKey = key == null ? null : key.trim();
            // A blank or "null" key is skipped entirely and the map is not touched.
            if (normalizedKey == null || "null".equalsIgnoreCase(normalizedKey) || normalizedKey.length() == 0) {
                return this;
            }
            String normalizedValue = value == null ? null : value.trim();
            if (normalizedValue == null || "null".equalsIgnoreCase(normalizedValue)
                    || normalizedValue.length() == 0) {
                normalizedValue = null;
            }
            // A missing value removes the key instead of storing null, so extra(k, "") undoes an
            // earlier extra(k, "v").
            if (normalizedValue == null) {
                extraMap.remove(normalizedKey);
            } else {
                extraMap.put(normalizedKey, normalizedValue);
            }
            return this;
        }

        /**
         * Applies each entry through extra, so the same trimming and removal rules hold; existing
         * keys that are absent from the input are kept.
         */
        public Builder extras(Map<String, String> extras) {
            if (extras == null) {
                return this;
            }
            try {
                // The isEmpty call and the iteration sit inside the outer try. A map that throws
                // while being read still leaves the builder usable, with any entries applied
                // before the failure.
                if (extras.isEmpty()) {
                    return this;
                }
                Iterator<Map.Entry<String, String>> iterator = extras.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    if (entry == null) {
                        continue;
                    }
                    // The per-entry try means a failing getKey, getValue or extra call loses only
                    // that one entry.
                    try {
                        extra(entry.getKey(), entry.getValue());
                    } catch (Throwable ignore) {
                        // Ignore a single bad extra item so other extras are not affected.
                    }
                }
            } catch (Throwable ignore) {
                // Bad extras must not block the ad request.
            }
            return this;
        }

        /**
         * Each call makes a new request. Because extras are copied, the builder can be changed and
         * built again without affecting earlier results.
         */
        public WbtAdRequest build() {
            return new WbtAdRequest(this);
        }
    }
}
