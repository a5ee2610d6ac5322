/*
 * Front door for ad event reporting: report wraps dispatch so no exception escapes. dispatch fills
 * the event's request and placement ids from the session, then runs it through the rule, sequence
 * and duplicate checks in that order. An event that passes may go to the SDK v2 batcher, when one
 * exists, is running and a usable session is current. It then goes to the API tracker reporter for
 * API-sourced ads, or otherwise becomes one URL from ReportUrlBuilder put on the ReportQueue. The
 * constructors chain down to one that wires the queue, URL builder and deduplicator, and the
 * ReportConfig constructor also creates the batcher when SDK v2 is enabled.
 */
package com.telrolin.report;

import com.telrolin.core.AdSession;
import com.telrolin.core.log.WbtLog;
import com.telrolin.core.protocol.SdkV2RequestMapper;
import com.telrolin.core.protocol.SdkV2Session;
import com.telrolin.core.protocol.SdkV2SessionStore;
import com.telrolin.core.source.AdCandidate;
import com.telrolin.core.strategy.SourceType;
import com.telrolin.protocol.v2.WbtSdkV2Android;
import com.telrolin.render.AdMaterial;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

public final class DefaultReportEngine implements ReportEngine {
	public final ReportQueue queue;
	public final ReportUrlBuilder urlBuilder;
	public final ReportDeduplicator deduplicator;
	/**
	 * Created here rather than passed in, so every constructor path gets its own checkers.
	 */
	public final ReportRuleChecker ruleChecker = new ReportRuleChecker();
	public final ReportSequenceChecker sequenceChecker = new ReportSequenceChecker();
	public final ApiTrackerReporter apiTrackerReporter;
	/**
	 * Not final: only the ReportConfig constructor sets it, and only when SDK v2 is enabled. While
	 * it is null, dispatch skips the SDK v2 path and shutdown does nothing.
	 */
	public SdkV2EventBatcher sdkV2Batcher;

	/**
	 * Every other constructor ends here. The API tracker reporter shares this queue, so tracker
	 * hits and built report URLs go through the same queue.
	 */
	public DefaultReportEngine(ReportQueue queue, ReportUrlBuilder builder, ReportDeduplicator deduplicator) {
		this.queue = queue;
		this.urlBuilder = builder;
		this.deduplicator = deduplicator;
		this.apiTrackerReporter = new ApiTrackerReporter(queue);
	}

	/**
	 * Defaults come from a fresh ReportConfig, so whether SDK v2 batching starts depends on that
	 * config's sdkV2Enabled.
	 */
	public DefaultReportEngine() {
		this(new ReportConfig());
	}

	public DefaultReportEngine(ReportRetryPolicy retryPolicy) {
		this(retryPolicy, new ReportBatchPolicy());
	}

	public DefaultReportEngine(ReportRetryPolicy retryPolicy, ReportBatchPolicy batchPolicy) {
		this(retryPolicy, batchPolicy, new ReportDedupPolicy());
	}

	public DefaultReportEngine(ReportRetryPolicy retryPolicy, ReportBatchPolicy batchPolicy, ReportDedupPolicy dedupPolicy) {
		this(new ReportConfig(null, retryPolicy, batchPolicy, dedupPolicy));
	}

	/**
	 * A null config is accepted. The static helpers below then supply a 15000 ms timeout, default
	 * policies and a null report URL, and no batcher is made.
	 */
	public DefaultReportEngine(ReportConfig config) {
		this(
				new ReportQueue(new NetworkReportTransport(timeoutMs(config)), retryPolicy(config), batchPolicy(config)),
				new ReportUrlBuilder(endpointUrl(config)),
				new ReportDeduplicator(dedupPolicy(config)));
		if (config != null && config.sdkV2Enabled()) {
			this.sdkV2Batcher = new SdkV2EventBatcher(config);
		}
	}

	public static String endpointUrl(ReportConfig config) {
		return config == null ? null : config.reportUrl;
	}

	public static int timeoutMs(ReportConfig config) {
		return config == null ? NetworkReportTransport.DEFAULT_TIMEOUT_MS : config.timeoutMs;
	}

	public static ReportRetryPolicy retryPolicy(ReportConfig config) {
		return config == null ? new ReportRetryPolicy() : config.retryPolicy;
	}

	public static ReportBatchPolicy batchPolicy(ReportConfig config) {
		return config == null ? new ReportBatchPolicy() : config.batchPolicy;
	}

	public static ReportDedupPolicy dedupPolicy(ReportConfig config) {
		return config == null ? new ReportDedupPolicy() : config.dedupPolicy;
	}

