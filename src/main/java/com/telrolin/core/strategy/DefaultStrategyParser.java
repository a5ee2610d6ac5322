/*
 * Turns a placement strategy JSON object into a PlacementStrategy that holds placement-level
 * settings and a deduplicated list of SupplierConfig rows. parse first checks the ad type. It then
 * reads top-level fields through alias keys and unit normalisation, and walks the mapping rows to
 * derive each supplier's channel, source type, prices, timeouts, cache time, sensor settings and
 * string extras. The public static helpers do all lenient value reading: optString, optInt,
 * optInteger, optBoolean, toInteger, toTrimmedString and putExtra. Failures surface as
 * WbtException carrying a strategy error code.
 */
package com.telrolin.core.strategy;

import com.telrolin.core.WbtException;
import com.telrolin.sdk.WbtAdType;
import com.telrolin.sdk.WbtErrorCode;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 默认策略解析器
 */
public final class DefaultStrategyParser implements StrategyParser {

    /**
     * Builds the strategy in one pass: type check, placement fields, auction mode, then supplier
     * rows. It never returns null. It throws WbtException for null input, a type mismatch, a bad
     * displayStyle, an empty mapping, or when no row survives filtering.
     */
    @Override
    public PlacementStrategy parse(JSONObject raw, WbtAdType requestedType) {
        // 如果未获取到相关策略.
        if (raw == null) {
            throw new WbtException(WbtErrorCode.STRATEGY_PARSE_FAILED,"strategy json is null");
        }

        // 如果传入一个广告类型, 则进行校验.
        WbtAdType placementType = parsePlacementAdType(raw);
        // 这里需要特判下: 请求FEED_LIST时, 接受策略返回的FEED类型.
        if (requestedType != null
                && placementType != null
                && requestedType != placementType
                && (requestedType != WbtAdType.FEED_LIST || placementType != WbtAdType.FEED)) {
            // A mismatch is tolerated when either side is null. The only other accepted pair is
            // requested FEED_LIST with strategy FEED. For example, requested SPLASH against
            // strategy BANNER throws here.
            throw new WbtException(WbtErrorCode.STRATEGY_PARSE_FAILED,
                    "adType mismatch: expected=" + requestedType + ", actual=" + placementType);
        }

        PlacementStrategy strategy = new PlacementStrategy();
        // 广告类型获取.
        // 策略返回了广告类型就用返回的广告类型进行处理, 如果请求的是FEED_LIST而返回的是FEED, 就保留FEED_LIST.
        WbtAdType adType = requestedType;
        // Examples: requested FEED_LIST with strategy FEED keeps FEED_LIST; requested null with
        // strategy BANNER gives BANNER; a null strategy type keeps the requested type, which may
        // itself be null.
        if (!(adType == WbtAdType.FEED_LIST && placementType == WbtAdType.FEED) && placementType != null) {
            adType = placementType;
        }
        strategy.raw = raw;
        strategy.adType = adType;
        // 显示类型判断
        try {
            // DisplayStyle is only read for ad types it supports; any IllegalArgumentException
            // from parsing becomes STRATEGY_PARSE_FAILED.
            strategy.displayStyle = DisplayStyle.supports(adType)   // 是否支持这个类型.
                    ? DisplayStyle.parse(optString(raw, "displayStyle")) : DisplayStyle.DEFAULT;    // 是的话就解析, 否则就默认.
        } catch (IllegalArgumentException e) {
            throw new WbtException(WbtErrorCode.STRATEGY_PARSE_FAILED,"invalid displayStyle");
        }

        // Read before the supplier loop because every supplier copies it into mediaPlacementId.
        strategy.placementId = optString(raw, "mediaSiteId", "placementId", "siteId");
        strategy.parallelType = optInt(raw, 0, "parallelType");
        // Alias keys are tried in order and the first one holding an integer wins; 1000 is used
        // when none does.
        strategy.timeoutMs = optInt(raw, 1000, "timeOut", "timeout", "timeoutMs");
        strategy.bidFloor = optInt(raw, 0, "bidfloor", "bidFloor");
        int cacheTtl = optInt(raw, 0, "pc", "cacheTime", "cacheTtl");
        if (cacheTtl > 0) {
            // Values below 1000 are taken as minutes and others as milliseconds: 5 becomes 300000
            // and 1500 stays 1500. Zero, negative or missing means no caching (0).
            cacheTtl = cacheTtl < 1000 ? cacheTtl * 60 * 1000 : cacheTtl;
        } else {
            cacheTtl = 0;
        }
        strategy.cacheTtlMs = cacheTtl;
        strategy.shakeSensitivity = optInt(raw, 0, "ss");
        Integer exposureMinDurationMs = optInteger(raw, "exposureTime");
        // Records whether exposureTime parsed to an integer at all, separately from the normalised
        // value below.
        strategy.exposureMinDurationConfigured = exposureMinDurationMs != null;
        int exposureDuration = exposureMinDurationMs == null ? 0 : exposureMinDurationMs;
        // Values below 100 are seconds and others are milliseconds: 3 gives 3000 and 500 stays
        // 500. Zero, negative or missing falls back to 1000.
        exposureDuration = exposureDuration > 0
                ? (exposureDuration < 100 ? exposureDuration * 1000 : exposureDuration)
                : 1000;
        // After this, auctionMode is derived from parallelType alone: 0 or 1 gives WATERFALL and 2
        // or more gives PARALLEL. BIDDING is never chosen by this parser.
        strategy.exposureMinDurationMs = exposureDuration;
        // 当前的交易模式: 如果是1的话还是瀑布式, 这样没有异步的.
        strategy.auctionMode = strategy.parallelType > 1
                ? AuctionMode.PARALLEL
                : AuctionMode.WATERFALL;
        // 开始组装, 返回的mapping中的供应商信息
        JSONArray mapping = parseMapping(raw);
        // mapping信息为空就报错
        if (mapping == null || mapping.length() == 0) {
            // parseMapping returns null for a missing, non-JSON or unparsable mapping, so all of
            // those end here as STRATEGY_EMPTY rather than as a parse error.
            throw new WbtException(WbtErrorCode.STRATEGY_EMPTY,"strategy mapping is empty");
        }
        //组装供应商配置
        Set<String> dedupKeys = new HashSet<String>();
        // Rows keep their mapping order, and dedupKeys makes the first of several identical rows
        // win.
        for (int i = 0; i < mapping.length(); i++) {
            // Entries that are not JSON objects are skipped silently.
            JSONObject item = mapping.optJSONObject(i);
            if (item == null) {
                continue;
            }
            SupplierConfig config = new SupplierConfig();
            // Supplier identity is carried by the mapping row.
            config.supplierId = optString(item, "supplierId", "upstreamId");
            config.upstreamId = optString(item, "upstreamId");
            config.adBusiness = optInt(item, 0, "adBusiness");
            String channelCode = normalizeChannelCode(optString(item, "channelCode", "tag", "sdkTag"));
            // adBusiness 1 or a normalised channel of api forces the row to API with channel api,
            // whatever tag was given. Every other row is SDK with its normalised channel, which
            // may be null.
            if (config.adBusiness == 1 || "api".equals(channelCode)) {
                config.channelCode = "api";
                config.sourceType = SourceType.API;
            } else {
                config.channelCode = channelCode;
                config.sourceType = SourceType.SDK;
            }

            // 上游供应商的配置信息
            config.appId = optString(item, "upstreamAppId", "appId");// 上游的AppId
            config.upstreamPlacementId = optString(item, "upstreamSiteId", "adSpotId", "upstreamPlacementId");// 上游的广告位Id
            config.mediaPlacementId = strategy.placementId;
            // 优先级解析
            config.priority = optInt(item, 0, "priority");
            // 底价解析
            int demandEcpm = strategy.bidFloor > 0
                    ? strategy.bidFloor
                    : optInt(item, 0, "ecpm", "price", "strategyPrice", "strategy_price", "biddingPrice", "bidding_price", "mediaPrice", "media_price");
            // A positive placement bidFloor overrides every per-row price field; otherwise the
            // first integer among the price aliases is used, or 0.
            config.strategyEcpm = demandEcpm;
            config.timeoutMs = optInt(item, 0, "timeOut", "timeout", "timeoutMs");
            // API rows get a minimum timeout of 1500 ms, so 800 becomes 1500. A 0 (unset) timeout
            // is left as is, as are SDK rows.
            if (config.sourceType == SourceType.API && config.timeoutMs > 0 && config.timeoutMs < 1500) {
                config.timeoutMs = 1500;
            }
            int supplierCacheTtl = optInt(item, 0, "cacheTime", "pc", "cacheTtl");
            if (supplierCacheTtl > 0) {
                // Same minutes-versus-milliseconds rule as the placement cache time, but with no
                // inheritance: a row without its own cache time gets 0, not the placement value.
                supplierCacheTtl = supplierCacheTtl < 1000 ? supplierCacheTtl * 60 * 1000 : supplierCacheTtl;
            } else {
                supplierCacheTtl = 0;
            }
            config.cacheTtlMs = supplierCacheTtl;
            // A row without its own parallelType inherits the placement one.
            config.parallelType = optInt(item, strategy.parallelType, "parallelType");
            config.distributionRatio = optInt(item, 0, "distributionRatio");
            // A missing or unrecognised biddingEnabled reads as false.
            config.biddingEnabled = optBoolean(item, "biddingEnabled");
            Integer supplierShakeSensitivity = optInteger(item, "ss");
            // The flag is false both when ss is absent and when it is present but not an integer;
            // in both cases the placement sensitivity is used.
            config.shakeSensitivityConfigured = supplierShakeSensitivity != null;
            config.shakeSensitivity = supplierShakeSensitivity != null
                    ? supplierShakeSensitivity
                    : strategy.shakeSensitivity;
            Double tiltAngle = null;
            // Tilt accepts a finite number or numeric text, so "15.5" gives 15.5. NaN, infinity,
            // blank or unparsable text leave it unset, and an unset tilt becomes 0.
            if (item.has("ta")) {
                Object tiltValue = item.opt("ta");
                if (tiltValue instanceof Number) {
                    double tiltNumber = ((Number) tiltValue).doubleValue();
                    if (!Double.isNaN(tiltNumber) && !Double.isInfinite(tiltNumber)) {
                        tiltAngle = tiltNumber;
                    }
                } else {
                    String tiltRaw = toTrimmedString(tiltValue);
                    if (!isBlank(tiltRaw)) {
                        try {
                            double parsed = Double.parseDouble(tiltRaw);
                            if (!Double.isNaN(parsed) && !Double.isInfinite(parsed)) {
                                tiltAngle = parsed;
                            }
                        } catch (NumberFormatException ignored) {
                            tiltAngle = null;
                        }
                    }
                }
                if (tiltAngle == null) {
                    tiltAngle = null;
                }
            }
            config.tiltAngle = tiltAngle != null ? tiltAngle : 0d;
            config.interactionType = optInt(item, 0, "it");
            // The raw ss, ta and it values are also copied as trimmed strings into extras, even
            // when they failed numeric parsing above.
            if (item.has("ss")) {
                putExtra(config, "ss", item.opt("ss"));
            }
            if (item.has("ta")) {
                putExtra(config, "ta", item.opt("ta"));
            }
            if (item.has("it")) {
                putExtra(config, "it", item.opt("it"));
            }
            // 将底价写入扩展参数.
            int demandPrice = strategy.bidFloor > 0
                    ? strategy.bidFloor
                    : optInt(item, 0, "mediaPrice", "media_price", "mp");
            // Unlike the ecpm aliases above, only mediaPrice, media_price and mp are consulted
            // here, again overridden by a positive bidFloor. The price is written under both
            // mediaPrice and mp, and not at all when it is 0.
            if (demandPrice > 0) {
                putExtra(config, "mediaPrice", demandPrice);
                putExtra(config, "mp", demandPrice);
            }
            // All extras writes go through putExtra, which does nothing while config.extras is
            // null. Writes happen in this order: ss, ta, it, prices, every key of the extras
            // object, every key of the extra object, then top-level row keys accepted by
            // shouldCopyExtraKey.
            if (config.extras != null) {
                JSONObject explicitExtras = item.optJSONObject("extras");
                if (explicitExtras != null) {
                    Iterator<String> extraKeys = explicitExtras.keys();
                    while (extraKeys.hasNext()) {
                        String key = extraKeys.next();
                        putExtra(config, key, explicitExtras.opt(key));
                    }
                }
                JSONObject explicitExtra = item.optJSONObject("extra");
                if (explicitExtra != null) {
                    Iterator<String> extraKeys = explicitExtra.keys();
                    while (extraKeys.hasNext()) {
                        String key = extraKeys.next();
                        putExtra(config, key, explicitExtra.opt(key));
                    }
                }
                Iterator<String> itemKeys = item.keys();
                while (itemKeys.hasNext()) {
                    String key = itemKeys.next();
                    // Keys are trimmed before the allowlist test and stored trimmed, but the value
                    // is read with the original key.
                    String normalizedKey = key == null ? null : key.trim();
                    if (!isBlank(normalizedKey) && shouldCopyExtraKey(normalizedKey)) {
                        putExtra(config, normalizedKey, item.opt(key));
                    }
                }
            }
            // Checked only after all fields are filled, so rows with no channel (no tag alias and
            // not API) are dropped here.
            if (isBlank(config.channelCode)) {
                continue;
            }
            // Identity is source type, channel, upstreamId, upstream placement and adBusiness,
            // joined with '|', with nulls as empty text. For example, an SDK ylh row with
            // upstreamId u1 and placement p9 gives "<sourceType>|ylh|u1|p9|0".
            String dedupKey = (config.sourceType == null ? "" : String.valueOf(config.sourceType))
                    + '|'
                    + (config.channelCode == null ? "" : config.channelCode)
                    + '|'
                    + (config.upstreamId == null ? "" : config.upstreamId)
                    + '|'
                    + (config.upstreamPlacementId == null ? "" : config.upstreamPlacementId)
                    + '|'
                    + config.adBusiness;
            if (dedupKeys.add(dedupKey)) {
                strategy.suppliers.add(config);
            }
        }
        // Reached when every row was a non-object, lacked a channel or duplicated an earlier row.
        if (strategy.suppliers.isEmpty()) {
            throw new WbtException(WbtErrorCode.STRATEGY_EMPTY,"strategy has no valid supplier");
        }
        return strategy;
    }

