/*
 * Drives the adapter that AdapterRegistry creates for the "api" source. A strategy is fetched over
 * HTTP from an AdPlatformStandIn serving stubs/data. Its first supplier is handed to adapter.load,
 * and the callback outcome becomes a value the tests check. The tests cover the parsed feed
 * material, prices and win tracker; a no-fill for a placement without ad; and a LoopbackServer
 * answering a malformed body and then a 500.
 */
package com.telrolin.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telrolin.LoopbackServer;
import com.telrolin.adapter.api.ApiAdapterFactory;
import com.telrolin.core.AdSession;
import com.telrolin.core.AdSessionFactory;
import com.telrolin.core.source.AdCandidate;
import com.telrolin.core.source.AdSourceAdapter;
import com.telrolin.core.source.AdapterEvent;
import com.telrolin.core.source.AdapterLoadCallback;
import com.telrolin.core.source.AdapterRegistry;
import com.telrolin.core.source.BiddingResultNotifier;
import com.telrolin.core.strategy.PlacementStrategy;
import com.telrolin.core.strategy.RemoteStrategyRepository;
import com.telrolin.core.strategy.SourceType;
import com.telrolin.core.strategy.StrategyCallback;
import com.telrolin.core.strategy.SupplierConfig;
import com.telrolin.network.HttpStrategyTransport;
import com.telrolin.render.AdMaterial;
import com.telrolin.sdk.WbtAdRequest;
import com.telrolin.sdk.WbtAdType;
import com.telrolin.sdk.WbtConsentConfig;
import com.telrolin.sdk.WbtError;
import com.telrolin.sdk.WbtErrorCode;
import com.telrolin.sdk.WbtInitConfig;
import com.telrolin.stubs.AdPlatformStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The "api" source through AdapterRegistry, against the ad platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiSourceAdapterTest {
    private final AdPlatformStandIn standIn;
    private final AdapterRegistry registry = new AdapterRegistry();

    public ApiSourceAdapterTest() throws Exception {
        // Port 0 picks a free port. The data directory is resolved against the test's working
        // directory.
        standIn = new AdPlatformStandIn(0, Paths.get("stubs/data"));
        registry.register(new ApiAdapterFactory());
    }

    @After
    public void close() {
        standIn.close();
    }

    /**
     * The config passes validation only with consent granted, hence fromLegacy(true).
     */
    private SupplierConfig supplier(String placementId, WbtAdType type) throws Exception {
        WbtInitConfig config = new WbtInitConfig.Builder().appId("app").token("tok")
                .strategyUrl(standIn.baseUrl() + "/strategy").consent(WbtConsentConfig.fromLegacy(true)).build();
        CompletableFuture<PlacementStrategy> strategy = new CompletableFuture<>();
        // This repository is built without the FileStrategyCache that TelroLin passes.
        new RemoteStrategyRepository(RuntimeEnvironment.getApplication(), config, new HttpStrategyTransport())
                .load(placementId, type, new StrategyCallback() {
                    @Override public void onSuccess(PlacementStrategy value) { strategy.complete(value); }
                    // A strategy error becomes an AssertionError thrown out of get, failing the
                    // test with the error's message.
                    @Override public void onError(WbtError error) { strategy.completeExceptionally(new AssertionError(error.message)); }
                });
        // Only the first supplier of the strategy is used.
        return strategy.get(10, TimeUnit.SECONDS).suppliers.get(0);
    }

    /**
     * onLoaded yields the AdCandidate, and onNoFill and onError yield the WbtError. Callers cast
     * to the outcome they expect, so a ClassCastException means the other outcome arrived. Events
     * are ignored.
     */
    private static Object load(AdSourceAdapter adapter, AdSession session, SupplierConfig supplier) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        adapter.load(session, supplier, new AdapterLoadCallback() {
            @Override public void onLoaded(AdCandidate candidate) { result.complete(candidate); }
            @Override public void onNoFill(WbtError error) { result.complete(error); }
            @Override public void onError(WbtError error) { result.complete(error); }
            @Override public void onEvent(AdapterEvent event) { }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    private static AdSession session(String placementId, WbtAdType type) {
        return new AdSessionFactory().create(new WbtAdRequest.Builder().placementId(placementId).adType(type).build());
    }

    @Test
    public void feedPlacementLoadsTheStandInMaterialAndWinNoticeFiresWinTracker() throws Exception {
        AdSourceAdapter adapter = registry.create("api", WbtAdType.FEED);
        AdSession session = session("10001", WbtAdType.FEED);
        AdCandidate candidate = (AdCandidate) load(adapter, session, supplier("10001", WbtAdType.FEED));
        AdMaterial material = (AdMaterial) candidate.material;
        assertEquals(SourceType.API, candidate.sourceType);
        assertTrue(candidate.loadedAd.canRenderByWbt);
        assertEquals(material, candidate.loadedAd.material);
        // The strategy price 100 and the advertiser price 120 come from the stubs/data files and
        // are kept apart on the candidate.
        assertEquals(100, candidate.strategyPrice);
        assertEquals(120, candidate.advertiserPrice);
        assertEquals("TelroLin feed ad", material.title);
        assertEquals(standIn.baseUrl() + "/assets/feed.jpg", material.images.get(0).url);
        assertEquals(320, material.images.get(0).width);
        // The tracker URL keeps its __MATERIAL_ID__ and __REQUEST_ID__ macros unreplaced in the
        // parsed material.
        assertEquals(standIn.baseUrl() + "/track/impression?m=__MATERIAL_ID__&r=__REQUEST_ID__", material.impressionTrackers.get(0));
        assertEquals("Stand-in App", material.app.appName);

        // The final price 150 differs from both the strategy price 100 and the advertiser price
        // 120. The win URL's p=150 therefore shows the notice carries finalPrice.
        candidate.finalPrice = 150;
        session.winner = candidate;
        ((BiddingResultNotifier) adapter).onBiddingWin(session, candidate, Collections.emptyList());
        // The tracker is hit on another thread, so the test waits up to 10 s for the log. The
        // exact list comparison means exactly one hit.
        LoopbackServer.eventually(() -> !standIn.log.isEmpty());
        assertEquals(Collections.singletonList("/track/win?m=m-10001&p=150"), standIn.log);
    }

    @Test
    public void placementWithoutAdGivesNoFill() throws Exception {
        // Placement 10099 has a strategy but no ad in the stub data, which the adapter reports as
        // SOURCE_NO_FILL.
        Object result = load(registry.create("api", WbtAdType.FEED), session("10099", WbtAdType.FEED), supplier("10099", WbtAdType.FEED));
        assertEquals(WbtErrorCode.SOURCE_NO_FILL, ((WbtError) result).code);
    }

    @Test
    public void malformedOrFailedAnswersAreErrors() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // A bare supplier with only the api_url extra, so no strategy fetch is needed.
            SupplierConfig supplier = new SupplierConfig();
            supplier.extras.put("api_url", server.url("/ad"));
            // images is a string where a list is expected, which gives MATERIAL_PARSE_FAILED
            // rather than a load failure.
            server.responseBody = "{\"title\":\"x\",\"images\":\"not a list\"}";
            Object malformed = load(registry.create("api", WbtAdType.FEED), session("10001", WbtAdType.FEED), supplier);
            assertEquals(WbtErrorCode.MATERIAL_PARSE_FAILED, ((WbtError) malformed).code);
            // The same body with status 500 gives SOURCE_LOAD_FAILED, so the status is judged
            // before the body is parsed.
            server.status = 500;
            Object failed = load(registry.create("api", WbtAdType.FEED), session("10001", WbtAdType.FEED), supplier);
            assertEquals(WbtErrorCode.SOURCE_LOAD_FAILED, ((WbtError) failed).code);
            // requests.get(0) is the first, malformed call. Its query carries the placement id, ad
            // type and a request id.
            assertTrue(server.requests.get(0).uri.startsWith("/ad?placementId=10001&adType=FEED&requestId="));
        }
    }
}
