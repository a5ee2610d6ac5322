/*
 * Holds one immutable set of device identifiers, device descriptors, signal maps and
 * installed-package names for an ad request, built through the nested Builder. Every value passes
 * through the static sanitizers on its way into the constructor: strings are trimmed and blank,
 * "null" or over-long ones become null, numbers are clamped at zero, and collections become
 * capped, unmodifiable copies. forConsent rebuilds an instance through a fresh Builder, blanking
 * it or dropping fields according to a WbtConsentConfig. The hasValues and hasIdentifierValues
 * methods tell whether anything survived that filtering. equals and hashCode cover every field, so
 * two instances built from equivalent input compare equal.
 */
package com.telrolin.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Final class with only final fields, so an instance cannot change after construction; the only
 * way in is a Builder, whose values are read once in the constructor.
 */
public final class WbtMediaRequestData {
    /**
     * Applies to the trimmed length, and a longer value is discarded whole rather than cut: a
     * 600-character user agent ends up null, while one of exactly 512 is kept.
     */
    static final int MAX_FIELD_LENGTH = 512;
    /**
     * Caps the number of entries kept in each signal map, counted after invalid entries are
     * skipped.
     */
    static final int MAX_SIGNAL_COUNT = 32;
    /**
     * A key longer than this after trimming is dropped together with its value instead of being
     * shortened.
     */
    static final int MAX_SIGNAL_KEY_LENGTH = 64;
    /**
     * Counts distinct kept package names, so duplicates and blank entries do not use up the limit.
     */
    static final int MAX_INSTALLED_PACKAGE_COUNT = 256;

    public final String oaid;
    public final String oaidHash;
    public final String androidId;
    public final String androidIdHash;
    public final String imei;
    public final String imeiHash;
    public final String imsi;
    public final String iccid;
    public final String meid;
    public final String mac;
    public final String macHash;
    public final String deviceSerialNumber;
    public final String idfa;
    public final String idfaHash;
    public final String idfv;
    public final String idfvHash;
    public final String caid;
    public final String caidHash;
    public final String caidVersion;
    public final String openUdid;
    public final String aaid;
    public final String paid;
    public final String appScopedId;
    /**
     * Never null after construction, which lets equals compare it with == and lets forConsent test
     * it against NONE.
     */
    public final HashAlgorithm hashAlgorithm;
    public final String brand;
    public final String manufacturer;
    public final String model;
    public final String language;
    public final String countryCode;
    public final String timeZone;
    public final String ip;
    public final String ipv6;
    public final String wifiIdentifier;
    public final String userAgent;
    public final int cpuCoreCount;
    public final long totalMemoryBytes;
    public final long totalDiskBytes;
    /**
     * Unmodifiable and in the source map's iteration order; empty rather than null when nothing
     * was supplied.
     */
    public final Map<String, String> runtimeSignals;
    public final Map<String, String> sensorSignals;
    public final List<String> installedPackages;

    /**
     * Reads each builder field once, so changing the builder afterwards does not affect this
     * instance; non-empty maps and lists are copied, not shared.
     */
    public WbtMediaRequestData(Builder builder) {
        oaid = sanitizeValue(builder.oaid);
        oaidHash = sanitizeValue(builder.oaidHash);
        androidId = sanitizeValue(builder.androidId);
        androidIdHash = sanitizeValue(builder.androidIdHash);
        imei = sanitizeValue(builder.imei);
        imeiHash = sanitizeValue(builder.imeiHash);
        imsi = sanitizeValue(builder.imsi);
        iccid = sanitizeValue(builder.iccid);
        meid = sanitizeValue(builder.meid);
        mac = sanitizeValue(builder.mac);
        macHash = sanitizeValue(builder.macHash);
        deviceSerialNumber = sanitizeValue(builder.deviceSerialNumber);
        idfa = sanitizeValue(builder.idfa);
        idfaHash = sanitizeValue(builder.idfaHash);
        idfv = sanitizeValue(builder.idfv);
        idfvHash = sanitizeValue(builder.idfvHash);
        caid = sanitizeValue(builder.caid);
        caidHash = sanitizeValue(builder.caidHash);
        caidVersion = sanitizeValue(builder.caidVersion);
        openUdid = sanitizeValue(builder.openUdid);
        aaid = sanitizeValue(builder.aaid);
        paid = sanitizeValue(builder.paid);
        appScopedId = sanitizeValue(builder.appScopedId);
        // A builder whose public field was set to null still yields NONE, keeping the field
        // non-null.
        hashAlgorithm = builder.hashAlgorithm == null ? HashAlgorithm.NONE : builder.hashAlgorithm;
        brand = sanitizeValue(builder.brand);
        manufacturer = sanitizeValue(builder.manufacturer);
        model = sanitizeValue(builder.model);
        language = sanitizeValue(builder.language);
        countryCode = sanitizeValue(builder.countryCode);
        timeZone = sanitizeValue(builder.timeZone);
        ip = sanitizeValue(builder.ip);
        ipv6 = sanitizeValue(builder.ipv6);
        wifiIdentifier = sanitizeValue(builder.wifiIdentifier);
        userAgent = sanitizeValue(builder.userAgent);
        // Negative inputs are clamped to zero, for example -4 cores becomes 0, so a positive value
        // is the only one hasValues counts.
        cpuCoreCount = Math.max(0, builder.cpuCoreCount);
        totalMemoryBytes = Math.max(0L, builder.totalMemoryBytes);
        totalDiskBytes = Math.max(0L, builder.totalDiskBytes);
        runtimeSignals = sanitizeSignals(builder.runtimeSignals);
        sensorSignals = sanitizeSignals(builder.sensorSignals);
        installedPackages = sanitizeList(builder.installedPackages);
    }