	/**
	 * With no queue, stats are all zeros rather than null.
	 */
	public final ReportStats stats() {
		return queue == null ? new ReportStats(0L, 0L, 0L) : queue.stats();
	}

	/**
	 * Returns 0 without a queue; otherwise it returns the count the queue reports for the given
	 * limit.
	 */
	public final int retryFailedReports(int limit) {
		return queue == null ? 0 : queue.retryFailedReports(limit);
	}

	public final void clearFailedReports() {
		if (queue != null) queue.clearFailedReports();
	}

	public final void clearPendingReports() {
		if (queue != null) queue.clearPendingReports();
	}

	public final int cleanupExpiredFailedReports(long ttlMs) {
		return queue == null ? 0 : queue.cleanupExpiredFailedReports(ttlMs);
	}

	/**
	 * Catches Throwable, not just Exception, so errors from the checkers, batcher or queue are
	 * logged and turned into false instead of reaching the caller.
	 */
	@Override
	public final boolean report(AdSession session, ReportEvent event) {
		try {
			return dispatch(session, event);
		} catch (Throwable error) {
			WbtLog.e(session, "report failed type=" + (event == null ? null : event.type), error);
			return false;
		}
	}

	/**
	 * Stops only SDK v2 batching. The batcher is marked stopped so dispatch skips it, its network
	 * monitor is closed and the pending buffer is dropped. Under stateLock the flush deadline is
	 * pushed to Long.MAX_VALUE and the generation is bumped. The ReportQueue is left running.
	 */
	@Override
	public final void shutdown() {
		SdkV2EventBatcher batcher = sdkV2Batcher;
		if (batcher == null) return;
		batcher.stopped = true;
		SdkV2NetworkMonitor monitor = batcher.monitor;
		if (monitor != null) monitor.close();
		synchronized (batcher.pendingBuffer) {
			batcher.pendingBuffer.clear();
		}
		synchronized (batcher.stateLock) {
			batcher.flushDeadlineMs = Long.MAX_VALUE;
			batcher.generation++;
		}
	}

	/**
	 * Returns true when any sink took the event: the SDK v2 batcher, an API tracker or the queue.
	 */
	public final boolean dispatch(AdSession session, ReportEvent event) {
		if (event == null) return false;
		// Ids already on the event win; the session fills only the ones that are null.
		if (session != null) {
			event.requestId = event.requestId == null ? session.requestId : event.requestId;
			event.placementId = event.placementId == null ? session.placementId : event.placementId;
		}
		// Rule and sequence checks run before markIfAbsent, so an event they block never reaches
		// the deduplicator.
		if (!ruleChecker.allow(event)) {
			WbtLog.d(session, "report blocked by rule type=" + event.type);
			return false;
		}
		if (!sequenceChecker.allow(event)) {
			WbtLog.d(session, "report blocked by sequence type=" + event.type);
			return false;
		}
		if (!deduplicator.markIfAbsent(event)) {
			WbtLog.d(session, "report blocked by duplicate type=" + event.type);
			return false;
		}
		boolean batched = false;
		SdkV2EventBatcher sdkBatcher = sdkV2Batcher;
		// All of these must hold for SDK v2 batching. The session is needed because
		// buildSdkV2Event reads its winner, ids and ad type.
		if (sdkBatcher != null && !sdkBatcher.stopped && sdkBatcher.config != null && sdkBatcher.config.sdkV2Enabled()
				&& sdkBatcher.transport != null && session != null) {
			SdkV2Session sdkSession = SdkV2SessionStore.current();
			// Events are batched only while the current SDK v2 session is usable at this moment;
			// otherwise they go straight to the tracker or queue path.
			if (sdkSession != null && sdkSession.isUsable(System.currentTimeMillis())) {
				WbtSdkV2Android.AdEvent sdkEvent = buildSdkV2Event(session, event);
				if (sdkEvent != null && sdkBatcher.accept(sdkEvent)) {
					// Buffer the event for the next batch flush.
					ArrayList<WbtSdkV2Android.AdEvent> flushNow = null;
					synchronized (sdkBatcher.batchEvents) {
						sdkBatcher.batchEvents.add(sdkEvent);
						// Batch size is clamped to 1..100, so a configured 0 becomes 1 and 500
						// becomes 100.
						int batchLimit = Math.min(100, Math.max(1, sdkBatcher.config.batchPolicy.batchSize));
						// && binds tighter than ||, so this flushes now when the batch is full, or
						// when no flush is scheduled and scheduleFlush returns false. Either way
						// the buffer is copied out and cleared inside the lock, flushScheduled is
						// reset and batchGeneration is bumped.
						if (sdkBatcher.batchEvents.size() >= batchLimit || !sdkBatcher.flushScheduled && !sdkBatcher.scheduleFlush()) {
							if (!sdkBatcher.batchEvents.isEmpty()) {
								flushNow = new ArrayList<>(sdkBatcher.batchEvents);
								sdkBatcher.batchEvents.clear();
							}
							sdkBatcher.flushScheduled = false;
							sdkBatcher.batchGeneration++;
						}
					}
					// Runs outside the batchEvents lock; flushNow is null unless the branch above
					// copied events out.
					sdkBatcher.flushBatch(flushNow, 0);
					batched = true;
				}
			}
		}
		// API-sourced events of a supported type stop here and never reach the URL path. The
		// result is true if a tracker was enqueued or the event was batched.
		if (event.sourceType == SourceType.API && apiTrackerReporter.supports(event.type)) {
			WbtLog.d(session, "report api tracker type=" + event.type);
			return apiTrackerReporter.report(session, event) || batched;
		}
		// Without a queue or a buildable URL, the result only reflects whether SDK v2 took the
		// event.
		if (queue == null) return batched;
		WbtLog.d(session, "report enqueue type=" + event.type);
		String url = urlBuilder.build(session, event);
		if (url == null) return batched;
		queue.enqueue(url, event.resolvedPriority());
		return true;
	}

