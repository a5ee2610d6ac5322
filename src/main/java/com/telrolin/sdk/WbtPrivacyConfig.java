/*
 * Holds the privacy choices the SDK is given at initialization: a master consent flag,
 * per-category permission flags, and optional device values such as OAID, IP, phone and Wi-Fi
 * state, and location. Values are gathered in a mutable Builder, which trims strings, turns blank
 * or "null" entries into null and range-checks coordinates. The constructor then copies them into
 * final fields. It enforces one rule over everything else: without agreePrivacy, every flag is
 * false and every value is null, whatever the Builder held. forConsent derives a minimal config
 * from a consent decision instead.
 */
package com.telrolin.sdk;

/**
 * 初始化隐私声明与 SDK 侧隐私策略控制。
 */
public final class WbtPrivacyConfig {
    public final boolean agreePrivacy;
    public final boolean allowAdvertisingIdentifier;
    public final String oaid;
    public final String ip;
    public final String phoneState;
    public final String wifiState;
    public final String latitude;
    public final String longitude;
    public final String locationRadius;
    public final boolean allowLocation;
    public final boolean allowPhoneState;
    public final boolean allowWifiState;
    public final boolean allowIp;

    public WbtPrivacyConfig(Builder builder) {
        this.agreePrivacy = builder.agreePrivacy;
        // Consent gates all other fields. For example, a builder with allowIp(true) and
        // allowLocation(true) but agreePrivacy false yields both flags false.
        if (!builder.agreePrivacy) {
            this.allowAdvertisingIdentifier = false;
            this.oaid = null;
            this.ip = null;
            this.phoneState = null;
            this.wifiState = null;
            this.latitude = null;
            this.longitude = null;
            this.locationRadius = null;
            this.allowLocation = false;
            this.allowPhoneState = false;
            this.allowWifiState = false;
            this.allowIp = false;
            return;
        }
        this.allowAdvertisingIdentifier = builder.allowAdvertisingIdentifier;
        this.oaid = builder.oaid;
        this.ip = builder.ip;
        this.phoneState = builder.phoneState;
        this.wifiState = builder.wifiState;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.locationRadius = builder.locationRadius;
        this.allowLocation = builder.allowLocation;
        this.allowPhoneState = builder.allowPhoneState;
        this.allowWifiState = builder.allowWifiState;
        this.allowIp = builder.allowIp;
    }

    public static WbtPrivacyConfig forConsent(WbtPrivacyConfig privacyConfig, WbtConsentConfig consentConfig) {
        // A null consent config falls back to WbtConsentConfig.defaultDeny(), so canRequestAds()
        // always has a receiver.
        WbtConsentConfig safeConsentConfig = consentConfig != null ? consentConfig : WbtConsentConfig.defaultDeny();
        // Starts from a fresh Builder, so the result carries no OAID, IP, state strings or
        // location, all permission flags are false, and the advertising identifier is explicitly
        // off; only agreePrivacy varies with the consent decision.
        return new Builder()
                .agreePrivacy(safeConsentConfig.canRequestAds())
                .allowAdvertisingIdentifier(false)
                .build();
    }

    public static final class Builder {
        public boolean agreePrivacy;
        public boolean allowAdvertisingIdentifier;
        public String oaid;
        public String ip;
        public String phoneState;
        public String wifiState;
        public String latitude;
        public String longitude;
        public String locationRadius;
        public boolean allowLocation;
        public boolean allowPhoneState;
        public boolean allowWifiState;
        public boolean allowIp;

        public Builder agreePrivacy(boolean agreePrivacy) {
            this.agreePrivacy = agreePrivacy;
            return this;
        }

        public Builder allowAdvertisingIdentifier(boolean allowAdvertisingIdentifier) {
            this.allowAdvertisingIdentifier = allowAdvertisingIdentifier;
            return this;
        }

        public Builder oaid(String oaid) {
            // Stored normalized: "  abc " becomes "abc", while "", "   " or "NULL" become null.
            this.oaid = normalizeOptionalValue(oaid);
            return this;
        }

        public Builder ip(String ip) {
            this.ip = normalizeOptionalValue(ip);
            return this;
        }

        public Builder phoneState(String phoneState) {
            this.phoneState = normalizeOptionalValue(phoneState);
            return this;
        }

        public Builder wifiState(String wifiState) {
            this.wifiState = normalizeOptionalValue(wifiState);
            return this;
        }

        public Builder location(double latitude, double longitude) {
            // A NaN radius flows through the three-argument overload, where it ends up as a null
            // locationRadius.
            return location(latitude, longitude, Double.NaN);
        }

        public Builder location(double latitude, double longitude, double radiusMeters) {
            boolean hasLatitude = !Double.isNaN(latitude)
                    && !Double.isInfinite(latitude)
                    && latitude >= -90D
                    && latitude <= 90D;
            boolean hasLongitude = !Double.isNaN(longitude)
                    && !Double.isInfinite(longitude)
                    && longitude >= -180D
                    && longitude <= 180D;
            // A coordinate that is NaN, infinite or out of range clears all three location fields.
            // For example, latitude 91 with longitude 10 leaves latitude, longitude and radius all
            // null.
            if (!hasLatitude || !hasLongitude) {
                this.latitude = null;
                this.longitude = null;
                this.locationRadius = null;
                return this;
            }
            this.latitude = !Double.isNaN(latitude) && !Double.isInfinite(latitude)
                    ? Double.toString(latitude)
                    : null;
            this.longitude = !Double.isNaN(longitude) && !Double.isInfinite(longitude)
                    ? Double.toString(longitude)
                    : null;
            // A negative radius is clamped to zero, so -5 becomes "0.0". Math.max keeps NaN as
            // NaN, and either NaN or infinity gives a null radius.
            double normalizedRadius = Math.max(radiusMeters, 0D);
            this.locationRadius = !Double.isNaN(normalizedRadius) && !Double.isInfinite(normalizedRadius)
                    ? Double.toString(normalizedRadius)
                    : null;
            return this;
        }

        public Builder allowLocation(boolean allowLocation) {
            this.allowLocation = allowLocation;
            return this;
        }

        public Builder allowPhoneState(boolean allowPhoneState) {
            this.allowPhoneState = allowPhoneState;
            return this;
        }

        public Builder allowWifiState(boolean allowWifiState) {
            this.allowWifiState = allowWifiState;
            return this;
        }

        public Builder allowIp(boolean allowIp) {
            this.allowIp = allowIp;
            return this;
        }

        /**
         * Sets the four sensitive-data flags together; allowAdvertisingIdentifier and agreePrivacy
         * are left unchanged.
         */
        public Builder allowSensitiveInfo(boolean allow) {
            this.allowLocation = allow;
            this.allowPhoneState = allow;
            this.allowWifiState = allow;
            this.allowIp = allow;
            return this;
        }

        public WbtPrivacyConfig build() {
            return new WbtPrivacyConfig(this);
        }

        /**
         * Shared by the string setters. It trims the value and treats empty text, or the literal
         * "null" in any letter case, as absent.
         */
        private static String normalizeOptionalValue(String rawValue) {
            if (rawValue == null) {
                return null;
            }
            String normalizedValue = rawValue.trim();
            if (normalizedValue.isEmpty() || "null".equalsIgnoreCase(normalizedValue)) {
                return null;
            }
            return normalizedValue;
        }
    }
}
