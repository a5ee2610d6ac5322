/*
 * Mutable event record filled in by callers; eventTimeMs defaults to construction time and params
 * to an empty map.
 */
package com.telrolin.report;

import com.telrolin.core.strategy.SourceType;

import java.util.HashMap;
import java.util.Map;

public final class ReportEvent {
    public ReportEventType type;
    public SourceType sourceType;
    public String requestId;
    public String placementId;
    public String upstreamPlacementId;
    public String channelCode;
    public String materialId;
    public long eventTimeMs = System.currentTimeMillis();
    public ReportPriority priority;
    public Map<String, String> params = new HashMap<>();

    /**
     * An explicit priority wins; otherwise it comes from the type, and a null type gives LOW.
     */
    public ReportPriority resolvedPriority() {
        return priority == null ? ReportPriority.fromEventType(type) : priority;
    }
}
