/*
 * Validates the SDK init config and each load request locally. It returns the first problem found
 * as a WbtError, or null when every check passes. A request's checks run in a fixed order, so a
 * request with several problems reports only the earliest one; for example, a missing adType is
 * reported before an empty placementId.
 */
package com.telrolin.core;

import android.app.Activity;

import com.telrolin.sdk.WbtAdRequest;
import com.telrolin.sdk.WbtAdType;
import com.telrolin.sdk.WbtError;
import com.telrolin.sdk.WbtErrorCode;
import com.telrolin.sdk.WbtInitConfig;
import com.telrolin.sdk.WbtRenderMode;

/**
 * 核心层初始化与请求参数校验。
 */
public final class InitGuard {

    /**
     * 校验 init 参数，不请求网络。
     *
     * @param config 初始化配置
     * @return 校验错误，null表示通过
     */
    public WbtError checkInit(WbtInitConfig config) {
        if (config == null) {
            return new WbtError(WbtErrorCode.INIT_NOT_READY, "TelroLin is not initialized");
        }
        // A non-null config hands the result entirely to its own validate method.
        return config.validate();
    }

    /**
     * 校验加载/加载并展示请求参数，不请求网络。
     *
     * @param request   业务加载请求
     * @param splash    为 true 时要求 container 非空
     * @return 校验错误，null表示通过
     */
    public WbtError checkRequest(WbtAdRequest request, boolean splash) {
        // Applies only the strict placementId rule.
        return checkRequest(request, splash, false);
    }

    /**
     * 校验加载/加载并展示请求参数，不请求网络。
     *
     * @param request      业务加载请求
     * @param splash       为 true 时要求 container 非空
     * @param allowSdkV2   是否允许 SDK V2 的较宽 placementId 规则
     * @return 校验错误，null表示通过
     */
    public WbtError checkRequest(WbtAdRequest request, boolean splash, boolean allowSdkV2) {
        if (request == null) {
            return new WbtError(WbtErrorCode.UNKNOWN, "request is null");
        }
        if (request.adType == null) {
            return new WbtError(WbtErrorCode.AD_TYPE_NOT_SUPPORTED, "adType is empty",
                    null, request.placementId, null, null);
        }
        // APP_NATIVE is rejected for any type other than FEED and FEED_LIST. This check runs
        // before placementId is examined.
        if (request.renderMode == WbtRenderMode.APP_NATIVE
                && request.adType != WbtAdType.FEED
                && request.adType != WbtAdType.FEED_LIST) {
            return new WbtError(WbtErrorCode.AD_TYPE_NOT_SUPPORTED,
                    "APP_NATIVE only supports FEED or FEED_LIST",
                    null, request.placementId, null, null);
        }
        // The trimmed id is used only for checking and for the error. request.placementId itself
        // is not rewritten, so "  123 " passes but stays padded in the request.
        String placementId = PlacementIdRule.normalize(request.placementId);
        if (placementId == null) {
            return new WbtError(WbtErrorCode.PLACEMENT_ID_EMPTY, "placementId is empty");
        }
        if (!PlacementIdRule.isValid(placementId, allowSdkV2)) {
            return new WbtError(WbtErrorCode.PLACEMENT_ID_INVALID, "placementId format is invalid",
                    null, placementId, null, null);
        }
        Activity activity = request.activity;
        boolean activityInvalid;
        try {
            // A finishing or destroyed activity fails with the same error as a null one.
            activityInvalid = activity == null || activity.isFinishing() || activity.isDestroyed();
        } catch (Throwable e) {
            // 状态查询异常时视为不可用
            activityInvalid = true;
        }
        if (activityInvalid) {
            return new WbtError(WbtErrorCode.ACTIVITY_INVALID, "activity is invalid");
        }
        // A container is required only when splash is true; in other cases a null container is
        // accepted.
        if (splash && request.container == null) {
            return new WbtError(WbtErrorCode.CONTAINER_INVALID, "container is invalid");
        }
        return null;
    }
}
