/*
 * Holds one immutable ad consent decision and derives from it which uses of ad data are allowed. A
 * mutable Builder collects the raw values. The constructor normalizes them: strings are trimmed
 * and get defaults, null enums are replaced, negative times are clamped to zero, and purposes are
 * copied into an unmodifiable set. The permission checks form a chain: canRequestAds gates
 * everything, permitsAdvertisingIdentifier adds stricter conditions, and
 * permitsMediaProvidedRequestData and permitsInstalledApplicationList each build on the previous
 * one. To change anything, a caller copies through toBuilder and gets a new instance, so a built
 * config never changes.
 */
package com.telrolin.sdk;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public final class WbtConsentConfig {
    public enum State {
        DISABLED,
        CONTEXTUAL,
        PERSONALIZED,
        MINOR_CONTEXTUAL,
        WITHDRAWN
    }

    public enum Purpose {
        AD_DELIVERY,
        BASIC_MEASUREMENT,
        FREQUENCY_CAPPING,
        FRAUD_PREVENTION,
        PERSONALIZED_ADS,
        ATTRIBUTION,
        DEBUG_TELEMETRY
    }

    public enum MinorMode {
        ADULT,
        MINOR,
        UNKNOWN
    }

    public enum TrackingStatus {
        AUTHORIZED,
        DENIED,
        RESTRICTED,
        NOT_DETERMINED,
        NOT_APPLICABLE
    }

    public final String schemaVersion;
    public final String policyVersion;
    public final String consentVersion;
    public final boolean noticeAcknowledged;
    public final boolean processingEnabled;
    public final boolean basicAdsAllowed;
    public final boolean personalizedAdsAllowed;
    public final boolean advertisingIdentifierAllowed;
    public final boolean thirdPartyProvisionAllowed;
    public final boolean sensitiveInfoAllowed;
    public final boolean installedApplicationListAllowed;
    public final boolean crossBorderAllowed;
    public final MinorMode minorMode;
    public final boolean guardianConsent;
    public final TrackingStatus trackingStatus;
    public final boolean limitAdTracking;
    public final Set<Purpose> purposeGrants;
    public final long issuedAtMillis;
    public final long expiresAtMillis;
    public final Long withdrawnAtMillis;
    public final String evidenceRef;

    /**
     * Null or blank strings become their fallback, so policyVersion and consentVersion end up as
     * "" and never null; canRequestAds relies on this when it calls isEmpty. Negative times become
     * zero: an issuedAtMillis of -5 is stored as 0, which makes canRequestAds fail.
     */
    public WbtConsentConfig(Builder b) {
        schemaVersion = trimOrDefault(b.schemaVersion, "1.0");
        policyVersion = trimOrDefault(b.policyVersion, "");
        consentVersion = trimOrDefault(b.consentVersion, "");
        noticeAcknowledged = b.noticeAcknowledged;
        processingEnabled = b.processingEnabled;
        basicAdsAllowed = b.basicAdsAllowed;
        personalizedAdsAllowed = b.personalizedAdsAllowed;
        advertisingIdentifierAllowed = b.advertisingIdentifierAllowed;
        thirdPartyProvisionAllowed = b.thirdPartyProvisionAllowed;
        sensitiveInfoAllowed = b.sensitiveInfoAllowed;
        installedApplicationListAllowed = b.installedApplicationListAllowed;
        crossBorderAllowed = b.crossBorderAllowed;
        // The Builder fields are public and can be set to null directly, so both enums are
        // defaulted again here.
        minorMode = b.minorMode == null ? MinorMode.UNKNOWN : b.minorMode;
        guardianConsent = b.guardianConsent;
        trackingStatus = b.trackingStatus == null ? TrackingStatus.NOT_APPLICABLE : b.trackingStatus;
        limitAdTracking = b.limitAdTracking;
        purposeGrants = copyPurposes(b.purposeGrants);
        issuedAtMillis = Math.max(0L, b.issuedAtMillis);
        expiresAtMillis = Math.max(0L, b.expiresAtMillis);
        // Null means not withdrawn. Any non-null value, even one clamped to 0, counts as withdrawn
        // in canRequestAds and state().
        withdrawnAtMillis = b.withdrawnAtMillis == null ? null : Math.max(0L, b.withdrawnAtMillis);
        evidenceRef = trimOrDefault(b.evidenceRef, "");
    }

    /**
     * An untouched builder has empty versions, no notice and a zero issue time, so this result
     * always fails canRequestAds and reports DISABLED.
     */
    public static WbtConsentConfig defaultDeny() {
        return new Builder().build();
    }

    /**
     * A true flag yields a config that passes canRequestAds at once: schema "1.0", non-empty
     * versions, notice and processing on, basic ads and AD_DELIVERY granted, the current issue
     * time, and no expiry or withdrawal. Because minorMode is UNKNOWN and limitAdTracking is true,
     * permitsAdvertisingIdentifier stays false, so state() is CONTEXTUAL.
     */
    public static WbtConsentConfig fromLegacy(boolean agreed) {
        if (!agreed) {
            return defaultDeny();
        }
        return new Builder()
                .policyVersion("legacy")
                .consentVersion("legacy")
                .noticeAcknowledged(true)
                .processingEnabled(true)
                .basicAdsAllowed(true)
                .purposeGranted(Purpose.AD_DELIVERY, true)
                .minorMode(MinorMode.UNKNOWN)
                .limitAdTracking(true)
                .issuedAtMillis(System.currentTimeMillis())
                .build();
    }

    /**
     * Works in two stages. First the record must be complete: schema exactly "1.0", both versions
     * non-blank, notice and processing on, and a positive issue time. Then it must be neither
     * withdrawn nor expired, must allow basic ads with AD_DELIVERY granted, and a MINOR needs
     * guardian consent. UNKNOWN mode passes without guardian consent.
     */
    public boolean canRequestAds() {
        boolean complete = "1.0".equals(schemaVersion)
                && !policyVersion.isEmpty()
                && !consentVersion.isEmpty()
                && noticeAcknowledged
                && processingEnabled
                && issuedAtMillis > 0L;
        if (!complete) {
            return false;
        }
        // The wall clock is read on every call, so the same instance can switch from true to false
        // once expiresAtMillis passes, and a cached result can go stale.
        long now = System.currentTimeMillis();
        // An expiresAtMillis of zero means no expiry. With expiresAtMillis 1000 and now 1000 the
        // config already counts as expired, because the check is >=.
        boolean withdrawn = withdrawnAtMillis != null
                || (expiresAtMillis > 0L && now >= expiresAtMillis);
        return !withdrawn
                && basicAdsAllowed
                && purposeGrants.contains(Purpose.AD_DELIVERY)
                && (minorMode != MinorMode.MINOR || guardianConsent);
    }

    /**
     * Needs everything canRequestAds needs, plus the identifier and third-party flags, an explicit
     * ADULT mode and limitAdTracking off. UNKNOWN mode fails here even though it passes
     * canRequestAds. personalizedAdsAllowed and trackingStatus are not read.
     */
    public boolean permitsAdvertisingIdentifier() {
        return canRequestAds()
                && advertisingIdentifierAllowed
                && thirdPartyProvisionAllowed
                && minorMode == MinorMode.ADULT
                && !limitAdTracking;
    }

    /**
     * Also needs sensitiveInfoAllowed and at least one of four purposes. AD_DELIVERY,
     * BASIC_MEASUREMENT or DEBUG_TELEMETRY on their own do not qualify.
     */
    public boolean permitsMediaProvidedRequestData() {
        return permitsAdvertisingIdentifier()
                && sensitiveInfoAllowed
                && (purposeGrants.contains(Purpose.FREQUENCY_CAPPING)
                || purposeGrants.contains(Purpose.FRAUD_PREVENTION)
                || purposeGrants.contains(Purpose.PERSONALIZED_ADS)
                || purposeGrants.contains(Purpose.ATTRIBUTION));
    }

    /**
     * This is the deepest level of the chain, so the installed-app flag only counts when every
     * earlier check holds.
     */
    public boolean permitsInstalledApplicationList() {
        return permitsMediaProvidedRequestData() && installedApplicationListAllowed;
    }

    /**
     * Unlike the media data check, this does not need advertising identifier permission, only
     * canRequestAds, the sensitive flag and ADULT mode.
     */
    public boolean permitsSensitiveInformation() {
        return canRequestAds()
                && sensitiveInfoAllowed
                && minorMode == MinorMode.ADULT;
    }

    /**
     * Checks run in priority order. A withdrawal time wins even over an incomplete record. Then
     * any canRequestAds failure gives DISABLED, a guardian-approved minor gives MINOR_CONTEXTUAL,
     * and the rest split on identifier permission. A config that has expired but was not withdrawn
     * reports DISABLED, not WITHDRAWN.
     */
    public State state() {
        if (withdrawnAtMillis != null) {
            return State.WITHDRAWN;
        }
        if (!canRequestAds()) {
            return State.DISABLED;
        }
        if (minorMode == MinorMode.MINOR) {
            return State.MINOR_CONTEXTUAL;
        }
        return permitsAdvertisingIdentifier() ? State.PERSONALIZED : State.CONTEXTUAL;
    }

    /**
     * Stamps the current time as the withdrawal and clears every processing and data flag. Purpose
     * grants, versions and evidenceRef are kept, but the non-null time alone makes canRequestAds
     * false and state() WITHDRAWN.
     */
    public WbtConsentConfig asWithdrawn() {
        return this.toBuilder()
                .withdrawnAtMillis(System.currentTimeMillis())
                .processingEnabled(false)
                .basicAdsAllowed(false)
                .personalizedAdsAllowed(false)
                .advertisingIdentifierAllowed(false)
                .thirdPartyProvisionAllowed(false)
                .sensitiveInfoAllowed(false)
                .installedApplicationListAllowed(false)
                .crossBorderAllowed(false)
                .build();
    }

    /**
     * Can only narrow: the new value is the argument ANDed with the current flag, so passing true
     * when the flag is false leaves it false. A false result also clears the identifier flag and
     * the PERSONALIZED_ADS grant. A true result keeps the identifier flag and adds the
     * PERSONALIZED_ADS grant.
     */
    public WbtConsentConfig withPersonalizedAdsAllowed(boolean allowed) {
        boolean value = allowed && personalizedAdsAllowed;
        return this.toBuilder()
                .personalizedAdsAllowed(value)
                .advertisingIdentifierAllowed(value && advertisingIdentifierAllowed)
                .purposeGranted(Purpose.PERSONALIZED_ADS, value)
                .build();
    }

    /**
     * Switching to MINOR clears the personalization, identifier, sensitive, installed-app and
     * cross-border flags and the PERSONALIZED_ADS grant. Any other mode keeps the current values,
     * so going from MINOR back to ADULT does not restore them. guardianAllowed is stored for every
     * mode but only read for MINOR. A null mode becomes UNKNOWN in the constructor.
     */
    public WbtConsentConfig withMinorMode(MinorMode mode, boolean guardianAllowed) {
        boolean minor = mode == MinorMode.MINOR;
        return this.toBuilder()
                .minorMode(mode)
                .guardianConsent(guardianAllowed)
                .personalizedAdsAllowed(minor ? false : personalizedAdsAllowed)
                .advertisingIdentifierAllowed(minor ? false : advertisingIdentifierAllowed)
                .sensitiveInfoAllowed(minor ? false : sensitiveInfoAllowed)
                .installedApplicationListAllowed(minor ? false : installedApplicationListAllowed)
                .crossBorderAllowed(minor ? false : crossBorderAllowed)
                .purposeGranted(Purpose.PERSONALIZED_ADS, !minor && purposeGrants.contains(Purpose.PERSONALIZED_ADS))
                .build();
    }

    /**
     * Copies every field. purposeGrants goes through Builder.purposeGrants, which makes a fresh
     * EnumSet, so edits on the builder cannot reach this instance's set.
     */
    public Builder toBuilder() {
        return new Builder()
                .schemaVersion(schemaVersion)
                .policyVersion(policyVersion)
                .consentVersion(consentVersion)
                .noticeAcknowledged(noticeAcknowledged)
                .processingEnabled(processingEnabled)
                .basicAdsAllowed(basicAdsAllowed)
                .personalizedAdsAllowed(personalizedAdsAllowed)
                .advertisingIdentifierAllowed(advertisingIdentifierAllowed)
                .thirdPartyProvisionAllowed(thirdPartyProvisionAllowed)
                .sensitiveInfoAllowed(sensitiveInfoAllowed)
                .installedApplicationListAllowed(installedApplicationListAllowed)
                .crossBorderAllowed(crossBorderAllowed)
                .minorMode(minorMode)
                .guardianConsent(guardianConsent)
                .trackingStatus(trackingStatus)
                .limitAdTracking(limitAdTracking)
                .purposeGrants(purposeGrants)
                .issuedAtMillis(issuedAtMillis)
                .expiresAtMillis(expiresAtMillis)
                .withdrawnAtMillis(withdrawnAtMillis)
                .evidenceRef(evidenceRef);
    }

    /**
     * Null or empty input returns the shared empty set. This check matters because EnumSet.copyOf
     * throws on an empty collection that is not itself an EnumSet.
     */
    public static Set<Purpose> copyPurposes(Set<Purpose> values) {
        if (values == null || values.isEmpty()) {
            return Collections.emptySet();
        }
        return Collections.unmodifiableSet(EnumSet.copyOf(values));
    }

    /**
     * For example, "  2.0 " becomes "2.0", and "   " or null returns the fallback.
     */
    public static String trimOrDefault(String value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? fallback : trimmed;
    }

    /**
     * A mutable builder with public fields whose defaults lean toward denial: schema "1.0",
     * UNKNOWN minor mode, NOT_APPLICABLE tracking, limited ad tracking, no purposes and zero
     * times.
     */
    public static final class Builder {
        public String schemaVersion = "1.0";
        public String policyVersion;
        public String consentVersion;
        public boolean noticeAcknowledged;
        public boolean processingEnabled;
        public boolean basicAdsAllowed;
        public boolean personalizedAdsAllowed;
        public boolean advertisingIdentifierAllowed;
        public boolean thirdPartyProvisionAllowed;
        public boolean sensitiveInfoAllowed;
        public boolean installedApplicationListAllowed;
        public boolean crossBorderAllowed;
        public MinorMode minorMode = MinorMode.UNKNOWN;
        public boolean guardianConsent;
        public TrackingStatus trackingStatus = TrackingStatus.NOT_APPLICABLE;
        /**
         * Because this starts true, an advertising identifier is never permitted unless a caller
         * clears it explicitly.
         */
        public boolean limitAdTracking = true;
        /**
         * purposeGranted changes this set in place, while build copies it, so each built config
         * has its own snapshot.
         */
        public EnumSet<Purpose> purposeGrants = EnumSet.noneOf(Purpose.class);
        public long issuedAtMillis;
        public long expiresAtMillis;
        public Long withdrawnAtMillis;
        public String evidenceRef;

        public Builder schemaVersion(String value) { this.schemaVersion = value; return this; }
        public Builder policyVersion(String value) { this.policyVersion = value; return this; }
        public Builder consentVersion(String value) { this.consentVersion = value; return this; }
        public Builder noticeAcknowledged(boolean value) { this.noticeAcknowledged = value; return this; }
        public Builder processingEnabled(boolean value) { this.processingEnabled = value; return this; }
        public Builder basicAdsAllowed(boolean value) { this.basicAdsAllowed = value; return this; }
        public Builder personalizedAdsAllowed(boolean value) { this.personalizedAdsAllowed = value; return this; }
        public Builder advertisingIdentifierAllowed(boolean value) { this.advertisingIdentifierAllowed = value; return this; }
        public Builder thirdPartyProvisionAllowed(boolean value) { this.thirdPartyProvisionAllowed = value; return this; }
        public Builder sensitiveInfoAllowed(boolean value) { this.sensitiveInfoAllowed = value; return this; }
        public Builder installedApplicationListAllowed(boolean value) { this.installedApplicationListAllowed = value; return this; }
        public Builder crossBorderAllowed(boolean value) { this.crossBorderAllowed = value; return this; }
        public Builder minorMode(MinorMode value) { this.minorMode = value; return this; }
        public Builder guardianConsent(boolean value) { this.guardianConsent = value; return this; }
        public Builder trackingStatus(TrackingStatus value) { this.trackingStatus = value; return this; }
        public Builder limitAdTracking(boolean value) { this.limitAdTracking = value; return this; }
        public Builder issuedAtMillis(long value) { this.issuedAtMillis = value; return this; }
        public Builder expiresAtMillis(long value) { this.expiresAtMillis = value; return this; }
        public Builder withdrawnAtMillis(Long value) { this.withdrawnAtMillis = value; return this; }
        public Builder evidenceRef(String value) { this.evidenceRef = value; return this; }

        /**
         * The result is always a new EnumSet; an empty input avoids copyOf, which would reject an
         * empty collection that is not an EnumSet.
         */
        public Builder purposeGrants(Set<Purpose> values) {
            this.purposeGrants = values == null || values.isEmpty()
                    ? EnumSet.noneOf(Purpose.class)
                    : EnumSet.copyOf(values);
            return this;
        }

        /**
         * A null purpose is ignored. Adding or removing is idempotent, so repeated calls with the
         * same arguments change nothing further.
         */
        public Builder purposeGranted(Purpose purpose, boolean value) {
            if (purpose == null) {
                return this;
            }
            if (value) {
                this.purposeGrants.add(purpose);
            } else {
                this.purposeGrants.remove(purpose);
            }
            return this;
        }

        /**
         * Can be called repeatedly; each call copies the current values, so the built configs stay
         * independent of each other and of later builder edits.
         */
        public WbtConsentConfig build() {
            return new WbtConsentConfig(this);
        }
    }
}
