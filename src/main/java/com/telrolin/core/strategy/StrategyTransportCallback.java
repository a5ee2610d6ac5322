/*
 * Receives a transport's raw JSON response or its error.
 */
package com.telrolin.core.strategy;

import com.telrolin.sdk.WbtError;

import org.json.JSONObject;

public interface StrategyTransportCallback {
    void onSuccess(JSONObject data);

    void onError(WbtError error);
}
