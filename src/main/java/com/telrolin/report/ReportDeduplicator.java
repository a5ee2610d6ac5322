/*
 * Decides per event whether to report it or suppress it as a repeat, by deriving a string key from
 * the event's identity fields and remembering when each key was accepted. markIfAbsent does the
 * whole job under the object lock: it sweeps expired entries, applies shorter windows to CLICK and
 * CLOSE, rejects keys still present, evicts the oldest entries past a size cap, then records the
 * key. buildKey and the string helpers are pure; a null key means the event has no identity and is
 * never suppressed.
 */
package com.telrolin.report;

import com.telrolin.core.strategy.SourceType;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 上报事件内存去重器（进程内）。
 *
 * <p>目标：避免短时间内重复发出相同的事件（如 SHOW/CLICK/FILL）。</p>
 *
 * <p>实现：在一个固定时间窗口内（默认 60s）使用 key 去重；超过窗口后允许再次上报。</p>
 *
 * <p>线程安全：内部使用同步方法。</p>
 */
public final class ReportDeduplicator {

    /**
     * 可注入时间源。
     */
    public interface TimeSource {
        long nowMs();
    }

    /**
     * Key to acceptance time in ms, or -1 for entries that never expire by time; insertion order
     * lets eviction drop the oldest accepted key first.
     */
    public final Map<String, Long> lastSeenByKey = new LinkedHashMap<>();
    /**
     * Fixed at 10,000 by every constructor.
     */
    public final int maxEntries;
    public final boolean enabled;
    public final long windowMs;
    public final TimeSource clock;

    public ReportDeduplicator() {
        // This chain ends in the (clock, int) constructor, so it uses no policy: enabled, 60 s
        // window, system clock.
        this(0);
    }

    public ReportDeduplicator(ReportDedupPolicy policy) {
        this(policy, System::currentTimeMillis);
    }

    /**
     * The int argument is ignored.
     */
    public ReportDeduplicator(int unused) {
        this(System::currentTimeMillis);
    }

    public ReportDeduplicator(TimeSource clock) {
        this(clock, 0);
    }

    public ReportDeduplicator(ReportDedupPolicy policy, TimeSource clock) {
        ReportDedupPolicy p = policy == null ? new ReportDedupPolicy() : policy;
        this.maxEntries = 10_000;
        this.enabled = p.enabled();
        // enabled 仅表示“是否启用去重”；dedupWindowMs=0 表示条目不按时间过期。
        this.windowMs = Math.max(0L, p.dedupWindowMs());
        this.clock = clock == null ? System::currentTimeMillis : clock;
    }

    /**
     * Hard-coded settings equal to the ReportDedupPolicy defaults; the int argument is ignored.
     */
    public ReportDeduplicator(TimeSource clock, int unused) {
        this.maxEntries = 10_000;
        this.enabled = true;
        this.windowMs = 60_000L;
        this.clock = clock == null ? System::currentTimeMillis : clock;
    }

