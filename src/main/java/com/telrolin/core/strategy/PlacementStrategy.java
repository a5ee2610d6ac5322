/*
 * Mutable holder of one placement's parsed strategy, filled by a StrategyParser and kept by a
 * StrategyCache, whose file form stores only raw.
 */
package com.telrolin.core.strategy;

import com.telrolin.sdk.WbtAdType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class PlacementStrategy {
    public String placementId;
    public WbtAdType adType;
    public DisplayStyle displayStyle = DisplayStyle.DEFAULT;
    public int timeoutMs;
    public int exposureMinVisiblePercent = 50;
    public int exposureMinDurationMs = 1000;
    public boolean exposureMinDurationConfigured;
    public AuctionMode auctionMode = AuctionMode.WATERFALL;
    public int bidFloor;
    public int parallelType;
    /**
     * FileStrategyCache.get overwrites this with the entry's remaining lifetime in milliseconds
     * when the stored entry has an expiry.
     */
    public int cacheTtlMs;
    public int shakeSensitivity;
    public List<SupplierConfig> suppliers = new ArrayList<>();
    public JSONObject raw;
}