    /**
     * Accepts the mapping as an array, as a single object wrapped into a one-element array, or as
     * text holding either. Text not starting with [ or { and malformed JSON both yield null, and a
     * JSON null also yields null through toTrimmedString.
     */
    private static JSONArray parseMapping(JSONObject raw) {
        if (!raw.has("mapping")) {
            return null;
        }
        Object mapping = raw.opt("mapping");
        if (mapping instanceof JSONArray) {
            return (JSONArray) mapping;
        }
        if (mapping instanceof JSONObject) {
            return new JSONArray().put(mapping);
        }
        String mappingText = toTrimmedString(mapping);
        if (mappingText == null) {
            return null;
        }
        if (!mappingText.startsWith("[") && !mappingText.startsWith("{")) {
            return null;
        }
        try {
            Object parsed = new JSONTokener(mappingText).nextValue();
            if (parsed instanceof JSONArray) {
                return (JSONArray) parsed;
            }
            if (parsed instanceof JSONObject) {
                return new JSONArray().put(parsed);
            }
        } catch (JSONException ignored) {
            return null;
        }
        return null;
    }

    /**
     * Trims and lower-cases with Locale.US so the result does not depend on the device locale. It
     * folds a few aliases onto one code (gdt to ylh, bqt and one other alias to bd, jzt to jd) and
     * returns any other value lower-cased but otherwise unchanged.
     */
    private static String normalizeChannelCode(String tag) {
        if (tag == null) {
            return null;
        }
        String value = tag.trim().toLowerCase(Locale.US);
        if ("gdt".equals(value)) {
            return "ylh";
        }
        if ("bqt".equals(value) || "baidu".equals(value)) {
            return "bd";
        }
        if ("jzt".equals(value)) {
            return "jd";
        }
        if ("api".equals(value) || "csj".equals(value) || "ylh".equals(value) || "bd".equals(value)
                || "ks".equals(value) || "jd".equals(value)) {
            return value;
        }
        return value;
    }

