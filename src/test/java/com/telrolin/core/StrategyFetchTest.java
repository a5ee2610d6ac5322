package com.telrolin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;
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

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** Fetching a placement strategy over HTTP, as the SDK joins the strategy parts. */
@RunWith(RobolectricTestRunner.class)
public class StrategyFetchTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    private volatile int status = 200;
    private volatile String body;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/strategy", exchange -> {
            hits.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private RemoteStrategyRepository repository() {
        WbtInitConfig config = new WbtInitConfig.Builder().appId("app").token("tok")
                .strategyUrl("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                        + server.getAddress().getPort() + "/strategy")
                .consent(WbtConsentConfig.fromLegacy(true)).build();
        return new RemoteStrategyRepository(RuntimeEnvironment.getApplication(), config,
                new HttpStrategyTransport(), new FileStrategyCache(temp.getRoot()));
    }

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
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result.get();
    }

    @Test
    public void fetchesParsesAndPersistsStrategy() throws Exception {
        body = "{\"data\":{\"adType\":2,\"mediaSiteId\":\"10001\",\"pc\":5,"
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
        assertEquals(1, hits.get());
    }

    @Test
    public void serverErrorAndMissingMappingFail() throws Exception {
        status = 500;
        body = "{\"code\":\"E1\",\"msg\":\"bad\"}";
        WbtError error = (WbtError) load(repository(), "10002");
        assertEquals(WbtErrorCode.STRATEGY_REQUEST_FAILED, error.code);
        assertEquals("strategy http failed: 500 code=E1 msg=bad", error.message);

        status = 200;
        body = "{\"adType\":2,\"mediaSiteId\":\"10003\"}";
        assertEquals(WbtErrorCode.STRATEGY_EMPTY, ((WbtError) load(repository(), "10003")).code);
    }
}
