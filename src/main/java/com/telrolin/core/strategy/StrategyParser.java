/*
 * Turns strategy JSON into a PlacementStrategy for the given ad type.
 */
package com.telrolin.core.strategy;

import com.telrolin.sdk.WbtAdType;

import org.json.JSONObject;

public interface StrategyParser {
    PlacementStrategy parse(JSONObject data, WbtAdType adType);
}