    /**
     * Allowlist for copying top-level row keys into extras: any key with one of the channel
     * prefixes, plus report-URL and budget keys in their spelling variants. The comparison ignores
     * case, so "Budget_Remaining" matches.
     */
    private static boolean shouldCopyExtraKey(String key) {
        String normalized = key.toLowerCase(Locale.US);
        return normalized.startsWith("api_")
                || normalized.startsWith("bd_")
                || normalized.startsWith("csj_")
                || normalized.startsWith("jd_")
                || normalized.startsWith("ks_")
                || normalized.startsWith("ylh_")
                || "reporturl".equals(normalized)
                || "basereporturl".equals(normalized)
                || "report_url".equals(normalized)
                || "base_report_url".equals(normalized)
                || "base_reporturl".equals(normalized)
                || "budgetid".equals(normalized)
                || "budget_id".equals(normalized)
                || "budgetremaining".equals(normalized)
                || "budget_remaining".equals(normalized)
                || "remainingbudget".equals(normalized)
                || "remaining_budget".equals(normalized)
                || "budget".equals(normalized)
                || "totalbudget".equals(normalized)
                || "total_budget".equals(normalized)
                || "budgettotal".equals(normalized)
                || "budget_total".equals(normalized);
    }

    /**
     * Stores values as trimmed strings, so numbers and booleans become text and 3 becomes "3". A
     * null, JSON null, literal "null" or blank key or value is ignored.
     */
    public static void putExtra(SupplierConfig config, String key, Object value) {
        if (config.extras == null) {
            return;
        }
        String normalizedKey = key == null ? null : key.trim();
        String normalizedValue = toTrimmedString(value);
        if (isBlank(normalizedKey) || isBlank(normalizedValue)) {
            return;
        }
        config.extras.put(normalizedKey, normalizedValue);
    }