	/**
	 * Several legacy types fold into one SDK v2 type; for example, ERROR and TIMEOUT both become
	 * EVENT_TYPE_LOAD_FAILED. Types with no case, such as CONVERT or APP_OPEN, return null and are
	 * not batched, though they still go on to trackers or the queue.
	 */
	private static WbtSdkV2Android.EventType toSdkV2EventType(ReportEventType type) {
		if (type == null) return null;
		switch (type) {
			case REQ_DOWN:
			case REQ_UPPER:
				return WbtSdkV2Android.EventType.EVENT_TYPE_AD_REQUEST;
			case FILL:
			case FILL_COUNT:
				return WbtSdkV2Android.EventType.EVENT_TYPE_AD_RESPONSE;
			case FILTER_FILL:
				return WbtSdkV2Android.EventType.EVENT_TYPE_NO_FILL;
			case SHOW:
				return WbtSdkV2Android.EventType.EVENT_TYPE_IMPRESSION;
			case CLICK:
				return WbtSdkV2Android.EventType.EVENT_TYPE_CLICK;
			case CLOSE:
			case PAGE_CLOSE:
			case VIDEO_CLOSE:
				return WbtSdkV2Android.EventType.EVENT_TYPE_CLOSE;
			case VIDEO_SKIP:
				return WbtSdkV2Android.EventType.EVENT_TYPE_SKIP;
			case VIDEO_START:
				return WbtSdkV2Android.EventType.EVENT_TYPE_VIDEO_START;
			case VIDEO_FIRST_QUARTILE:
				return WbtSdkV2Android.EventType.EVENT_TYPE_VIDEO_FIRST_QUARTILE;
			case VIDEO_MIDPOINT:
				return WbtSdkV2Android.EventType.EVENT_TYPE_VIDEO_MIDPOINT;
			case VIDEO_THIRD_QUARTILE:
				return WbtSdkV2Android.EventType.EVENT_TYPE_VIDEO_THIRD_QUARTILE;
			case VIDEO_COMPLETE:
				return WbtSdkV2Android.EventType.EVENT_TYPE_VIDEO_COMPLETE;
			case VIDEO_ERROR:
				return WbtSdkV2Android.EventType.EVENT_TYPE_VIDEO_ERROR;
			case VIDEO_MUTE:
				return WbtSdkV2Android.EventType.EVENT_TYPE_MUTE;
			case VIDEO_UNMUTE:
				return WbtSdkV2Android.EventType.EVENT_TYPE_UNMUTE;
			case VIDEO_PAUSE:
				return WbtSdkV2Android.EventType.EVENT_TYPE_PAUSE;
			case VIDEO_RESUME:
				return WbtSdkV2Android.EventType.EVENT_TYPE_RESUME;
			case REWARD_EARNED:
				return WbtSdkV2Android.EventType.EVENT_TYPE_REWARD_EARNED;
			case ERROR:
			case TIMEOUT:
				return WbtSdkV2Android.EventType.EVENT_TYPE_LOAD_FAILED;
			case DEEPLINK_SUCCESS:
				return WbtSdkV2Android.EventType.EVENT_TYPE_DEEPLINK_SUCCESS;
			case DEEPLINK_FAIL:
				return WbtSdkV2Android.EventType.EVENT_TYPE_DEEPLINK_FAILED;
			case DOWNLOAD_START:
			case DOWNLOAD_PROGRESS:
			case INSTALL_START:
			case DOWNLOAD_PROMPT_SHOW:
			case DOWNLOAD_PROMPT_DISMISS:
			case DOWNLOAD_PROMPT_CANCEL:
				return WbtSdkV2Android.EventType.EVENT_TYPE_DOWNLOAD_START;
			case DOWNLOAD_COMPLETE:
			case INSTALLED:
				return WbtSdkV2Android.EventType.EVENT_TYPE_DOWNLOAD_COMPLETE;
			default:
				return null;
		}
	}

