/*
 * Reports the preload outcome: success with the placement id and type, or an error.
 */
package com.telrolin.sdk;

/**
 * Preload callback.
 */
public interface WbtAdPreloadCallback {

    void onSuccess(String placementId, WbtAdType adType);

    void onError(WbtError error);
}
