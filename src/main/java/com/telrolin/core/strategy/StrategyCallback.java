/*
 * Receives the outcome of a strategy load: a parsed strategy or an error.
 */
package com.telrolin.core.strategy;

import com.telrolin.sdk.WbtError;

public interface StrategyCallback {
    void onSuccess(PlacementStrategy strategy);

    void onError(WbtError error);
}
