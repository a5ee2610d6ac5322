/*
 * Loads and preloads placement strategies by placement id and ad type, reports results through
 * StrategyCallback, and can query or clear what it has cached.
 */
package com.telrolin.core.strategy;

import com.telrolin.sdk.WbtAdType;

import java.util.List;

public interface StrategyRepository {
    void load(String placementId, WbtAdType adType, StrategyCallback callback);

    void preload(List<String> placementIds);

    void preload(String placementId, WbtAdType adType, StrategyCallback callback);

    void cancelPreload(String placementId, WbtAdType adType);

    boolean isCached(String placementId, WbtAdType adType);

    void clearCache(String placementId);

    void clearCache(String placementId, WbtAdType adType);
}
