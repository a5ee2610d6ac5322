/*
 * Settings for one supplier within a placement strategy: they identify the upstream source and
 * placement and hold its priority, bidding, timeout, cache and interaction parameters, with extras
 * carrying any further string settings.
 */
package com.telrolin.core.strategy;

import java.util.HashMap;
import java.util.Map;

public final class SupplierConfig {
    public String supplierId;
    public String upstreamId;
    public String appId;
    public SourceType sourceType = SourceType.SDK;
    public String channelCode;
    public String mediaPlacementId;
    public String upstreamPlacementId;
    public int parallelType;
    public int priority;
    public int adBusiness;
    public int strategyEcpm;
    public boolean biddingEnabled;
    public boolean shakeSensitivityConfigured;
    public int timeoutMs;
    public int cacheTtlMs;
    public int distributionRatio;
    public int interactionType;
    public int shakeSensitivity;
    public double tiltAngle;
    public Map<String, String> extras = new HashMap<>();
}