	/**
	 * Returns null, so dispatch skips batching, when the type has no SDK v2 mapping or when the
	 * request or placement id is empty after truncation and fallback to the session. A fresh
	 * random UUID gives each event its own id, the trace id reuses the request id, and a
	 * non-positive eventTimeMs falls back to the current time.
	 */
	private static WbtSdkV2Android.AdEvent buildSdkV2Event(AdSession session, ReportEvent event) {
		WbtSdkV2Android.EventType eventType = toSdkV2EventType(event.type);
		if (eventType == null) return null;
		AdCandidate winner = session.winner;
		AdMaterial material = winner == null ? null : materialFrom(winner.material);
		String requestId = truncatedOr(event.requestId, session.requestId);
		String placementId = truncatedOr(event.placementId, session.placementId);
		if (requestId.length() == 0 || placementId.length() == 0) return null;
		WbtSdkV2Android.AdEvent.Builder builder = WbtSdkV2Android.AdEvent.newBuilder()
				.setEventId(UUID.randomUUID().toString())
				.setEventType(eventType)
				.setEventTimeMs(event.eventTimeMs > 0L ? event.eventTimeMs : System.currentTimeMillis())
				.setRequestId(requestId)
				.setTraceId(requestId)
				.setPlacementId(placementId)
				.setAdFormat(SdkV2RequestMapper.adFormat(session.adType));
		// Without an AdMaterial winner, the ad id comes only from the event, and the auction and
		// bid ids stay unset.
		if (material != null) {
			builder.setAdId(truncatedOr(event.materialId, material.materialId));
			builder.setAuctionId(stringValue(material.raw, "auctionId"));
			builder.setBidId(stringValue(material.raw, "bidId"));
		} else {
			builder.setAdId(truncatedOr(event.materialId, ""));
		}
		builder.putAttributes("legacy_event_type", event.type.name());
		if (event.channelCode != null) builder.putAttributes("channel_code", SdkV2EventBatcher.truncate(event.channelCode, 512));
		// Params share a cap of 32 attributes with the fixed ones: with a channel code, attrCount
		// starts at 2, so at most 30 params are added. Keys are cut to 128 characters and values
		// to 512. Pairs where either ends up empty are dropped without counting, and a null entry
		// ends the loop.
		int attrCount = builder.getAttributesCount();
		if (event.params != null) {
			for (Map.Entry<String, String> entry : event.params.entrySet()) {
				if (attrCount >= 32 || entry == null) break;
				String key = SdkV2EventBatcher.truncate(entry.getKey(), 128);
				String value = SdkV2EventBatcher.truncate(entry.getValue(), 512);
				if (key.length() > 0 && value.length() > 0) {
					builder.putAttributes(key, value);
					attrCount++;
				}
			}
		}
		return builder.build();
	}

	private static AdMaterial materialFrom(Object material) {
		return material instanceof AdMaterial ? (AdMaterial) material : null;
	}

	/**
	 * A missing map or key gives an empty string rather than null; other values are stringified
	 * and cut to 512.
	 */
	private static String stringValue(Map<?, ?> raw, String key) {
		if (raw == null) return "";
		Object value = raw.get(key);
		return value == null ? "" : SdkV2EventBatcher.truncate(String.valueOf(value), 512);
	}

	/** Truncated value, or the truncated fallback when the value ends up empty. */
	private static String truncatedOr(String value, String fallback) {
		// For example, an empty value with fallback "req-1" yields "req-1". If both are empty the
		// result is "", which buildSdkV2Event treats as a missing id.
		String text = SdkV2EventBatcher.truncate(value, 512);
		return text.length() == 0 ? SdkV2EventBatcher.truncate(fallback, 512) : text;
	}
}
