/*
 * The SDK's own ad source, channel "api". load sends one GET to the URL in the supplier's api_url
 * extra, with the placement, upstream ids, ad type, request id and app id as query parameters,
 * through HttpUrlConnectionNetworkClient within the supplier's timeout. The answer is the ad's
 * AdMaterial as JSON, keyed by the material's field names; 204, an empty body or an empty object
 * means no fill. The material becomes an API AdCandidate that the SDK renders itself. As the
 * BiddingResultNotifier of its candidate, the adapter requests the material's win or loss
 * trackers. In SDK V2 mode the request goes to sdkV2BaseUrl instead (loadV2) and reads the same
 * answer.
 */
package com.telrolin.obfuscated.telrolin_adapter_api;

import android.content.Context;

import com.telrolin.core.AdSession;
import com.telrolin.core.protocol.SdkV2Client;
import com.telrolin.core.protocol.SdkV2PlacementPolicy;
import com.telrolin.core.protocol.SdkV2Session;
import com.telrolin.core.protocol.SdkV2SessionStore;
import com.telrolin.core.source.AdCandidate;
import com.telrolin.core.source.AdSourceAdapter;
import com.telrolin.core.source.AdapterInitCallback;
import com.telrolin.core.source.AdapterLoadCallback;
import com.telrolin.core.source.BiddingResultNotifier;
import com.telrolin.core.source.LoadedAd;
import com.telrolin.core.source.SdkPriceReader;
import com.telrolin.core.strategy.SourceType;
import com.telrolin.core.strategy.SupplierConfig;
import com.telrolin.network.HttpRequest;
import com.telrolin.network.HttpResponse;
import com.telrolin.network.HttpUrlConnectionNetworkClient;
import com.telrolin.network.NetworkCallback;
import com.telrolin.network.NetworkClient;
import com.telrolin.obfuscated.telrolin_report.TrackerMacroExpander;
import com.telrolin.render.AdMaterial;
import com.telrolin.render.OmVerificationResource;
import com.telrolin.render.OpenMeasurementConfig;
import com.telrolin.report.ReportEvent;
import com.telrolin.sdk.WbtAdRequest;
import com.telrolin.sdk.WbtAdType;
import com.telrolin.sdk.WbtError;
import com.telrolin.sdk.WbtErrorCode;
import com.telrolin.sdk.WbtInitConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiSourceAdapter implements AdSourceAdapter, BiddingResultNotifier {
    public static final String CHANNEL_CODE = "api";
    public static final String AD_URL_KEY = "api_url";

    public final NetworkClient client = new HttpUrlConnectionNetworkClient();
    public volatile boolean destroyed;

    @Override
    public String channelCode() {
        return CHANNEL_CODE;
    }

    @Override
    public Set<WbtAdType> supportedAdTypes() {
        return EnumSet.allOf(WbtAdType.class);
    }

    @Override
    public void initialize(Context context, SupplierConfig supplierConfig, AdapterInitCallback callback) {
        callback.onSuccess();
    }

    @Override
    public void load(AdSession session, SupplierConfig supplierConfig, AdapterLoadCallback callback) {
        if (SdkV2PlacementPolicy.isV2Policy(session.request) && SdkV2Client.baseUrl != null) {
            loadV2(session, supplierConfig, callback);
            return;
        }
        String adUrl = supplierConfig.extras == null ? null : WbtInitConfig.trimToNull(supplierConfig.extras.get(AD_URL_KEY));
        if (adUrl == null) {
            callback.onError(error(WbtErrorCode.SOURCE_LOAD_FAILED, "api ad url is empty", session, null));
            return;
        }
        Map<String, String> query = new LinkedHashMap<>();
        query.put("placementId", session.placementId);
        query.put("upstreamPlacementId", supplierConfig.upstreamPlacementId);
        query.put("upstreamAppId", supplierConfig.appId);
        query.put("adType", session.adType == null ? null : session.adType.name());
        query.put("requestId", session.requestId);
        query.put("appId", session.request == null ? null : session.request.appId);
        HttpRequest request = new HttpRequest();
        request.url = withQuery(adUrl, query);
        request.headers.put("Accept", "application/json");
        request.timeoutMs = timeoutMs(session, supplierConfig);
        send(session, supplierConfig, request, callback);
    }

    /**
     * SDK V2: GET v2/ads under sdkV2BaseUrl with what the placement policy selected, signed with
     * the session token, within the timeout the policy caps.
     */
    private void loadV2(AdSession session, SupplierConfig supplierConfig, AdapterLoadCallback callback) {
        WbtAdRequest adRequest = session.request;
        SdkV2Session v2Session = SdkV2SessionStore.current();
        if (v2Session == null || !v2Session.isUsable(System.currentTimeMillis())) {
            callback.onError(error(WbtErrorCode.SOURCE_LOAD_FAILED, "SDK V2 session is unavailable", session, null));
            return;
        }
        Map<String, String> query = new LinkedHashMap<>();
        query.put("placementId", session.placementId);
        query.put("adType", session.adType == null ? null : session.adType.name());
        query.put("requestId", session.requestId);
        query.put("templateStyle", SdkV2PlacementPolicy.requestedTemplateStyle(adRequest).name());
        query.put("renderMode", SdkV2PlacementPolicy.requestedRenderMode(adRequest).name());
        query.put("mimeTypes", String.join(",", SdkV2PlacementPolicy.requestedMimeTypes(adRequest)));
        int imageCount = SdkV2PlacementPolicy.requestedImageCount(adRequest);
        query.put("imageCount", imageCount > 0 ? String.valueOf(imageCount) : null);
        HttpRequest request = new HttpRequest();
        request.url = withQuery(SdkV2Client.url(SdkV2Client.ADS_PATH), query);
        request.headers.put("Accept", "application/json");
        request.timeoutMs = SdkV2PlacementPolicy.capRequestTimeout(adRequest, timeoutMs(session, supplierConfig), adRequest.timeoutMs);
        try {
            SdkV2Client.sign(request, v2Session.accessToken, v2Session.accessToken);
        } catch (Exception e) {
            callback.onError(error(WbtErrorCode.SOURCE_LOAD_FAILED, "SDK V2 ad request cannot be signed", session, e));
            return;
        }
        send(session, supplierConfig, request, callback);
    }

    /** The supplier's timeout, else the strategy's, else the request's. */
    public static int timeoutMs(AdSession session, SupplierConfig supplierConfig) {
        if (supplierConfig.timeoutMs > 0) {
            return supplierConfig.timeoutMs;
        }
        if (session.strategy != null && session.strategy.timeoutMs > 0) {
            return session.strategy.timeoutMs;
        }
        return session.request != null && session.request.timeoutMs > 0 ? session.request.timeoutMs : 3000;
    }

    /** Sends the ad request and answers the callback from its response. */
    public void send(AdSession session, SupplierConfig supplierConfig, HttpRequest request, AdapterLoadCallback callback) {
        client.execute(request, new NetworkCallback() {
            @Override
            public void onSuccess(HttpResponse response) {
                if (destroyed) {
                    return;
                }
                if (!response.isSuccessful()) {
                    callback.onError(error(WbtErrorCode.SOURCE_LOAD_FAILED, "api ad http failed: " + response.code, session, null));
                    return;
                }
                AdMaterial material;
                try {
                    String body = response.body == null ? "" : new String(response.body, StandardCharsets.UTF_8).trim();
                    JSONObject json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                    if (response.code == 204 || json.length() == 0) {
                        callback.onNoFill(error(WbtErrorCode.SOURCE_NO_FILL, "api ad has no fill", session, null));
                        return;
                    }
                    material = parseMaterial(json);
                } catch (Throwable throwable) {
                    callback.onError(error(WbtErrorCode.MATERIAL_PARSE_FAILED, "api ad is malformed", session, throwable));
                    return;
                }
                callback.onLoaded(candidate(session, supplierConfig, material));
            }

            @Override
            public void onError(WbtError error) {
                if (!destroyed) {
                    callback.onError(error(WbtErrorCode.SOURCE_LOAD_FAILED, error == null ? null : error.message, session,
                            error == null ? null : error.cause));
                }
            }
        });
    }

    private AdCandidate candidate(AdSession session, SupplierConfig supplierConfig, AdMaterial material) {
        if (material.requestId == null) {
            material.requestId = session.requestId;
        }
        LoadedAd loadedAd = new LoadedAd();
        loadedAd.sourceType = SourceType.API;
        loadedAd.canRenderByWbt = true;
        loadedAd.material = material;
        AdCandidate candidate = new AdCandidate();
        candidate.supplierConfig = supplierConfig;
        candidate.channelCode = CHANNEL_CODE;
        candidate.sourceType = SourceType.API;
        candidate.adType = session.adType;
        candidate.strategyPrice = SdkPriceReader.strategyPrice(supplierConfig);
        candidate.advertiserPrice = material.advertiserPrice;
        candidate.biddingEnabled = supplierConfig.biddingEnabled;
        candidate.adapter = this;
        candidate.loadedAd = loadedAd;
        candidate.material = material;
        candidate.requestId = session.requestId;
        candidate.loadedTimeMs = System.currentTimeMillis();
        return candidate;
    }

    @Override
    public void show(AdSession session, LoadedAd loadedAd) {
        // API ads are rendered and shown by the SDK itself.
    }

    @Override
    public void destroy(AdSession session) {
        destroyed = true;
    }

    @Override
    public void onBiddingWin(AdSession session, AdCandidate winner, List<AdCandidate> losers) {
        requestTrackers(session, winner, true);
    }

    @Override
    public void onBiddingLoss(AdSession session, AdCandidate loser, AdCandidate winner) {
        requestTrackers(session, loser, false);
    }

    private void requestTrackers(AdSession session, AdCandidate candidate, boolean win) {
        if (candidate == null || !(candidate.material instanceof AdMaterial)) {
            return;
        }
        AdMaterial material = (AdMaterial) candidate.material;
        for (String tracker : win ? material.winTrackers : material.lossTrackers) {
            String url = WbtInitConfig.trimToNull(tracker);
            if (url != null) {
                HttpRequest request = new HttpRequest();
                request.url = TrackerMacroExpander.expand(url, session, new ReportEvent(), material);
                client.execute(request, null);
            }
        }
    }

    /**
     * Fills a new AdMaterial from JSON whose keys are its field names; nested assets are read the
     * same way, and openMeasurement takes {"omidApiVersion", "resources": [...]}.
     */
    public static AdMaterial parseMaterial(JSONObject json) throws Exception {
        AdMaterial material = read(json, AdMaterial.class);
        JSONObject om = json.optJSONObject("openMeasurement");
        if (om != null) {
            List<OmVerificationResource> resources = new ArrayList<>();
            JSONArray array = om.getJSONArray("resources");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                resources.add(new OmVerificationResource(item.optString("vendorKey", null),
                        item.getString("javascriptResourceUrl"), item.optString("verificationParameters", null),
                        item.optBoolean("browserOptional")));
            }
            material.openMeasurement = new OpenMeasurementConfig(om.getString("omidApiVersion"), resources);
        }
        return material;
    }

    private static <T> T read(JSONObject json, Class<T> type) throws Exception {
        T target = type.getDeclaredConstructor().newInstance();
        for (Field field : type.getFields()) {
            if (Modifier.isFinal(field.getModifiers()) || !json.has(field.getName())
                    || field.getType() == OpenMeasurementConfig.class) {
                continue;
            }
            Object value = json.get(field.getName());
            field.set(target, value == JSONObject.NULL ? null : convert(value, field.getType(), field.getGenericType()));
        }
        return target;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object value, Class<?> type, Type genericType) throws Exception {
        if (type == String.class) {
            return (String) value;
        }
        if (type == int.class) {
            return ((Number) value).intValue();
        }
        if (type == long.class) {
            return ((Number) value).longValue();
        }
        if (type == boolean.class || type == Boolean.class) {
            return (Boolean) value;
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, (String) value);
        }
        if (type == List.class) {
            Type itemType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.get(i), (Class<?>) itemType, itemType));
            }
            return list;
        }
        if (type == Map.class) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.get(key));
            }
            return map;
        }
        return read((JSONObject) value, type);
    }

    public static String withQuery(String url, Map<String, String> query) {
        StringBuilder builder = new StringBuilder(url);
        char separator = url.indexOf('?') >= 0 ? '&' : '?';
        for (Map.Entry<String, String> entry : query.entrySet()) {
            if (WbtInitConfig.trimToNull(entry.getValue()) != null) {
                builder.append(separator).append(entry.getKey()).append('=')
                        .append(URLEncoder.encode(entry.getValue().trim(), StandardCharsets.UTF_8));
                separator = '&';
            }
        }
        return builder.toString();
    }

    private static WbtError error(WbtErrorCode code, String message, AdSession session, Throwable cause) {
        return new WbtError(code, message, session.requestId, session.placementId, CHANNEL_CODE, cause);
    }
}
