/*
 * Builds a strategy request as a JSON object of app, placement, OS, screen, privacy and device
 * fields. It turns the top-level entries into URL query parameters and sends a GET through the
 * NetworkClient. Each send carries a RequestCallback with its attempt number. The same HttpRequest
 * is sent again, up to attempt 3, when the client throws, reports an error, or returns an empty
 * body or a 502, 503 or 504. handleResponse then parses a 2xx body into a JSONObject, or builds a
 * message from the status code and a summary of the body. Every failure reaches the caller as a
 * STRATEGY_REQUEST_FAILED WbtError through notifyError.
 */
package com.telrolin.network;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.telrolin.core.privacy.DeviceInfoCollector;
import com.telrolin.core.privacy.WbtDeviceInfo;
import com.telrolin.core.strategy.StrategyRequest;
import com.telrolin.core.strategy.StrategyTransport;
import com.telrolin.core.strategy.StrategyTransportCallback;
import com.telrolin.sdk.WbtAdType;
import com.telrolin.sdk.WbtError;
import com.telrolin.sdk.WbtErrorCode;
import com.telrolin.sdk.WbtPrivacyConfig;

import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Strategy transport that sends the strategy request as GET query parameters.
 */
public final class HttpStrategyTransport implements StrategyTransport {

    /**
     * May be null through the public constructors; request() checks it and reports an error
     * instead of sending.
     */
    public final NetworkClient networkClient;
    /**
     * One collector per transport, called once per buildRequestJson to gather identifiers for the
     * device object.
     */
    public final DeviceInfoCollector deviceInfoCollector = new DeviceInfoCollector();

    public HttpStrategyTransport() {
        this(new HttpUrlConnectionNetworkClient());
    }

    public HttpStrategyTransport(NetworkClient networkClient) {
        this(networkClient, 0);
    }

    /**
     * The int argument is ignored; only the client is stored.
     */
    public HttpStrategyTransport(NetworkClient networkClient, int reserved) {
        this.networkClient = networkClient;
    }

    @Override
    public void request(final StrategyRequest request, final StrategyTransportCallback callback) {
        // trimToNull rejects a null, blank or literal "null" URL, so each of these ends with the
        // same "strategy url is empty" error.
        String requestUrl = request == null ? null : trimToNull(request.strategyUrl);
        if (requestUrl == null) {
            notifyError(callback, "strategy url is empty", null);
            return;
        }
        if (networkClient == null) {
            notifyError(callback, "network client is empty", null);
            return;
        }
        // Failures while building the JSON or URL go to the callback instead of propagating. This
        // includes encoding exceptions that buildUrl rethrows unchecked.
        try {
            JSONObject requestJson = buildRequestJson(request);
            String finalUrl = buildUrl(requestUrl, requestJson);
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.url = finalUrl;
            httpRequest.method = "GET";
            // Zero or a negative timeout falls back to 3000 ms, the same value HttpRequest uses by
            // default.
            httpRequest.timeoutMs = request.timeoutMs > 0 ? request.timeoutMs : 3000;
            httpRequest.headers.put("Accept", "application/json");

            // Attempts are counted from 1, so attempts 2 and 3 are the only retries.
            executeWithRetry(httpRequest, callback, 1);
        } catch (Throwable throwable) {
            notifyError(callback, throwable.getMessage(), throwable);
        }
    }

    /**
     * A synchronous throw from the client retries here by recursion, and asynchronous results come
     * back through RequestCallback, which calls this method again with attempt + 1. In both paths
     * attempt 3 is the last: a throw on attempt 3 goes to the callback.
     */
    public void executeWithRetry(HttpRequest httpRequest, StrategyTransportCallback callback, int attempt) {
        try {
            networkClient.execute(httpRequest, new RequestCallback(attempt, callback, httpRequest, this));
        } catch (Throwable throwable) {
            if (attempt < 3) {
                executeWithRetry(httpRequest, callback, attempt + 1);
                return;
            }
            notifyError(callback, throwable.getMessage(), throwable);
        }
    }

    /**
     * A null response or an empty body is retried whatever its code, so even a 200 with no body is
     * sent again. Otherwise only 502, 503 and 504 qualify; a 500 with a body goes straight to
     * handleResponse as a failure.
     */
    public static boolean shouldRetry(HttpResponse response) {
        if (response == null) {
            return true;
        }
        if (response.body == null || response.body.length == 0) {
            return true;
        }
        return response.code == 502 || response.code == 503 || response.code == 504;
    }

