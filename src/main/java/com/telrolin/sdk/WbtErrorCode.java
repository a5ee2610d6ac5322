/*
 * Lists the SDK failure codes, grouped by stage: initialization, privacy, input checks, strategy,
 * adapters, sources, auction, material, rendering, exposure and reporting. WbtError maps a null
 * code to UNKNOWN and sorts the rest into retryable, configuration and no-fill groups.
 */
package com.telrolin.sdk;

public enum WbtErrorCode {
    INIT_NOT_READY,
    INIT_FAILED,
    INIT_WRONG_THREAD,
    INIT_WRONG_PROCESS,
    PRIVACY_NOT_AGREED,
    PRIVACY_STATE_REQUIRED,
    PRIVACY_CONSENT_WITHDRAWN,
    APP_ID_EMPTY,
    TOKEN_EMPTY,
    ACTIVITY_INVALID,
    CONTAINER_INVALID,
    PLACEMENT_ID_EMPTY,
    PLACEMENT_ID_INVALID,
    STRATEGY_REQUEST_FAILED,
    STRATEGY_TIMEOUT,
    STRATEGY_PARSE_FAILED,
    STRATEGY_EMPTY,
    ADAPTER_NOT_FOUND,
    AD_TYPE_NOT_SUPPORTED,
    SOURCE_TIMEOUT,
    SOURCE_NO_FILL,
    SOURCE_LOAD_FAILED,
    AUCTION_NO_CANDIDATE,
    AUCTION_TIMEOUT,
    MATERIAL_EMPTY,
    MATERIAL_PARSE_FAILED,
    MATERIAL_UNSUPPORTED,
    IMAGE_LOAD_FAILED,
    VIDEO_LOAD_FAILED,
    RENDER_FAILED,
    AD_EXPIRED,
    EXPOSURE_FAILED,
    REPORT_FAILED,
    UNKNOWN
}