    /**
     * A numeric adType goes through the code table and anything else through parseAdType. When
     * adType is missing or unrecognised, the type key is tried instead, so an unknown adType alone
     * does not fail.
     */
    private static WbtAdType parsePlacementAdType(JSONObject raw) {
        if (!raw.has("adType")) {
            return parseAdType(optString(raw, "type"));
        }
        Object adTypeValue = raw.opt("adType");
        WbtAdType parsedAdType = null;
        if (adTypeValue instanceof Number) {
            parsedAdType = parsePublicAdType(((Number) adTypeValue).intValue());
        } else if (adTypeValue != null) {
            parsedAdType = parseAdType(String.valueOf(adTypeValue));
        }
        if (parsedAdType != null) {
            return parsedAdType;
        }
        return parseAdType(optString(raw, "type"));
    }

    /**
     * Codes 3 and 6 both map to BANNER, and codes outside 1 to 9 give null so callers can fall
     * back.
     */
    private static WbtAdType parsePublicAdType(int code) {
        switch (code) {
            case 1:
                return WbtAdType.FEED;
            case 2:
                return WbtAdType.SPLASH;
            case 3:
                return WbtAdType.BANNER;
            case 4:
                return WbtAdType.REWARD_VIDEO;
            case 5:
                return WbtAdType.INTERSTITIAL;
            case 6:
                return WbtAdType.BANNER;
            case 7:
                return WbtAdType.FULLSCREEN_VIDEO;
            case 8:
                return WbtAdType.POSTER;
            case 9:
                return WbtAdType.DRAW;
            default:
                return null;
        }
    }

