/*
 * Store of placement strategies keyed by placement id and ad type; FileStrategyCache persists them
 * as files.
 */
package com.telrolin.core.strategy;

import com.telrolin.sdk.WbtAdType;

public interface StrategyCache {
    PlacementStrategy get(String placementId, WbtAdType adType);

    void put(String placementId, WbtAdType adType, PlacementStrategy strategy, long ttlMs);

    void remove(String placementId, WbtAdType adType);

    void clear();
}
