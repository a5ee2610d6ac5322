/*
 * Accepts or rejects ad report events so that a follow-up event passes only after its prerequisite
 * event type has been accepted under the same correlation key. allow() first derives a key: a
 * normalized request id if present, otherwise a composite of placement, upstream placement,
 * channel, material and source type, otherwise an anonymous key built from the event time and
 * type. It then looks up or creates the set of accepted types for that key, checks the
 * prerequisite in a switch, and records the type only when it is accepted. All state lives in one
 * insertion-ordered map capped at maxEntries, and allow is synchronized on the instance so that
 * lookup, eviction and update happen together.
 */
package com.telrolin.report;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ReportSequenceChecker {
    // Bounded, insertion-ordered cache of event types seen per correlation key
    public final LinkedHashMap<String, EnumSet<ReportEventType>> seenEventTypes = new LinkedHashMap<>();
    /**
     * At least 1; 10000 by default.
     */
    public final int maxEntries;

    public ReportSequenceChecker() {
        this(10000);
    }

    public ReportSequenceChecker(int maxEntries) {
        this.maxEntries = Math.max(1, maxEntries);
    }

    /**
     * Trims the value, then maps blank text or the literal "null" in any case to null, e.g. "  abc
     * " gives "abc" and " NULL " gives null.
     */
    public static String normalizeValue(String value) {
        if (value == null) {
            return null;
        }
        value = value.trim();
        if (value.length() == 0 || "null".equalsIgnoreCase(value)) {
            return null;
        }
        return value;
    }

    /**
     * A null event or type returns false before the map is read or changed.
     */
    public synchronized boolean allow(ReportEvent event) {
        if (event == null || event.type == null) {
            return false;
        }
        String key;
        // A usable request id takes precedence over every other field, e.g. " r1 " gives the key
        // "request=r1".
        String requestId = normalizeValue(event.requestId);
        if (requestId != null) {
            key = "request=" + requestId;
        } else {
            String placementId = event.placementId;
            String msId = null;
            Map<String, String> params = event.params;
            if (params != null) {
                // The first listed param with a non-blank value wins, and a present but blank one
                // is skipped; this value is only used when the event's own placementId normalizes
                // to null.
                for (String k : new String[] {"ms", "placementId", "mediaSiteId"}) {
                    if (k != null && params.containsKey(k)) {
                        String v = normalizeValue(params.get(k));
                        if (v != null) {
                            msId = v;
                            break;
                        }
                    }
                }
            }
            placementId = normalizeValue(placementId);
            if (placementId == null) {
                placementId = normalizeValue(msId);
            }

            String upstreamPlacementId = event.upstreamPlacementId;
            String spotId = null;
            Map<String, String> params2 = event.params;
            if (params2 != null) {
                // Same precedence as above, here for the upstream placement, preferring
                // event.upstreamPlacementId over these params.
                for (String k : new String[] {"o", "upstreamPlacementId", "adSpotId"}) {
                    if (k != null && params2.containsKey(k)) {
                        String v = normalizeValue(params2.get(k));
                        if (v != null) {
                            spotId = v;
                            break;
                        }
                    }
                }
            }
            upstreamPlacementId = normalizeValue(upstreamPlacementId);
            if (upstreamPlacementId == null) {
                upstreamPlacementId = normalizeValue(spotId);
            }

            String channelCode = normalizeValue(event.channelCode);
            String materialId = normalizeValue(event.materialId);
            String sourceType = event.sourceType == null ? null : event.sourceType.name();
            if (placementId == null
                    && upstreamPlacementId == null
                    && channelCode == null
                    && materialId == null) {
                // The key includes the event type, so an anonymous key only ever records its own
                // type; any event type with a prerequisite is therefore rejected on this path.
                key = "anonymous=" + event.eventTimeMs + "|" + event.type.name();
            } else {
                // Five '|'-separated slots with missing values left empty, e.g. placement "p1" and
                // channel "c" only give "fallback=p1||c||"; a source type alone never reaches this
                // branch.
                StringBuilder builder = new StringBuilder("fallback=");
                placementId = normalizeValue(placementId);
                upstreamPlacementId = normalizeValue(upstreamPlacementId);
                channelCode = normalizeValue(channelCode);
                materialId = normalizeValue(materialId);
                sourceType = normalizeValue(sourceType);
                key = builder
                        .append(placementId == null ? "" : placementId).append("|")
                        .append(upstreamPlacementId == null ? "" : upstreamPlacementId).append("|")
                        .append(channelCode == null ? "" : channelCode).append("|")
                        .append(materialId == null ? "" : materialId).append("|")
                        .append(sourceType == null ? "" : sourceType)
                        .toString();
            }
        }
        // A new key's entry is created before the decision, so even a rejected event takes a slot
        // and can evict an older key.
        EnumSet<ReportEventType> seen = seenEventTypes.get(key);
        if (seen == null) {
            // Evict the oldest inserted entries while at capacity
            while (seenEventTypes.size() >= maxEntries) {
                Iterator<String> iterator = seenEventTypes.keySet().iterator();
                if (!iterator.hasNext()) {
                    break;
                }
                iterator.next();
                iterator.remove();
            }
            seen = EnumSet.noneOf(ReportEventType.class);
            seenEventTypes.put(key, seen);
        }

        final boolean allow;
        // Maps each follow-up type to the types that unlock it; SHOW, COMPANION_IMPRESSION and
        // PAGE_OPEN are not listed, so they fall to default and are always accepted, e.g. the
        // chain SHOW, VIDEO_START, VIDEO_COMPLETE, REWARD_EARNED passes only in that order.
        switch (event.type) {
            case CLICK:
            case CONVERT:
            case PURCHASE:
            case VIDEO_START:
                allow = seen.contains(ReportEventType.SHOW);
                break;
            case COMPANION_CLICK:
                allow = seen.contains(ReportEventType.COMPANION_IMPRESSION);
                break;
            case DOWNLOAD_START:
            case DOWNLOAD_PROMPT_SHOW:
            case DEEPLINK_SUCCESS:
            case DEEPLINK_FAIL:
                // Any accepted CLICK, CONVERT or PURCHASE unlocks these.
                allow = seen != null && (
                        seen.contains(ReportEventType.CLICK)
                                || seen.contains(ReportEventType.CONVERT)
                                || seen.contains(ReportEventType.PURCHASE)
                );
                break;
            case DOWNLOAD_PROMPT_CANCEL:
            case DOWNLOAD_PROMPT_DISMISS:
                allow = seen.contains(ReportEventType.DOWNLOAD_PROMPT_SHOW);
                break;
            case INSTALL_START:
            case INSTALLED:
            case DOWNLOAD_PROGRESS:
            case DOWNLOAD_COMPLETE:
                allow = seen.contains(ReportEventType.DOWNLOAD_START);
                break;
            case VIDEO_FIRST_QUARTILE:
            case VIDEO_MIDPOINT:
            case VIDEO_THIRD_QUARTILE:
            case VIDEO_COMPLETE:
            case VIDEO_SKIP:
            case VIDEO_CLOSE:
            case VIDEO_MUTE:
            case VIDEO_UNMUTE:
            case VIDEO_PAUSE:
            case VIDEO_RESUME:
                allow = seen.contains(ReportEventType.VIDEO_START);
                break;
            case REWARD_EARNED:
                allow = seen.contains(ReportEventType.VIDEO_COMPLETE);
                break;
            case PAGE_CLOSE:
                allow = seen.contains(ReportEventType.PAGE_OPEN);
                break;
            case APP_OPEN:
                allow = seen != null && (
                        seen.contains(ReportEventType.CLICK)
                                || seen.contains(ReportEventType.CONVERT)
                                || seen.contains(ReportEventType.PURCHASE)
                                || seen.contains(ReportEventType.DEEPLINK_SUCCESS)
                                || seen.contains(ReportEventType.INSTALLED)
                );
                break;
            default:
                allow = true;
                break;
        }
        // Only accepted types are recorded, so a rejected CLICK does not unlock DOWNLOAD_START;
        // repeating an accepted type is allowed again and leaves the set unchanged.
        if (allow) {
            seen.add(event.type);
        }
        return allow;
    }
}