    /**
     * Only 2xx responses are parsed. A 2xx that still has a null or empty body after the last
     * attempt fails in decoding or in parseJsonObject and becomes an error. An exception thrown by
     * callback.onSuccess is also caught and sent to onError.
     */
    void handleResponse(HttpResponse response, StrategyTransportCallback callback) {
        if (response != null && response.isSuccessful()) {
            try {
                JSONObject object = parseJsonObject(new String(response.body, "UTF-8"));
                if (callback != null) {
                    callback.onSuccess(object);
                }
            } catch (Throwable throwable) {
                notifyError(callback, throwable.getMessage(), throwable);
            }
            return;
        }
        // A null response is reported with code 0, as "strategy http failed: 0".
        int code = response == null ? 0 : response.code;
        StringBuilder builder = new StringBuilder();
        builder.append("strategy http failed: ").append(code);
        // For a 500 with body {"code":"E1","msg":"bad"}, the message becomes "strategy http
        // failed: 500 code=E1 msg=bad".
        String detail = parseErrorDetail(response);
        if (detail != null) {
            builder.append(" ").append(detail);
        }
        notifyError(callback, builder.toString(), null);
    }

    /**
     * Expects a non-null request; request() has already checked it. Blank values are left out
     * rather than sent empty.
     */
    public JSONObject buildRequestJson(StrategyRequest strategyRequest) throws JSONException {
        JSONObject json = new JSONObject();
        putTrimmed(json, "appId", strategyRequest.appId);
        putTrimmed(json, "token", strategyRequest.token);
        String placementId = trimToNull(strategyRequest.placementId);
        if (placementId != null) {
            json.put("placementId", placementId);
            // The same placement value is sent under both keys.
            json.put("mediaSiteId", placementId);
        }
        WbtAdType adType = strategyRequest.adType;
        if (adType != null) {
            json.put("adType", adType.name());
        }

        // Uses the Android release string; "Unknown" is used when it is blank.
        String osVersion = trimToNull(Build.VERSION.RELEASE);
        if (osVersion == null) {
            osVersion = "Unknown";
        }
        json.put("osVersion", osVersion);
        json.put("osType", "1");
        json.put("ost", 2);
        json.put("device_type", 1);
        String osv = trimToNull(Build.VERSION.RELEASE);
        if (osv == null) {
            osv = "Unknown";
        }
        json.put("osv", osv);
        int osl = Build.VERSION.SDK_INT;
        json.put("osl", osl);
        // Screen fields are written at top level here, and again inside the device object below.
        addScreenInfo(json);

        // Installed package lists are always sent empty.
        json.put("scanPackages", "");
        json.put("pkgsInstalled", "");

        // When privacyConfig is null, privacy is sent as an empty object. Otherwise only
        // agreePrivacy follows the config, and the allow flags are always false.
        JSONObject privacy = new JSONObject();
        WbtPrivacyConfig privacyConfig = strategyRequest.privacyConfig;
        if (privacyConfig != null) {
            privacy.put("agreePrivacy", privacyConfig.agreePrivacy);
            privacy.put("allowLocation", false);
            privacy.put("allowPhoneState", false);
            privacy.put("allowWifiState", false);
            privacy.put("allowIp", false);
        }
        json.put("privacy", privacy);

        // The device object repeats the top-level OS and screen fields, then adds the identifiers
        // the collector returned.
        WbtDeviceInfo deviceInfo = deviceInfoCollector.collect(strategyRequest.context, strategyRequest.privacyConfig);
        JSONObject device = new JSONObject();
        String deviceOsVersion = trimToNull(Build.VERSION.RELEASE);
        if (deviceOsVersion == null) {
            deviceOsVersion = "Unknown";
        }
        device.put("osVersion", deviceOsVersion);
        device.put("osType", "1");
        device.put("ost", 2);
        device.put("device_type", 1);
        String deviceOsv = trimToNull(Build.VERSION.RELEASE);
        if (deviceOsv == null) {
            deviceOsv = "Unknown";
        }
        device.put("osv", deviceOsv);
        device.put("osl", osl);
        addScreenInfo(device);

        putTrimmed(device, "oaid", deviceInfo.oaid);
        putTrimmed(device, "oaid_md5", deviceInfo.oaidMd5);
        putTrimmed(device, "oaidMd5", deviceInfo.oaidMd5);
        putTrimmed(device, "android_id", deviceInfo.androidId);
        putTrimmed(device, "androidId", deviceInfo.androidId);
        putTrimmed(device, "androidId_md5", deviceInfo.androidIdMd5);
        putTrimmed(device, "android_id_md5", deviceInfo.androidIdMd5);
        putTrimmed(device, "ip", deviceInfo.ip);
        putTrimmed(device, "phoneState", deviceInfo.phoneState);
        putTrimmed(device, "wifiState", deviceInfo.wifiState);
        putTrimmed(device, "latitude", deviceInfo.latitude);
        putTrimmed(device, "longitude", deviceInfo.longitude);
        putTrimmed(device, "locationRadius", deviceInfo.locationRadius);

        // Strip device identifiers, network, location and hardware fields from the device object.
        String[] keepOnlyRemoveKeys = new String[] {
                "android_id", "androidId", "android_id_md5", "androidId_md5",
                "imei", "imei_md5", "imsi",
                "mac", "mac_md5",
                "ip", "ipv6",
                "phoneState", "wifiState",
                "latitude", "longitude", "locationRadius",
                "user_agent", "brand", "make", "manufacturer", "model",
                "language", "country_code", "local_tz_name"
        };
        // This runs after the puts above. Of the collected identifiers, only oaid, oaid_md5 and
        // oaidMd5 can remain. Keys in the list that were never added are removed without effect.
        for (String key : keepOnlyRemoveKeys) {
            device.remove(key);
        }
        // Nested objects are not flattened: buildUrl sends the whole device object as its JSON
        // text in one "device" parameter.
        json.put("device", device);

        return json;
    }

