/*
 * Tests DefaultReportEngine and ReportQueue against a LoopbackServer that is created for each test
 * instance and closed afterwards, with SdkV2SessionStore cleared so a saved v2 session does not
 * leak between tests. The session helper builds an AdSession for placement 10001 whose winning
 * AdCandidate has the given source, upstream id up-1 and final price 120. The event helper builds
 * a ReportEvent that copies that winner's source and channel. The tests cover report URLs and
 * duplicate refusal for SDK winners, a retry on 503, tracker macros for API winners, gzip protobuf
 * batches on the v2 event endpoint, and queue batching with a failed-report cache.
 */
package com.telrolin.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telrolin.LoopbackServer;
import com.telrolin.core.AdSession;
import com.telrolin.core.AdSessionFactory;
import com.telrolin.core.protocol.SdkV2Session;
import com.telrolin.core.protocol.SdkV2SessionStore;
import com.telrolin.core.source.AdCandidate;
import com.telrolin.core.strategy.PlacementStrategy;
import com.telrolin.core.strategy.SourceType;
import com.telrolin.core.strategy.SupplierConfig;
import com.telrolin.protocol.v2.WbtSdkV2Android;
import com.telrolin.render.AdMaterial;
import com.telrolin.sdk.WbtAdRequest;
import com.telrolin.sdk.WbtAdType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.io.ByteArrayInputStream;

