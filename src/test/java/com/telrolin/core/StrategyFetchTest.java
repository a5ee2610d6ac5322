/*
 * Tests RemoteStrategyRepository against a LoopbackServer. Each test builds a repository whose
 * strategy URL points at the server and whose FileStrategyCache lives in a per-test temporary
 * folder. It then turns the asynchronous load into a blocking call and checks the resulting
 * PlacementStrategy or WbtError. The server is started before each test and closed after it, and
 * the shared cache folder lets a second repository read what the first one stored.
 */
package com.telrolin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.telrolin.LoopbackServer;
import com.telrolin.core.strategy.FileStrategyCache;
import com.telrolin.core.strategy.PlacementStrategy;
import com.telrolin.core.strategy.RemoteStrategyRepository;
import com.telrolin.core.strategy.SourceType;
import com.telrolin.core.strategy.StrategyCallback;
import com.telrolin.network.HttpStrategyTransport;
import com.telrolin.sdk.WbtAdType;
import com.telrolin.sdk.WbtConsentConfig;
import com.telrolin.sdk.WbtError;
import com.telrolin.sdk.WbtErrorCode;
import com.telrolin.sdk.WbtInitConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Fetching a placement strategy over HTTP, as the SDK joins the strategy parts. */
@RunWith(RobolectricTestRunner.class)
public class StrategyFetchTest {
    /**
     * TemporaryFolder gives each test its own empty cache root, so strategies persisted by one
     * test never answer loads in another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private LoopbackServer server;

    @Before
    public void startServer() throws Exception {
        server = new LoopbackServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Builds a fresh repository on each call; every one shares temp.getRoot() as its cache
     * directory, so a later repository can read what an earlier one persisted.
     */
    private RemoteStrategyRepository repository() {
        WbtInitConfig config = new WbtInitConfig.Builder().appId("app").token("tok")
                .strategyUrl(server.url("/strategy"))
                .consent(WbtConsentConfig.fromLegacy(true)).build();
        return new RemoteStrategyRepository(RuntimeEnvironment.getApplication(), config,
                new HttpStrategyTransport(), new FileStrategyCache(temp.getRoot()));
    }

    /**
     * Whichever of onSuccess or onError fires stores its argument and releases the latch, so the
     * caller gets back either a PlacementStrategy or a WbtError and casts it to what the test
     * expects.
     */
    private Object load(RemoteStrategyRepository repository, String placementId) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        repository.load(placementId, WbtAdType.SPLASH, new StrategyCallback() {
            @Override
            public void onSuccess(PlacementStrategy strategy) {
                result.set(strategy);
                done.countDown();
            }

            @Override
            public void onError(WbtError error) {
                result.set(error);
                done.countDown();
            }
        });
        // Fails the test instead of hanging if neither callback runs within 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result.get();
    }

    @Test
    public void fetchesParsesAndPersistsStrategy() throws Exception {
        // The strategy sits under "data" with one mapping entry; its channelCode "api" is expected
        // to become SourceType.API, and its extras map is expected to be carried through as is.
        server.responseBody = "{\"data\":{\"adType\":2,\"mediaSiteId\":\"10001\",\"pc\":5,"
                + "\"mapping\":[{\"channelCode\":\"api\",\"upstreamSiteId\":\"up-1\",\"extras\":{\"api_url\":\"u\"}}]}}";
        PlacementStrategy strategy = (PlacementStrategy) load(repository(), "10001");
        assertEquals(WbtAdType.SPLASH, strategy.adType);
        assertEquals(1, strategy.suppliers.size());
        assertEquals(SourceType.API, strategy.suppliers.get(0).sourceType);
        assertEquals("up-1", strategy.suppliers.get(0).upstreamPlacementId);
        assertEquals("u", strategy.suppliers.get(0).extras.get("api_url"));
        // A new repository over the same cache directory answers from disk.
        PlacementStrategy cached = (PlacementStrategy) load(repository(), "10001");
        assertNotNull(cached);
        // Only the first load reached the server, so the second was served from the file cache,
        // which proves the first load persisted the strategy.
        assertEquals(1, server.requests.size());
    }

    @Test
    public void serverErrorAndMissingMappingFail() throws Exception {
        // With a 500 status and a JSON error body, the expected message joins the status with the
        // body's code and msg fields.
        server.status = 500;
        server.responseBody = "{\"code\":\"E1\",\"msg\":\"bad\"}";
        WbtError error = (WbtError) load(repository(), "10002");
        assertEquals(WbtErrorCode.STRATEGY_REQUEST_FAILED, error.code);
        assertEquals("strategy http failed: 500 code=E1 msg=bad", error.message);

        server.status = 200;
        // A 200 response with no mapping array must fail as STRATEGY_EMPTY rather than succeed
        // with an empty supplier list.
        server.responseBody = "{\"adType\":2,\"mediaSiteId\":\"10003\"}";
        assertEquals(WbtErrorCode.STRATEGY_EMPTY, ((WbtError) load(repository(), "10003")).code);
    }
}