    /**
     * All strings null, all numbers zero, collections empty and algorithm NONE, so hasValues and
     * hasIdentifierValues both return false.
     */
    public static WbtMediaRequestData empty() {
        return new Builder().build();
    }

    /**
     * Copies the input through a new Builder, so every value is sanitized a second time, then
     * applies three consent filters: installed packages, IDFA and hashed identifiers.
     */
    public static WbtMediaRequestData forConsent(
            WbtMediaRequestData requestData,
            WbtConsentConfig consentConfig
    ) {
        // A missing input, a missing config, or a config that refuses media-supplied data all give
        // the same blank instance rather than null.
        if (requestData == null
                || consentConfig == null
                || !consentConfig.permitsMediaProvidedRequestData()) {
            return empty();
        }
        // Installed packages are kept only when the config separately permits the installed
        // application list; otherwise an empty list is passed.
        Builder builder = new Builder()
                .oaid(requestData.oaid)
                .oaidHash(requestData.oaidHash)
                .androidId(requestData.androidId)
                .androidIdHash(requestData.androidIdHash)
                .imei(requestData.imei)
                .imeiHash(requestData.imeiHash)
                .imsi(requestData.imsi)
                .iccid(requestData.iccid)
                .meid(requestData.meid)
                .mac(requestData.mac)
                .macHash(requestData.macHash)
                .deviceSerialNumber(requestData.deviceSerialNumber)
                .idfa(requestData.idfa)
                .idfaHash(requestData.idfaHash)
                .idfv(requestData.idfv)
                .idfvHash(requestData.idfvHash)
                .caid(requestData.caid)
                .caidHash(requestData.caidHash)
                .caidVersion(requestData.caidVersion)
                .openUdid(requestData.openUdid)
                .aaid(requestData.aaid)
                .paid(requestData.paid)
                .appScopedId(requestData.appScopedId)
                .hashAlgorithm(requestData.hashAlgorithm)
                .brand(requestData.brand)
                .manufacturer(requestData.manufacturer)
                .model(requestData.model)
                .language(requestData.language)
                .countryCode(requestData.countryCode)
                .timeZone(requestData.timeZone)
                .ip(requestData.ip)
                .ipv6(requestData.ipv6)
                .wifiIdentifier(requestData.wifiIdentifier)
                .userAgent(requestData.userAgent)
                .cpuCoreCount(requestData.cpuCoreCount)
                .totalMemoryBytes(requestData.totalMemoryBytes)
                .totalDiskBytes(requestData.totalDiskBytes)
                .runtimeSignals(requestData.runtimeSignals)
                .sensorSignals(requestData.sensorSignals)
                .installedPackages(consentConfig.permitsInstalledApplicationList()
                        ? requestData.installedPackages
                        : Collections.<String>emptyList());
        // Any tracking status other than AUTHORIZED clears both the IDFA and its hash, while IDFV
        // and the other identifiers are left in place.
        if (consentConfig.trackingStatus != WbtConsentConfig.TrackingStatus.AUTHORIZED) {
            builder.idfa(null).idfaHash(null);
        }
        // The input's algorithm is already non-null here, because its constructor mapped null to
        // NONE; plain identifiers and caidVersion are not touched by this step.
        if (requestData.hashAlgorithm == HashAlgorithm.NONE) {
            // Hashed values are dropped when no hash algorithm is declared.
            builder.oaidHash(null)
                    .androidIdHash(null)
                    .imeiHash(null)
                    .macHash(null)
                    .idfaHash(null)
                    .idfvHash(null)
                    .caidHash(null);
        }
        // Sanitizing an already sanitized value returns it unchanged, so fields that pass the
        // filters come out equal to the input's.
        return builder.build();
    }