/** DefaultReportEngine as the SDK builds it, reporting to a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class ReportEngineTest {
    private final LoopbackServer server;

    public ReportEngineTest() throws Exception {
        server = new LoopbackServer();
    }

    @After
    public void close() {
        server.close();
        SdkV2SessionStore.clear();
    }

    /**
     * Reports go to /report with the default retry, batch and dedup policies; a non-null v2BaseUrl
     * is used as the base for the v2 event endpoint in the v2 test.
     */
    private DefaultReportEngine engine(String v2BaseUrl) {
        return new DefaultReportEngine(new ReportConfig(server.url("/report"), 5000, new ReportRetryPolicy(),
                new ReportBatchPolicy(), new ReportDedupPolicy(), v2BaseUrl, "app", "com.host", true));
    }

    private static AdSession session(SourceType source, AdMaterial material) {
        AdSession session = new AdSessionFactory().create(new WbtAdRequest.Builder().placementId("10001").adType(WbtAdType.FEED).build());
        AdCandidate winner = new AdCandidate();
        winner.sourceType = source;
        // The channel code follows the source: "api" for API winners and "csj" otherwise.
        winner.channelCode = source == SourceType.API ? "api" : "csj";
        winner.supplierConfig = new SupplierConfig();
        winner.supplierConfig.upstreamPlacementId = "up-1";
        winner.finalPrice = 120;
        winner.material = material;
        session.winner = winner;
        return session;
    }

    private static ReportEvent event(AdSession session, ReportEventType type) {
        ReportEvent event = new ReportEvent();
        event.type = type;
        event.sourceType = session.winner.sourceType;
        event.channelCode = session.winner.channelCode;
        event.upstreamPlacementId = "up-1";
        return event;
    }

    @Test
    public void sdkEventsBecomeReportUrlsInSequenceAndWithoutDuplicates() throws Exception {
        DefaultReportEngine engine = engine(null);
        AdSession session = session(SourceType.SDK, null);
        session.strategy = new PlacementStrategy();
        session.strategy.raw = new JSONObject().put("mediaSiteId", "10001");
        // A fresh session that reports CLICK first is refused. The session that reports SHOW first
        // gets SHOW, CLICK and CLOSE accepted, and a second CLOSE is refused as a duplicate.
        assertFalse(engine.report(session(SourceType.SDK, null), event(session, ReportEventType.CLICK)));
        assertTrue(engine.report(session, event(session, ReportEventType.SHOW)));
        assertTrue(engine.report(session, event(session, ReportEventType.CLICK)));
        assertTrue(engine.report(session, event(session, ReportEventType.CLOSE)));
        assertFalse(engine.report(session, event(session, ReportEventType.CLOSE)));

        List<String> hits = new ArrayList<>();
        // The three /report hits may arrive in any order, so their URIs are sorted, which puts
        // them in order of the t parameter, 5, 6 and 7.
        server.await(r -> r.uri.startsWith("/report?"), 3).forEach(r -> hits.add(r.uri));
        hits.sort(null);
        assertEquals(3, hits.size());
        assertTrue(hits.get(0).startsWith("/report?t=5&"));
        // The t=6 hit carries the request id, the strategy's mediaSiteId as ms, the upstream id as
        // o, and the final price 120 as mp.
        assertTrue(hits.get(1).startsWith("/report?t=6&id=" + session.requestId + "&ms=10001&o=up-1&"));
        assertTrue(hits.get(1).contains("&mp=120"));
        assertTrue(hits.get(2).startsWith("/report?t=7&"));
        // The pause gives any late or duplicate request time to arrive before the test confirms
        // that exactly three were made.
        Thread.sleep(300);
        assertEquals(3, server.requests.size());
    }

    @Test
    public void unavailableServerIsRetried() throws Exception {
        DefaultReportEngine engine = engine(null);
        // Only the first response is 503, so the SHOW report is sent twice, which counts as one
        // retry, one success and no failure.
        server.nextStatuses.add(503);
        AdSession session = session(SourceType.SDK, null);
        assertTrue(engine.report(session, event(session, ReportEventType.SHOW)));
        assertEquals(2, server.await(r -> r.uri.startsWith("/report?t=6"), 2).size());
        assertTrue(LoopbackServer.eventually(() -> engine.stats().successCount == 1));
        ReportStats stats = engine.stats();
        assertEquals(1, stats.retryCount);
        assertEquals(1, stats.successCount);
        assertEquals(0, stats.failureCount);
    }

    @Test
    public void apiWinnerRequestsItsTrackersWithMacros() throws Exception {
        DefaultReportEngine engine = engine(null);
        AdMaterial material = new AdMaterial();
        material.materialId = "m-9";
        // The tracker macros must be replaced by the session request id, the material id m-9 and
        // the winner's final price 120.
        material.impressionTrackers.add(server.url("/imp?r=__REQUEST_ID__&m=__MATERIAL_ID__&p=__PRICE__"));
        material.downloadStartTrackers.add(server.url("/download"));
        AdSession session = session(SourceType.API, material);
        assertTrue(engine.report(session, event(session, ReportEventType.SHOW)));
        List<LoopbackServer.Request> hits = server.await(r -> r.uri.startsWith("/imp"), 1);
        assertEquals("/imp?r=" + session.requestId + "&m=m-9&p=120", hits.get(0).uri);
        // This material has no CLICK or DOWNLOAD_PROGRESS trackers, and an API winner sends no
        // /report hit, so only the impression and download-start trackers reach the server: two
        // requests in all.
        engine.report(session, event(session, ReportEventType.CLICK));
        assertTrue(engine.report(session, event(session, ReportEventType.DOWNLOAD_START)));
        engine.report(session, event(session, ReportEventType.DOWNLOAD_PROGRESS));
        server.await(r -> r.uri.equals("/download"), 1);
        Thread.sleep(200);
        assertEquals(2, server.requests.size());
    }

    @Test
    public void sdkV2EventsReachTheEventEndpointAsBatches() throws Exception {
        // A saved session with token-1, valid for an hour, whose bootstrap policy names
        // /v2/events; the engine is then given the server root as its v2 base URL.
        SdkV2SessionStore.save(new SdkV2Session("token-1", System.currentTimeMillis() + 3_600_000L, "v1", null, null, 0L,
                new SdkV2Session.BootstrapPolicy(0, null, "/v2/events", 0, 0, 0, 0, null, true), null));
        DefaultReportEngine engine = engine(server.url(""));
        AdSession session = session(SourceType.SDK, null);
        assertTrue(engine.report(session, event(session, ReportEventType.SHOW)));
        List<LoopbackServer.Request> posts = server.await(r -> r.uri.equals("/v2/events"), 1);
        assertEquals("Bearer token-1", posts.get(0).headers.get("Authorization").get(0));
        // The posted body is a gzip-compressed EventBatch protobuf, so it is unzipped before
        // parsing.
        List<WbtSdkV2Android.AdEvent> events = WbtSdkV2Android.EventBatch.parseFrom(
                new GZIPInputStream(new ByteArrayInputStream(posts.get(0).body))).getEventsList();
        assertEquals(1, events.size());
        assertEquals(WbtSdkV2Android.EventType.EVENT_TYPE_IMPRESSION, events.get(0).getEventType());
        assertEquals(session.requestId, events.get(0).getRequestId());
        assertEquals("10001", events.get(0).getPlacementId());
        assertEquals("SHOW", events.get(0).getAttributesMap().get("legacy_event_type"));
        // The legacy /report hit is still sent next to the v2 post, so the server sees two
        // requests in all.
        assertEquals(1, server.await(r -> r.uri.startsWith("/report?t=6"), 1).size());
        Thread.sleep(300);
        assertEquals(2, server.requests.size());
    }

    @Test
    public void queueHoldsBatchesAndKeepsFailuresForRetry() throws Exception {
        // With these policies, one queued URL waits until a second fills a batch of two, and each
        // failing URL is sent twice before it is kept: 2 URLs times 2 attempts gives the 4
        // requests awaited below.
        ReportQueue queue = new ReportQueue(new NetworkReportTransport(2000), new ReportRetryPolicy(1, 0),
                new ReportBatchPolicy(2, 60_000));
        server.status = 503;
        queue.enqueue(server.url("/a"), ReportPriority.HIGH);
        // A single queued URL produces no request within 300 ms, which shows the queue holds it
        // until the batch fills.
        Thread.sleep(300);
        assertTrue(server.requests.isEmpty());
        queue.enqueue(server.url("/b"), ReportPriority.HIGH);
        assertEquals(4, server.await(r -> true, 4).size());
        assertTrue(LoopbackServer.eventually(() -> queue.stats().failedCacheSize == 2));
        assertEquals("http status 503: Service Unavailable", queue.stats().lastFailureMessage);

        server.status = 200;
        // Both cached failures are resent, and with status 200 each succeeds on its first try,
        // bringing the total to 6 requests and emptying the failed cache.
        assertEquals(2, queue.retryFailedReports(5));
        assertEquals(6, server.await(r -> true, 6).size());
        assertTrue(LoopbackServer.eventually(() -> queue.stats().successCount == 2));
        assertEquals(0, queue.stats().failedCacheSize);
    }
}