    /**
     * Numeric text is first looked up in the code table. Names are then matched against aliases
     * after upper-casing, and finally against the enum constant names, so "splash" gives SPLASH
     * and "12" ends as null.
     */
    public static WbtAdType parseAdType(String raw) {
        if (isBlank(raw)) {
            return null;
        }
        Integer numericCode = toInteger(raw);
        if (numericCode != null) {
            WbtAdType bySdkCode = parsePublicAdType(numericCode.intValue());
            if (bySdkCode != null) {
                return bySdkCode;
            }
        }
        if (isBlank(raw)) {
            return null;
        }
        String value = raw.trim().toUpperCase(Locale.US);
        // This label is compared against the trimmed original text, since upper-casing does not
        // change it.
        if ("信息流".equals(raw.trim())
                || "NATIV".equals(value)
                || "NATIVE".equals(value)
                || "NATIVEEXPRESS".equals(value)
                || "FEED".equals(value)) {
            return WbtAdType.FEED;
        }
        if ("REWARD".equals(value) || "REWARDVIDEO".equals(value)) {
            return WbtAdType.REWARD_VIDEO;
        }
        if ("INTR".equals(value) || "INTERSTITIAL".equals(value)) {
            return WbtAdType.INTERSTITIAL;
        }
        if ("FULL".equals(value) || "FULLSCREENVIDEO".equals(value)) {
            return WbtAdType.FULLSCREEN_VIDEO;
        }
        if ("CONTENTVIDEO".equals(value) || "INSTREAM".equals(value) || "INSTREAMVIDEO".equals(value)) {
            return WbtAdType.CONTENT_VIDEO;
        }
        if ("POSETR".equals(value) || "POSTER".equals(value)) {
            return WbtAdType.POSTER;
        }
        if ("BANNER_1".equals(value)) {
            return WbtAdType.BANNER;
        }
        try {
            return WbtAdType.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Returns the first alias present with a non-blank value, so a blank earlier alias does not
     * hide a later one: {"mediaSiteId":"","placementId":"p1"} gives "p1". Non-string values are
     * returned as text.
     */
    public static String optString(JSONObject object, String... keys) {
        if (object == null) {
            return null;
        }
        for (String key : keys) {
            if (object.has(key)) {
                String value = toTrimmedString(object.opt(key));
                if (!isBlank(value)) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * fallback is used only when no alias yields an integer, so an explicit 0 is returned as 0.
     */
    public static int optInt(JSONObject object, int fallback, String... keys) {
        Integer value = optInteger(object, keys);
        return value == null ? fallback : value;
    }

    /**
     * Present keys whose value is not an integer are skipped, and the next alias is tried.
     */
    public static Integer optInteger(JSONObject object, String... keys) {
        if (object == null) {
            return null;
        }
        for (String key : keys) {
            if (!object.has(key)) {
                continue;
            }
            Integer value = toInteger(object.opt(key));
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Numbers must be finite, integral and within int range: 3.0 gives 3, while 2.5 or 3e10 give
     * null. Text is tried with parseInt, then as a double under the same rules, so "12.0" gives
     * 12, "1e3" gives 1000 and "abc" gives null.
     */
    public static Integer toInteger(Object value) {
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (Double.isNaN(number)
                    || Double.isInfinite(number)
                    || number > Integer.MAX_VALUE
                    || number < Integer.MIN_VALUE
                    || number != Math.rint(number)) {
                return null;
            }
            return (int) number;
        }
        String raw = toTrimmedString(value);
        if (isBlank(raw)) {
            return null;
        }
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            Double number = null;
            String text = toTrimmedString(raw);
            if (isBlank(text)) {
                number = null;
            } else {
                try {
                    double parsed = Double.parseDouble(text);
                    number = Double.isNaN(parsed) || Double.isInfinite(parsed) ? null : parsed;
                } catch (NumberFormatException ignored2) {
                    number = null;
                }
            }
            if (number == null
                    || number > Integer.MAX_VALUE
                    || number < Integer.MIN_VALUE
                    || number.doubleValue() != Math.rint(number.doubleValue())) {
                return null;
            }
            return number.intValue();
        }
    }

    /**
     * Accepts a Boolean or the texts true and false (any case), 1 and 0. The first alias with a
     * recognised value decides, and missing or unrecognised values read as false.
     */
    public static boolean optBoolean(JSONObject object, String... keys) {
        Boolean value = null;
        for (String key : keys) {
            if (!object.has(key)) {
                continue;
            }
            Object raw = object.opt(key);
            if (raw instanceof Boolean) {
                value = (Boolean) raw;
            } else {
                String text = toTrimmedString(raw);
                if (isBlank(text)) {
                    value = null;
                } else if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
                    value = Boolean.TRUE;
                } else if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
                    value = Boolean.FALSE;
                } else {
                    value = null;
                }
            }
            if (value != null) {
                break;
            }
        }
        return value != null && value.booleanValue();
    }

    /**
     * Java null, JSON null, blank text and text reading null in any case all become null, so
     * callers can treat them the same.
     */
    public static String toTrimmedString(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        String text = String.valueOf(value).trim();
        return isBlank(text) || "null".equalsIgnoreCase(text) ? null : text;
    }

    /**
     * Only null or empty counts as blank; whitespace is not trimmed here, so callers pass text
     * that is already trimmed.
     */
    public static boolean isBlank(String value) {
        return value == null || value.length() == 0;
    }
}