    /**
     * @return true 表示未命中去重（可以上报）；false 表示已命中去重（建议跳过上报）。
     */
    public synchronized boolean markIfAbsent(ReportEvent event) {
        // When disabled nothing is recorded and every event passes.
        if (!enabled) return true;
        // 默认不对 CUSTOM 进行去重
        if (event != null && event.type == ReportEventType.CUSTOM) return true;
        String key = buildKey(event);
        // Events without usable identity always pass and leave no entry.
        if (key == null) return true;

        // Negative clock readings become 0, so stored times stay non-negative and never collide
        // with the -1 marker.
        long now = Math.max(0L, clock.nowMs());

        // 0) sweep: remove expired entries
        if (windowMs > 0 && !lastSeenByKey.isEmpty()) {
            Iterator<Map.Entry<String, Long>> it = lastSeenByKey.entrySet().iterator();
            while (it.hasNext()) {
                Long seen = it.next().getValue();
                boolean expired = windowMs > 0
                        && seen != null
                        && seen >= 0L
                        && now >= seen
                        && (now - seen) >= windowMs;
                if (expired) {
                    it.remove();
                }
            }
        }

        // 0.5) per-type override: specific event types can use a shorter suppression window
        // Note: entries inserted by DOWNLOAD_START / INSTALL_START use -1 so they will not expire.
        ReportEventType type = event == null ? null : event.type;
        if (type != null
                && type != ReportEventType.DOWNLOAD_START
                && type != ReportEventType.INSTALL_START) {
            Long hit = lastSeenByKey.get(key);
            if (hit != null) {
                // CLICK keys expire after at most 1 s and CLOSE after at most 5 s inside the
                // general window. Example: window 60000, CLICK accepted at 1000, same key at 2500:
                // 1500 >= 1000, so the entry is dropped and the click passes again. With window 0,
                // effWindowMs stays 0 and nothing expires.
                long effWindowMs = windowMs;
                if (type == ReportEventType.CLICK) {
                    effWindowMs = Math.min(windowMs, 1000L);
                } else if (type == ReportEventType.CLOSE) {
                    effWindowMs = Math.min(windowMs, 5000L);
                }

                boolean expired = effWindowMs > 0
                        && hit >= 0L
                        && now >= hit
                        && (now - hit) >= effWindowMs;
                if (expired) {
                    lastSeenByKey.remove(key);
                }
            }
        }

        // 1) already seen within the window: suppress
        if (lastSeenByKey.containsKey(key)) {
            // A suppressed repeat does not refresh the stored time, so the window counts from the
            // first accepted occurrence.
            return false;
        }

        // 2) evict if too many entries
        while (lastSeenByKey.size() >= maxEntries) {
            // remove eldest
            Iterator<String> it = lastSeenByKey.keySet().iterator();
            // Loops until there is room for one more key, so the map holds at most maxEntries
            // after the put; the first key may be a -1 entry, which is evicted like any other.
            if (it.hasNext()) {
                it.next();
                it.remove();
            } else {
                break;
            }
        }

        // DOWNLOAD_START / INSTALL_START 记为 -1，不随窗口过期（后续调用始终命中去重）。
        boolean neverExpire = type == ReportEventType.DOWNLOAD_START
                || type == ReportEventType.INSTALL_START;
        // Only absent keys reach this put, so insertion order equals acceptance order; a key
        // removed by expiry and accepted again moves to the end.
        lastSeenByKey.put(key, neverExpire ? -1L : now);
        return true;
    }