    /**
     * Blank or "null" values add no key at all, so the receiver sees the field as missing rather
     * than empty.
     */
    public static void putTrimmed(JSONObject json, String key, String value) throws JSONException {
        String trimmed = trimToNull(value);
        if (trimmed != null) {
            json.put(key, trimmed);
        }
    }

    /**
     * An empty JSON object returns the base URL unchanged. The separator depends on the base:
     * "h/s" gets "?", "h/s?a=1" gets "&", and "h/s?" or "h/s?a=1&" get nothing.
     */
    public static String buildUrl(String baseUrl, JSONObject requestJson) {
        if (requestJson.length() == 0) {
            return baseUrl;
        }
        StringBuilder builder = new StringBuilder(baseUrl);
        builder.append(baseUrl.indexOf('?') >= 0 ? (baseUrl.endsWith("?") || baseUrl.endsWith("&") ? "" : "&") : "?");

        boolean first = true;
        Iterator<String> keys = requestJson.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object valueObject = requestJson.opt(key);
            String safeKey = trimToNull(key);
            // Values pass through String.valueOf, so numbers and booleans become text and nested
            // objects become JSON text. JSONObject.NULL and "null" strings are dropped.
            String safeValue = trimToNull(valueObject == null ? null : String.valueOf(valueObject));
            // Keeps true empty strings such as scanPackages, giving "scanPackages=". A
            // whitespace-only value has length above 0 and is dropped.
            if (safeValue == null && valueObject != null && String.valueOf(valueObject).length() == 0) {
                safeValue = "";
            }
            if (safeKey == null || safeValue == null) {
                continue;
            }
            // first turns false only after a parameter is written, so skipped entries never leave
            // "&&" or a leading "&".
            if (!first) {
                builder.append("&");
            }
            first = false;
            try {
                builder.append(URLEncoder.encode(safeKey, "UTF-8"))
                        .append("=")
                        .append(URLEncoder.encode(safeValue, "UTF-8"));
            } catch (Throwable throwable) {
                // Lets the checked UnsupportedEncodingException leave this method without a throws
                // clause; request() catches it.
                throw rethrow(throwable);
            }
        }
        return builder.toString();
    }

    /**
     * Reads the system Resources, not an app Context. Any failure leaves every field at 0, so the
     * keys are always present.
     */
    public static void addScreenInfo(JSONObject json) throws JSONException {
        int orientation = 0;
        double density = 0D;
        int height = 0;
        int width = 0;
        int ppi = 0;
        try {
            Resources resources = Resources.getSystem();
            if (resources != null) {
                Configuration configuration = resources.getConfiguration();
                if (configuration != null) {
                    orientation = configuration.orientation;
                }
                DisplayMetrics metrics = resources.getDisplayMetrics();
                if (metrics != null) {
                    density = metrics.density;
                    // Negative metrics are clamped to 0.
                    height = Math.max(0, metrics.heightPixels);
                    width = Math.max(0, metrics.widthPixels);
                    ppi = Math.max(0, metrics.densityDpi);
                }
            }
        } catch (Throwable ignored) {
            // Keep best-effort behavior and fill defaults.
        }
        json.put("screenOrientation", orientation);
        json.put("screenDensity", density);
        json.put("screenHeight", height);
        json.put("screenWidth", width);
        json.put("ppi", ppi);
    }

    /**
     * A null callback means the error is built and dropped. Exceptions thrown by onError are
     * swallowed so they cannot reach the network client or the retry logic.
     */
    public static void notifyError(StrategyTransportCallback callback, String message, Throwable throwable) {
        WbtError error = new WbtError(WbtErrorCode.STRATEGY_REQUEST_FAILED, message, null, null, null, throwable);
        if (callback != null) {
            try {
                callback.onError(error);
            } catch (Throwable ignored) {
                // no-op
            }
        }
    }

    /**
     * Returns null when neither a code nor a message is found. For example
     * {"status":404,"error":"missing"} yields "code=404 msg=missing", with each part cut to 120
     * characters.
     */
    public static String summarizeError(JSONObject root) {
        if (root == null) {
            return null;
        }
        String code = firstNonEmptyField(root, "code", "errorCode", "errCode", "status", "nbr");
        String msg = firstNonEmptyField(root, "msg", "message", "error", "errorMsg", "reason");
        if (code == null && msg == null) {
            return null;
        }
        StringBuilder summary = new StringBuilder();
        if (code != null) {
            summary.append("code=").append(truncateMessage(code));
        }
        if (msg != null) {
            if (summary.length() > 0) {
                summary.append(" ");
            }
            summary.append("msg=").append(truncateMessage(msg));
        }
        return summary.toString();
    }

    /**
     * Keys are tried in order, and present but blank or "null" values are skipped.
     * {"code":"","status":"500"} therefore yields "500".
     */
    private static String firstNonEmptyField(JSONObject root, String... keys) {
        for (String key : keys) {
            if (key == null || !root.has(key)) {
                continue;
            }
            String value = trimToNull(root.optString(key, null));
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Blank input returns "" instead of null; longer text keeps only its first 120 characters.
     */
    public static String truncateMessage(String message) {
        String value = trimToNull(message);
        if (value == null) {
            return "";
        }
        if (value.length() > 120) {
            return value.substring(0, 120);
        }
        return value;
    }

    /**
     * Accepts a JSON object, or a JSON string whose content is an object. For example, the quoted
     * text "{\"a\":1}" returns {"a":1}. Arrays, numbers and other tokens throw
     * IllegalArgumentException.
     */
    public static JSONObject parseJsonObject(String rawText) throws JSONException {
        String value = trimToNull(rawText);
        if (value == null) {
            throw new IllegalArgumentException("strategy response is empty");
        }
        Object token = new JSONTokener(value).nextValue();
        if (token instanceof JSONObject) {
            return (JSONObject) token;
        }
        if (token instanceof String) {
            String nested = trimToNull((String) token);
            if (nested != null && nested.startsWith("{")) {
                Object nestedToken = new JSONTokener(nested).nextValue();
                if (nestedToken instanceof JSONObject) {
                    return (JSONObject) nestedToken;
                }
            }
        }
        throw new IllegalArgumentException("strategy response json is not object");
    }

    /**
     * Prefers a code and msg summary. It falls back to "body=" plus the first 120 characters when
     * the body is not a JSON object, has no known fields, or cannot be tokenized.
     */
    private static String parseErrorDetail(HttpResponse response) {
        if (response == null || response.body == null || response.body.length == 0) {
            return null;
        }
        try {
            String bodyText = trimToNull(new String(response.body, "UTF-8"));
            if (bodyText == null) {
                return null;
            }
            Object token = new JSONTokener(bodyText).nextValue();
            if (token instanceof JSONObject) {
                String summary = summarizeError((JSONObject) token);
                return summary == null ? "body=" + truncateMessage(bodyText) : summary;
            }
            return "body=" + truncateMessage(bodyText);
        } catch (Throwable ignored) {
            try {
                return "body=" + truncateMessage(new String(response.body, "UTF-8"));
            } catch (Throwable ignore2) {
                return null;
            }
        }
    }

    /**
     * Treats "null" in any case as absent as well as blank, so " NULL " returns null.
     */
    public static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.length() == 0) {
            return null;
        }
        if ("null".equalsIgnoreCase(trimmed)) {
            return null;
        }
        return trimmed;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception is thrown as it is. The
        // RuntimeException return type only lets callers write "throw rethrow(...)"; nothing is
        // ever returned.
        throw (T) thrown;
    }
}
