/*
 * Builds the GET tracking URL for an ad event by choosing a base URL and then appending
 * URL-encoded query parameters. The values come from the event's fields, its free-form params map,
 * the session's winning candidate and the device user agent. build first resolves the base URL and
 * rejects events that have no type or no placement identity. Each value is then picked from an
 * ordered list of sources through firstNonBlank and firstNonBlankFromMap, and both treat blank
 * text and the literal "null" as absent by way of trimToNull. Params not already mapped to a named
 * parameter are passed through at the end.
 */
package com.telrolin.report;

import android.content.Context;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telrolin.core.AdSession;
import com.telrolin.core.source.AdCandidate;
import com.telrolin.core.strategy.PlacementStrategy;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class ReportUrlBuilder {

    /**
     * Fallback base URL, used only when no base URL is found in the event params, the winner's
     * supplier extras or the strategy JSON. It is never null or blank, because the constructor
     * substitutes the built-in default.
     */
    public final @NonNull String reportUrl;
    /**
     * Source of the ua value. A null provider ends in a caught failure in resolveUserAgent, and ua
     * then comes only from params or is left empty.
     */
    public final @Nullable DefaultUserAgentProvider userAgentProvider;

    public ReportUrlBuilder() {
        this("https://stats-api.reports.example/stats/report");
    }

    public ReportUrlBuilder(@Nullable String reportUrl) {
        this(reportUrl, new DefaultUserAgentProvider());
    }

    public ReportUrlBuilder(
            @Nullable String reportUrl,
            @Nullable DefaultUserAgentProvider userAgentProvider
    ) {
        // A blank value, whitespace, or the text "null" in any case falls back to the built-in
        // default URL.
        String safeReportUrl = trimToNull(reportUrl);
        this.reportUrl = safeReportUrl != null ? safeReportUrl : "https://stats-api.reports.example/stats/report";
        this.userAgentProvider = userAgentProvider;
    }

    /**
     * build full report url
     */
    public final @Nullable String build(@Nullable AdSession session, @Nullable ReportEvent event) {
        String baseUrl = resolveBaseReportUrl(session, event);
        // Returns null instead of a partial URL when there is no base URL, no event, no event
        // type, or neither a placement id nor an upstream id in the event's fields or params.
        if (isBlank(baseUrl) || event == null || event.type == null || !hasMinimumIdentity(event)) {
            return null;
        }

        Map<String, String> params = event.params;
        // A non-positive event time is replaced by the current clock, so tm, tr and the fallback
        // timestamp are always positive. For example, with eventTimeMs 0 and a clock of 1700, tm
        // is 1700 while eventTimeMs below still sends 0.
        long eventTime = event.eventTimeMs > 0L ? event.eventTimeMs : System.currentTimeMillis();
        // Order is the event field, then params "id" or "requestId", then a value built from the
        // lowercased type name and the time. A SHOW event at 1700 with no id gives "show_1700", so
        // requestId is never null here.
        String requestId = firstNonBlank(
                event.requestId,
                firstNonBlankFromMap(params, "id", "requestId"),
                event.type == null ? "event_" + eventTime : event.type.name().toLowerCase(Locale.US) + "_" + eventTime
        );
        // May still be null when only an upstream id proves identity; appendParam then leaves out
        // ms and the long-form placement keys.
        String placementId = firstNonBlank(
                event.placementId,
                firstNonBlankFromMap(params, "ms", "placementId", "mediaSiteId")
        );
        String upstreamId = firstNonBlank(
                event.upstreamPlacementId,
                firstNonBlankFromMap(params, "o", "upstreamPlacementId", "adSpotId")
        );

        // The base URL may already hold a query string; appendParam detects the '?' and joins with
        // '&' instead.
        StringBuilder builder = new StringBuilder(baseUrl);
        // t carries the numeric value of the event type, not its name.
        appendParam(builder, "t", String.valueOf(event.type.value));
        appendParam(builder, "id", requestId);
        appendParam(builder, "ms", placementId);
        appendParam(builder, "o", upstreamId);
        appendParam(builder, "tm", String.valueOf(eventTime));
        appendParam(builder, "tr", String.valueOf(eventTime));
        appendParam(builder, "bt", "1");
        // appendParamOrDefault always writes the key, so s, osv, ip, m5 and ua appear as empty
        // "key=" pairs when no value is supplied, while os defaults to 1.
        appendParamOrDefault(builder, "s", firstNonBlankFromMap(params, "s"), "");
        appendParamOrDefault(builder, "os", firstNonBlankFromMap(params, "os"), "1");
        appendParamOrDefault(builder, "osv", firstNonBlankFromMap(params, "osv", "osVersion"), "");
        appendParamOrDefault(builder, "ip", firstNonBlankFromMap(params, "ip"), "");
        appendParamOrDefault(builder, "m5", firstNonBlankFromMap(params, "m5", "md5"), "");
        // The device user agent is looked up only when params has neither "ua" nor "userAgent".
        appendParamOrDefault(
                builder,
                "ua",
                firstNonBlank(
                        firstNonBlankFromMap(params, "ua", "userAgent"),
                        resolveUserAgent(session)
                ),
                ""
        );
        // An explicit sdk_type in params wins over event.channelCode, which wins over channel-like
        // param keys. If none is present, sdk_type is omitted.
        appendParam(
                builder,
                "sdk_type",
                firstNonBlank(
                        firstNonBlankFromMap(params, "sdk_type", "sdkType"),
                        event.channelCode,
                        firstNonBlankFromMap(params, "channelCode", "channel_code", "adSource", "source", "supplier")
                )
        );
        appendParam(
                builder,
                "timestamp",
                firstNonBlank(
                        firstNonBlankFromMap(params, "timestamp", "eventTimestamp"),
                        String.valueOf(eventTime)
                )
        );
        // Price parameters are added only for SHOW events.
        if (event.type == ReportEventType.SHOW) {
            // mp order is the price keys in event params, then the winner's supplier extras, then
            // the winner's own price fields.
            String mp = params == null ? null : firstNonBlank(
                    params.get("mp"),
                    event.params.get("mediaPrice"),
                    event.params.get("ecpm"),
                    event.params.get("price"),
                    event.params.get("finalPrice")
            );
            if (isBlank(mp)) {
                AdCandidate winner = session == null ? null : session.winner;
                mp = winner == null || winner.supplierConfig == null
                        ? null
                        : firstNonBlankFromMap(winner.supplierConfig.extras, "mp", "mediaPrice", "media_price");
                if (isBlank(mp)) {
                    // Takes the first positive field in the order finalPrice, advertiserPrice,
                    // strategyPrice. With finalPrice 0 and advertiserPrice positive,
                    // advertiserPrice is sent even if strategyPrice is larger.
                    mp = winner == null
                            ? null
                            : winner.finalPrice > 0
                            ? String.valueOf(winner.finalPrice)
                            : winner.advertiserPrice > 0
                            ? String.valueOf(winner.advertiserPrice)
                            : winner.strategyPrice > 0
                            ? String.valueOf(winner.strategyPrice)
                            : null;
                }
            }
            // Only the exact text "0" is suppressed; any other non-blank value is sent.
            if (!isBlank(mp) && !"0".equals(mp)) {
                appendParam(builder, "mp", mp);
            }

            // Unlike mp, opr skips the supplier extras and goes straight to the winner's price
            // fields, so mp and opr often end up with the same value.
            String opr = params == null ? null : firstNonBlank(
                    params.get("opr"),
                    event.params.get("upstreamPrice"),
                    event.params.get("price"),
                    event.params.get("finalPrice")
            );
            if (isBlank(opr)) {
                AdCandidate winner = session == null ? null : session.winner;
                opr = winner == null
                        ? null
                        : winner.finalPrice > 0
                        ? String.valueOf(winner.finalPrice)
                        : winner.advertiserPrice > 0
                        ? String.valueOf(winner.advertiserPrice)
                        : winner.strategyPrice > 0
                        ? String.valueOf(winner.strategyPrice)
                        : null;
            }
            if (!isBlank(opr) && !"0".equals(opr)) {
                appendParam(builder, "opr", opr);
            }
        }
        // Maps touch* params to short names; any key that is missing is skipped by appendParam.
        if (params != null && !params.isEmpty()) {
            appendParam(builder, "dx", event.params.get("touchDownX"));
            appendParam(builder, "dy", event.params.get("touchDownY"));
            appendParam(builder, "dux", event.params.get("touchUpX"));
            appendParam(builder, "duy", event.params.get("touchUpY"));
            appendParam(builder, "cdox", event.params.get("touchAbsDownX"));
            appendParam(builder, "cdoy", event.params.get("touchAbsDownY"));
            appendParam(builder, "cux", event.params.get("touchAbsUpX"));
            appendParam(builder, "cuy", event.params.get("touchAbsUpY"));
            appendParam(builder, "dt", event.params.get("touchDownTimeMs"));
            appendParam(builder, "ut", event.params.get("touchUpTimeMs"));
            appendParam(builder, "sw", event.params.get("touchSlotWidth"));
            appendParam(builder, "sh", event.params.get("touchSlotHeight"));
        }

        // The ids are repeated under long-form names, so the same value appears under both the
        // short and the long key.
        appendParam(builder, "requestId", requestId);
        appendParam(builder, "placementId", placementId);
        appendParam(builder, "mediaSiteId", placementId);
        appendParam(builder, "upstreamPlacementId", upstreamId);
        appendParam(builder, "adSpotId", upstreamId);
        appendParam(builder, "channelCode", event.channelCode);
        appendParam(builder, "materialId", event.materialId);
        appendParam(builder, "sourceType", event.sourceType == null ? null : event.sourceType.name());
        // Raw field value, which can be 0 or negative, unlike tm and tr.
        appendParam(builder, "eventTimeMs", String.valueOf(event.eventTimeMs));

        if (params != null) {
            // pass through the remaining params; keys already mapped above (or touch data) are skipped
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                // Keys are compared after trimming and lowercasing. For example, " ReportURL "
                // matches "reporturl" and is excluded, so base-URL hints and already-mapped values
                // are not sent twice.
                String lower = trimToNull(key) == null ? null : trimToNull(key).toLowerCase(Locale.US);
                boolean systemKey = lower != null && (
                        "reporturl".equals(lower)
                                || "basereporturl".equals(lower)
                                || "report_url".equals(lower)
                                || "base_report_url".equals(lower)
                                || "base_reporturl".equals(lower)
                                || "t".equals(lower)
                                || "id".equals(lower)
                                || "ms".equals(lower)
                                || "o".equals(lower)
                                || "tm".equals(lower)
                                || "tr".equals(lower)
                                || "bt".equals(lower)
                                || "sdk_type".equals(lower)
                                || "sdktype".equals(lower)
                                || "timestamp".equals(lower)
                                || "eventtimestamp".equals(lower)
                                || "requestid".equals(lower)
                                || "placementid".equals(lower)
                                || "mediasiteid".equals(lower)
                                || "upstreamplacementid".equals(lower)
                                || "adspotid".equals(lower)
                                || "channelcode".equals(lower)
                                || "materialid".equals(lower)
                                || "sourcetype".equals(lower)
                                || "eventtimems".equals(lower)
                                || "mp".equals(lower)
                                || "opr".equals(lower)
                                || "price".equals(lower)
                                || "ecpm".equals(lower)
                                || "finalprice".equals(lower)
                                || "mediaprice".equals(lower)
                                || "upstreamprice".equals(lower)
                                || "s".equals(lower)
                                || "os".equals(lower)
                                || "osv".equals(lower)
                                || "osversion".equals(lower)
                                || "ip".equals(lower)
                                || "m5".equals(lower)
                                || "md5".equals(lower)
                                || "ua".equals(lower)
                                || "useragent".equals(lower)
                                || "dx".equals(lower)
                                || "dy".equals(lower)
                                || "dux".equals(lower)
                                || "duy".equals(lower)
                                || "cdox".equals(lower)
                                || "cdoy".equals(lower)
                                || "cux".equals(lower)
                                || "cuy".equals(lower)
                                || "dt".equals(lower)
                                || "ut".equals(lower)
                                || "sw".equals(lower)
                                || "sh".equals(lower)
                                || lower.startsWith("touch")
                );
                // Pass-through pairs follow the map's iteration order; a blank value or key is
                // dropped by appendParam.
                if (!systemKey) {
                    appendParam(builder, key, entry.getValue());
                }
            }
        }
        return builder.toString();
    }

    /**
     * Resolution order is the event params, then the winner's supplier extras, then the strategy's
     * raw JSON, then reportUrl.
     */
    private @Nullable String resolveBaseReportUrl(@Nullable AdSession session, @Nullable ReportEvent event) {
        String baseReportUrl = event == null || event.params == null
                ? null
                : firstNonBlankFromMap(event.params,
                "reportUrl",
                "baseReportUrl",
                "report_url",
                "reporturl",
                "base_report_url",
                "base_reporturl");
        if (!isBlank(baseReportUrl)) {
            return baseReportUrl;
        }
        AdCandidate winner = session == null ? null : session.winner;
        baseReportUrl = winner == null || winner.supplierConfig == null
                ? null
                : firstNonBlankFromMap(winner.supplierConfig.extras,
                "reportUrl",
                "baseReportUrl",
                "report_url",
                "reporturl",
                "base_report_url",
                "base_reporturl");
        if (!isBlank(baseReportUrl)) {
            return baseReportUrl;
        }
        PlacementStrategy strategy = session == null ? null : session.strategy;
        JSONObject raw = strategy == null ? null : strategy.raw;
        if (raw != null) {
            baseReportUrl = firstNonBlank(
                    raw.optString("reportUrl", null),
                    raw.optString("baseReportUrl", null),
                    raw.optString("report_url", null),
                    raw.optString("reporturl", null),
                    raw.optString("base_report_url", null),
                    raw.optString("base_reporturl", null)
            );
            if (!isBlank(baseReportUrl)) {
                return baseReportUrl;
            }
        }
        return reportUrl;
    }

    /**
     * Prefers the session's activity and falls back to the container's context. Any failure,
     * including a null provider, returns null so URL building continues.
     */
    private @Nullable String resolveUserAgent(AdSession session) {
        try {
            Context context = null;
            if (session != null) {
                context = session.activity;
                if (context == null && session.container != null) {
                    context = session.container.getContext();
                }
            }
            return trimToNull(userAgentProvider.getUserAgent(context));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Either id field is enough. Otherwise params must hold a non-blank value under the same
     * aliases build uses for ms or o.
     */
    private static boolean hasMinimumIdentity(@NonNull ReportEvent event) {
        if (!isBlank(event.placementId) || !isBlank(event.upstreamPlacementId)) {
            return true;
        }
        return event.params != null && (
                !isBlank(firstNonBlankFromMap(event.params, "ms", "placementId", "mediaSiteId"))
                        || !isBlank(firstNonBlankFromMap(event.params, "o", "upstreamPlacementId", "adSpotId"))
        );
    }

    /**
     * Does nothing when the key or value is blank; both are trimmed and URL-encoded. The separator
     * is '?' if the builder has none yet, and '&' unless it already ends in '?' or '&'. For
     * example, ".../report" gains "?t=2", while ".../report?a=1" gains "&t=2".
     */
    public static void appendParam(@NonNull StringBuilder builder, @Nullable String key, @Nullable String value) {
        String safeKey = trimToNull(key);
        String safeValue = trimToNull(value);
        if (safeKey == null || safeValue == null) {
            return;
        }
        if (builder.length() == 0 || builder.indexOf("?") < 0) {
            builder.append('?');
        } else if (builder.charAt(builder.length() - 1) != '?' && builder.charAt(builder.length() - 1) != '&') {
            builder.append('&');
        }
        builder.append(encode(safeKey)).append('=').append(encode(safeValue));
    }

    /**
     * Only a blank key stops it; a blank value is replaced by defaultValue and written with the
     * same separator rules as appendParam.
     */
    public static void appendParamOrDefault(@NonNull StringBuilder builder, @Nullable String key, @Nullable String value, @NonNull String defaultValue) {
        String safeKey = trimToNull(key);
        if (safeKey == null) {
            return;
        }
        String safeValue = trimToNull(value);
        if (safeValue == null) {
            safeValue = defaultValue;
        }
        // the default is appended as is, even when empty
        if (builder.length() == 0 || builder.indexOf("?") < 0) {
            builder.append('?');
        } else if (builder.charAt(builder.length() - 1) != '?' && builder.charAt(builder.length() - 1) != '&') {
            builder.append('&');
        }
        builder.append(encode(safeKey)).append('=').append(encode(safeValue));
    }

    /**
     * Keys are tried in order, and a key whose value is blank does not stop the search. For
     * example, {"ms":" ","placementId":"p1"} with keys ms, placementId yields "p1".
     */
    public static @Nullable String firstNonBlankFromMap(@Nullable Map<String, String> params, String... keys) {
        if (params == null) {
            return null;
        }
        for (String key : keys) {
            if (key == null || !params.containsKey(key)) {
                continue;
            }
            String value = trimToNull(params.get(key));
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the first value that is not blank after trimming, or null when all are blank.
     */
    public static @Nullable String firstNonBlank(@Nullable String... values) {
        for (String value : values) {
            String safeValue = trimToNull(value);
            if (safeValue != null) {
                return safeValue;
            }
        }
        return null;
    }

    /**
     * Returns the trimmed text, or null for empty, whitespace-only or any-case "null". For
     * example, " NULL " becomes null and " a " becomes "a".
     */
    public static @Nullable String trimToNull(@Nullable String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.length() == 0 || "null".equalsIgnoreCase(trimmed)) {
            return null;
        }
        return trimmed;
    }

    public static boolean isBlank(@Nullable String value) {
        return trimToNull(value) == null;
    }

    /**
     * URLEncoder uses form encoding, so a space becomes '+'. UTF-8 is a required Java charset, so
     * the raw-value fallback is not expected to run.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
            return value;
        }
    }

    /**
     * Marker type with no methods; only DefaultUserAgentProvider is usable by resolveUserAgent.
     */
    public interface UserAgentProvider {}

    public static final class DefaultUserAgentProvider implements UserAgentProvider {
        /**
         * Uses the application context when one exists. A null context or any failure from
         * WebSettings yields null rather than an exception.
         */
        public final @Nullable String getUserAgent(@Nullable Context context) {
            if (context == null) {
                return null;
            }
            try {
                Context appContext = context.getApplicationContext();
                return WebSettings.getDefaultUserAgent(appContext == null ? context : appContext);
            } catch (Throwable ignored) {
                return null;
            }
        }
    }
}
