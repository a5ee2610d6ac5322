/*
 * Reports a strategy preload result; there are no defaults, so implement both methods.
 */
package com.telrolin.sdk;

public interface WbtStrategyPreloadCallback {
    void onSuccess(String placementId, WbtAdType adType);

    void onError(WbtError error);
}