    /**
     * Trims, then rejects empty, over-long and case-insensitive "null" text: "  abc  " becomes
     * "abc", " NULL " becomes null, and a 513-character string becomes null.
     */
    public static String sanitizeValue(String value) {
        if (value == null) {
            return null;
        }
        String sanitized = value.trim();
        if (sanitized.length() == 0 || sanitized.length() > MAX_FIELD_LENGTH
                || "null".equalsIgnoreCase(sanitized)) {
            return null;
        }
        return sanitized;
    }

    /**
     * Checks only for null or zero length and does not trim; for fields produced by sanitizeValue,
     * which are either null or non-blank, the two checks agree.
     */
    public static boolean hasValue(String value) {
        return value != null && value.length() > 0;
    }

    /**
     * True if any collection is non-empty, any count is positive or any string field is present;
     * caidVersion and hashAlgorithm alone do not make it true. Evaluation stops at the first
     * match.
     */
    public final boolean hasValues() {
        return !installedPackages.isEmpty()
                || !runtimeSignals.isEmpty()
                || !sensorSignals.isEmpty()
                || cpuCoreCount > 0
                || totalMemoryBytes > 0L
                || totalDiskBytes > 0L
                || hasValue(oaid)
                || hasValue(oaidHash)
                || hasValue(androidId)
                || hasValue(androidIdHash)
                || hasValue(imei)
                || hasValue(imeiHash)
                || hasValue(imsi)
                || hasValue(iccid)
                || hasValue(meid)
                || hasValue(mac)
                || hasValue(macHash)
                || hasValue(deviceSerialNumber)
                || hasValue(idfa)
                || hasValue(idfaHash)
                || hasValue(idfv)
                || hasValue(idfvHash)
                || hasValue(caid)
                || hasValue(caidHash)
                || hasValue(openUdid)
                || hasValue(aaid)
                || hasValue(paid)
                || hasValue(appScopedId)
                || hasValue(brand)
                || hasValue(manufacturer)
                || hasValue(model)
                || hasValue(language)
                || hasValue(countryCode)
                || hasValue(timeZone)
                || hasValue(ip)
                || hasValue(ipv6)
                || hasValue(wifiIdentifier)
                || hasValue(userAgent);
    }

    /**
     * Covers only the identifier fields and their hashes, so an instance holding just brand,
     * model, signals or counts returns false here but true from hasValues.
     */
    public final boolean hasIdentifierValues() {
        return hasValue(oaid)
                || hasValue(oaidHash)
                || hasValue(androidId)
                || hasValue(androidIdHash)
                || hasValue(imei)
                || hasValue(imeiHash)
                || hasValue(imsi)
                || hasValue(iccid)
                || hasValue(meid)
                || hasValue(mac)
                || hasValue(macHash)
                || hasValue(deviceSerialNumber)
                || hasValue(idfa)
                || hasValue(idfaHash)
                || hasValue(idfv)
                || hasValue(idfvHash)
                || hasValue(caid)
                || hasValue(caidHash)
                || hasValue(openUdid)
                || hasValue(aaid)
                || hasValue(paid)
                || hasValue(appScopedId);
    }

    /**
     * Returns a new insertion-ordered map of trimmed keys and values, skipping pairs where either
     * side is invalid; for example {" os ":"14", "x":"  "} yields {"os":"14"}.
     */
    public static Map<String, String> sanitizeSignals(Map<String, String> source) {
        if (source == null || source.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, String> copy = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> entry : source.entrySet()) {
            // Stops at 32 kept entries or at the first null entry; nothing after that point is
            // examined.
            if (copy.size() >= MAX_SIGNAL_COUNT || entry == null) {
                break;
            }
            String key = sanitizeValue(entry.getKey());
            if (key != null && key.length() > MAX_SIGNAL_KEY_LENGTH) {
                key = null;
            }
            String value = sanitizeValue(entry.getValue());
            // Two keys that trim to the same text, such as " a" and "a", collapse to one entry:
            // the later value replaces the earlier one and the count does not grow.
            if (key != null && value != null) {
                copy.put(key, value);
            }
        }
        // An unmodifiable view over a private copy, so callers can neither change it nor see later
        // changes to the source.
        return Collections.unmodifiableMap(copy);
    }