    /**
     * Key layout is an identity base, then "|TYPE", then optional platform and touch suffixes.
     * Example: requestId "r1", sourceType API, materialId "m9", type SHOW gives
     * "request=r1|API|m9|SHOW".
     */
    private static String buildKey(ReportEvent event) {
        if (event == null) return null;

        // 1) 优先使用稳定的会话标识（requestId + source + material）
        String requestId = trimToNull(event.requestId);
        SourceType source = event.sourceType;
        String sourceType = source == null ? null : source.name();
        String materialId = trimToNull(event.materialId);

        String base;
        // With a requestId, placement, upstream and channel are left out of the base; a null
        // sourceType or material leaves an empty segment.
        if (requestId != null) {
            base = "request=" + requestId + "|" + orEmpty(sourceType) + "|" + orEmpty(materialId);
        } else {
            // 2) 兜底：没有 requestId 时用 placement + upstream + channel + material + source
            String ms = trimToNull(event.placementId);
            // Explicit fields win over params, which are searched under several alias names in the
            // given order.
            if (ms == null) ms = trimToNull(firstValue(event.params, "ms", "placementId", "mediaSiteId"));

            String o = trimToNull(event.upstreamPlacementId);
            if (o == null) o = trimToNull(firstValue(event.params, "o", "upstreamPlacementId", "adSpotId"));

            String ch = trimToNull(event.channelCode);

            // 没有实质身份信息时不做去重
            if (ms == null && o == null && ch == null && materialId == null) {
                // A sourceType alone is not enough identity, so such events are never
                // deduplicated.
                return null;
            }

            base = "fallback=" + orEmpty(ms) + "|" + orEmpty(o) + "|" + orEmpty(ch)
                    + "|" + orEmpty(materialId) + "|" + orEmpty(sourceType);
        }

        // Adding the type name stops different event types with the same identity from suppressing
        // each other.
        String type = event.type == null ? "" : event.type.name();
        String key = base + "|" + type;

        // 请求/填充/错误类事件附加平台维度（渠道 + 上游位 + 媒体位）
        boolean isPlatformEvent = event.type != null && (
                event.type == ReportEventType.REQ_UPPER
                        || event.type == ReportEventType.FILL
                        || event.type == ReportEventType.FILL_COUNT
                        || event.type == ReportEventType.FILTER_FILL
                        || event.type == ReportEventType.ERROR
                        || event.type == ReportEventType.TIMEOUT
        );

        // Request, fill, error and timeout types append channel, upstream and placement even on
        // the requestId path, with wider param aliases than the fallback; the suffix is skipped
        // when all three are absent.
        if (isPlatformEvent) {
            String channel = trimToNull(event.channelCode);
            if (channel == null) {
                channel = trimToNull(firstValue(event.params, "channelCode", "channel_code", "adSource", "source"));
            }
            String upstream = trimToNull(event.upstreamPlacementId);
            if (upstream == null) {
                upstream = trimToNull(firstValue(event.params, "o", "upstreamPlacementId", "upstream_site_id", "adSpotId"));
            }
            String placement = trimToNull(event.placementId);
            if (placement == null) {
                placement = trimToNull(firstValue(event.params, "ms", "placementId", "mediaSiteId"));
            }
            if (channel != null || upstream != null || placement != null) {
                key = key + "|" + "platform=" + orEmpty(channel) + "|" + orEmpty(upstream)
                        + "|" + orEmpty(placement);
            }
        }

        // 点击类事件附加“触点/时间”指纹。
        boolean isTouchEvent = event.type != null && (
                event.type == ReportEventType.CLICK
                        || event.type == ReportEventType.COMPANION_CLICK
                        || event.type == ReportEventType.PURCHASE
                        || event.type == ReportEventType.DEEPLINK_SUCCESS
                        || event.type == ReportEventType.DEEPLINK_FAIL
                        || event.type == ReportEventType.APP_OPEN
                        || event.type == ReportEventType.DOWNLOAD_PROMPT_SHOW
                        || event.type == ReportEventType.DOWNLOAD_PROMPT_DISMISS
                        || event.type == ReportEventType.DOWNLOAD_PROMPT_CANCEL
        );

        // Touch types append a fingerprint of touch times and coordinates when any of them is
        // present, so two clicks that differ only in touch data get different keys.
        if (isTouchEvent) {
            String touchFp = null;
            if (event.params != null && !event.params.isEmpty()) {
                String downTime = trimToNull(event.params.get("touchDownTimeMs"));
                String upTime = trimToNull(event.params.get("touchUpTimeMs"));
                String downX = trimToNull(event.params.get("touchDownX"));
                String downY = trimToNull(event.params.get("touchDownY"));
                String upX = trimToNull(event.params.get("touchUpX"));
                String upY = trimToNull(event.params.get("touchUpY"));
                if (!isBlank(downTime) || !isBlank(upTime) || !isBlank(downX) || !isBlank(downY) || !isBlank(upX) || !isBlank(upY)) {
                    touchFp = "touch=" + orEmpty(downTime) + "," + orEmpty(upTime)
                            + "," + orEmpty(downX) + "," + orEmpty(downY)
                            + "," + orEmpty(upX) + "," + orEmpty(upY);
                }
            }

            // 无触点字段时退化为事件时间指纹
            if (touchFp == null) {
                // eventTimeMs defaults to the event's creation time, so without touch data only
                // events with the same timestamp, such as one event object reported twice, share a
                // key.
                touchFp = "time=" + event.eventTimeMs;
            }
            key = key + "|" + touchFp;
        }

        return key;
    }

    /**
     * Returns the first alias whose value is not blank or "null"; present but blank entries are
     * skipped. Example: {ms: " ", placementId: "p1"} with keys ms, placementId gives "p1".
     */
    public static String firstValue(Map<String, String> params, String... keys) {
        if (params == null) return null;
        for (String k : keys) {
            if (k == null || !params.containsKey(k)) continue;
            String v = trimToNull(params.get(k));
            if (v != null) return v;
        }
        return null;
    }

    /**
     * Missing parts become empty strings so each segment keeps its position, e.g. only channel
     * "ch1" yields "fallback=||ch1||".
     */
    public static String orEmpty(String v) {
        String s = trimToNull(v);
        return s == null ? "" : s;
    }

    public static boolean isBlank(String v) {
        return trimToNull(v) == null;
    }

    /**
     * Blank text or the literal "null" in any case counts as absent.
     */
    public static String trimToNull(String s) {
        if (s == null) return null;
        String v = s.trim();
        if (v.length() == 0) return null;
        if ("null".equalsIgnoreCase(v)) return null;
        return v;
    }
}