    /**
     * Trims each element, drops invalid ones and keeps the first occurrence of each name in source
     * order, up to 256 entries.
     */
    public static List<String> sanitizeList(List<String> source) {
        if (source == null || source.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> copy = new ArrayList<String>();
        for (String item : source) {
            // Checked before each element, so once 256 names are kept the rest of the source is
            // ignored.
            if (copy.size() >= MAX_INSTALLED_PACKAGE_COUNT) {
                break;
            }
            String sanitized = sanitizeValue(item);
            // contains is a linear scan, so building a full list costs up to about 256 × 256
            // string comparisons.
            if (sanitized != null && !copy.contains(sanitized)) {
                copy.add(sanitized);
            }
        }
        return Collections.unmodifiableList(copy);
    }

    /**
     * Compares every field, including caidVersion, which hasValues ignores; maps and lists are
     * compared by content, so insertion order of signal maps does not matter but package order
     * does.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WbtMediaRequestData)) {
            return false;
        }
        WbtMediaRequestData that = (WbtMediaRequestData) other;
        return cpuCoreCount == that.cpuCoreCount
                && totalMemoryBytes == that.totalMemoryBytes
                && totalDiskBytes == that.totalDiskBytes
                && Objects.equals(oaid, that.oaid)
                && Objects.equals(oaidHash, that.oaidHash)
                && Objects.equals(androidId, that.androidId)
                && Objects.equals(androidIdHash, that.androidIdHash)
                && Objects.equals(imei, that.imei)
                && Objects.equals(imeiHash, that.imeiHash)
                && Objects.equals(imsi, that.imsi)
                && Objects.equals(iccid, that.iccid)
                && Objects.equals(meid, that.meid)
                && Objects.equals(mac, that.mac)
                && Objects.equals(macHash, that.macHash)
                && Objects.equals(deviceSerialNumber, that.deviceSerialNumber)
                && Objects.equals(idfa, that.idfa)
                && Objects.equals(idfaHash, that.idfaHash)
                && Objects.equals(idfv, that.idfv)
                && Objects.equals(idfvHash, that.idfvHash)
                && Objects.equals(caid, that.caid)
                && Objects.equals(caidHash, that.caidHash)
                && Objects.equals(caidVersion, that.caidVersion)
                && Objects.equals(openUdid, that.openUdid)
                && Objects.equals(aaid, that.aaid)
                && Objects.equals(paid, that.paid)
                && Objects.equals(appScopedId, that.appScopedId)
                && hashAlgorithm == that.hashAlgorithm
                && Objects.equals(brand, that.brand)
                && Objects.equals(manufacturer, that.manufacturer)
                && Objects.equals(model, that.model)
                && Objects.equals(language, that.language)
                && Objects.equals(countryCode, that.countryCode)
                && Objects.equals(timeZone, that.timeZone)
                && Objects.equals(ip, that.ip)
                && Objects.equals(ipv6, that.ipv6)
                && Objects.equals(wifiIdentifier, that.wifiIdentifier)
                && Objects.equals(userAgent, that.userAgent)
                && Objects.equals(runtimeSignals, that.runtimeSignals)
                && Objects.equals(sensorSignals, that.sensorSignals)
                && Objects.equals(installedPackages, that.installedPackages);
    }

    @Override
    public final int hashCode() {
        // Uses the same fields as equals, keeping equal instances on equal hash codes.
        return Objects.hash(oaid, oaidHash, androidId, androidIdHash, imei, imeiHash,
                imsi, iccid, meid, mac, macHash, deviceSerialNumber, idfa, idfaHash,
                idfv, idfvHash, caid, caidHash, caidVersion, openUdid, aaid, paid, appScopedId,
                hashAlgorithm,
                brand, manufacturer, model, language, countryCode, timeZone, ip, ipv6,
                wifiIdentifier, userAgent, cpuCoreCount, totalMemoryBytes, totalDiskBytes,
                runtimeSignals, sensorSignals, installedPackages);
    }

    /**
     * NONE is the default and the value forConsent treats as grounds for dropping all hashed
     * fields.
     */
    public enum HashAlgorithm {
        NONE,
        MD5,
        SHA256
    }

    /**
     * Mutable and unvalidated: fields are public and setters only assign and return this, so all
     * checking happens in the constructor that build calls.
     */
    public static final class Builder {
        public String oaid;
        public String oaidHash;
        public String androidId;
        public String androidIdHash;
        public String imei;
        public String imeiHash;
        public String imsi;
        public String iccid;
        public String meid;
        public String mac;
        public String macHash;
        public String deviceSerialNumber;
        public String idfa;
        public String idfaHash;
        public String idfv;
        public String idfvHash;
        public String caid;
        public String caidHash;
        public String caidVersion;
        public String openUdid;
        public String aaid;
        public String paid;
        public String appScopedId;
        /**
         * Starts as NONE; assigning null is allowed and still ends as NONE in the built instance.
         */
        public HashAlgorithm hashAlgorithm = HashAlgorithm.NONE;
        public String brand;
        public String manufacturer;
        public String model;
        public String language;
        public String countryCode;
        public String timeZone;
        public String ip;
        public String ipv6;
        public String wifiIdentifier;
        public String userAgent;
        public int cpuCoreCount;
        public long totalMemoryBytes;
        public long totalDiskBytes;
        /**
         * Start as empty collections; null is also accepted because the sanitizers turn it into an
         * empty result.
         */
        public Map<String, String> runtimeSignals = Collections.emptyMap();
        public Map<String, String> sensorSignals = Collections.emptyMap();
        public List<String> installedPackages = Collections.emptyList();

        public final Builder oaid(String value) { oaid = value; return this; }
        public final Builder oaidHash(String value) { oaidHash = value; return this; }
        public final Builder androidId(String value) { androidId = value; return this; }
        public final Builder androidIdHash(String value) { androidIdHash = value; return this; }
        public final Builder imei(String value) { imei = value; return this; }
        public final Builder imeiHash(String value) { imeiHash = value; return this; }
        public final Builder imsi(String value) { imsi = value; return this; }
        public final Builder iccid(String value) { iccid = value; return this; }
        public final Builder meid(String value) { meid = value; return this; }
        public final Builder mac(String value) { mac = value; return this; }
        public final Builder macHash(String value) { macHash = value; return this; }
        public final Builder deviceSerialNumber(String value) {
            deviceSerialNumber = value;
            return this;
        }
        public final Builder idfa(String value) { idfa = value; return this; }
        public final Builder idfaHash(String value) { idfaHash = value; return this; }
        public final Builder idfv(String value) { idfv = value; return this; }
        public final Builder idfvHash(String value) { idfvHash = value; return this; }
        public final Builder caid(String value) { caid = value; return this; }
        public final Builder caidHash(String value) { caidHash = value; return this; }
        public final Builder caidVersion(String value) { caidVersion = value; return this; }
        public final Builder openUdid(String value) { openUdid = value; return this; }
        public final Builder aaid(String value) { aaid = value; return this; }
        public final Builder paid(String value) { paid = value; return this; }
        public final Builder appScopedId(String value) { appScopedId = value; return this; }
        public final Builder hashAlgorithm(HashAlgorithm value) { hashAlgorithm = value; return this; }
        public final Builder brand(String value) { brand = value; return this; }
        public final Builder manufacturer(String value) { manufacturer = value; return this; }
        public final Builder model(String value) { model = value; return this; }
        public final Builder language(String value) { language = value; return this; }
        public final Builder countryCode(String value) { countryCode = value; return this; }
        public final Builder timeZone(String value) { timeZone = value; return this; }
        public final Builder ip(String value) { ip = value; return this; }
        public final Builder ipv6(String value) { ipv6 = value; return this; }
        public final Builder wifiIdentifier(String value) {
            wifiIdentifier = value;
            return this;
        }
        public final Builder userAgent(String value) { userAgent = value; return this; }
        public final Builder cpuCoreCount(int value) { cpuCoreCount = value; return this; }
        public final Builder totalMemoryBytes(long value) { totalMemoryBytes = value; return this; }
        public final Builder totalDiskBytes(long value) { totalDiskBytes = value; return this; }
        public final Builder runtimeSignals(Map<String, String> value) {
            runtimeSignals = value;
            return this;
        }
        public final Builder sensorSignals(Map<String, String> value) {
            sensorSignals = value;
            return this;
        }
        public final Builder installedPackages(List<String> value) {
            installedPackages = value;
            return this;
        }

        /**
         * Each call creates a new instance from the current field values, so one builder can be
         * changed and built again.
         */
        public final WbtMediaRequestData build() {
            return new WbtMediaRequestData(this);
        }
    }
}
