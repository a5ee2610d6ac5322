/*
 * Turns on SDK V2 test mode with its base URL on an AdPlatformStandIn server, then checks the
 * session, config caching, placement policy, preloading and event reporting through TelroLin. The
 * session and config stores are static, so setUp clears the session store and the orchestrator,
 * and tearDown clears the config store. online() fakes the device's connectivity through
 * Robolectric's ConnectivityManager shadow. age() re-saves the cached config with an earlier fetch
 * time, so tests can make it stale without waiting.
 */
package com.telrolin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.FrameLayout;

import com.telrolin.MainLooper;
import com.telrolin.core.protocol.SdkV2ConfigStore;
import com.telrolin.core.protocol.SdkV2SessionStore;
import com.telrolin.protocol.v2.WbtSdkV2Android;
import com.telrolin.stubs.AdPlatformStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** SDK V2 mode as a host turns it on, against the stand-in's V2 endpoints. */
@RunWith(RobolectricTestRunner.class)
public class TelroLinV2Test {
    private AdPlatformStandIn standIn;
    private Activity activity;
    private FrameLayout container;
    private final List<String> heard = new CopyOnWriteArrayList<>();

    /**
     * Implements only the callbacks these tests check.
     */
    private final class Recorder implements WbtAdCallback, WbtAdPreloadCallback, WbtInitCallback, WbtStrategyPreloadCallback {
        @Override public void onLoaded(WbtAd ad) { heard.add("onLoaded"); }
        @Override public void onShow(WbtAd ad) { heard.add("onShow"); }
        @Override public void onError(WbtError e) { heard.add("onError " + e.code); }
        /**
         * Records the ad type too, so a strategy preload and an ad preload can be told apart, for
         * example "preloaded 10002 SPLASH".
         */
        @Override public void onSuccess(String placementId, WbtAdType adType) { heard.add("preloaded " + placementId + " " + adType); }
        @Override public void onSuccess() { heard.add("init"); }
    }

    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        TelroLin.orchestrator = null;
        SdkV2SessionStore.clear();
        standIn = new AdPlatformStandIn(0, Paths.get("stubs/data"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    @After
    public void tearDown() {
        standIn.close();
        SdkV2ConfigStore.clear();
    }

    /**
     * Unlike the legacy mode, V2 init waits on the session request over HTTP, so this overload
     * waits for the init callback.
     */
    private void init() throws InterruptedException {
        init("example-token");
        awaitHeard("init");
        heard.clear();
    }

    /**
     * Does not wait, so a test can expect an init error instead of success.
     */
    private void init(String token) {
        heard.clear();
        TelroLin.init(activity, new WbtInitConfig.Builder().appId("example-app").token(token)
                .sdkV2Enabled(true).sdkV2TestMode(true).sdkV2BaseUrl(standIn.baseUrl())
                .reportUrl(standIn.baseUrl() + "/report").consent(WbtConsentConfig.fromLegacy(true)).build(), recorder);
    }

    /** Sets whether the device's active network has validated internet. */
    private void online(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            // With online false, the capabilities stay empty, so the active network reports no
            // internet.
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        if (online) {
            // Only when going online are the registered network callbacks told, so listeners in
            // the SDK can react at once.
            for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
                callback.onAvailable(manager.getActiveNetwork());
            }
        }
    }

    /** Makes the cached config look fetched ms earlier. */
    private static void age(long ms) {
        long now = System.currentTimeMillis();
        // Saves the current runtime config with a fetch time ms in the past, for example now minus
        // 250000 for a config fetched 250 s ago.
        SdkV2ConfigStore.save(SdkV2ConfigStore.runtime(now), now - ms);
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        assertTrue("not reached, heard " + heard + " log " + standIn.log, MainLooper.until(done));
    }

    private void awaitHeard(String event) throws InterruptedException {
        await(() -> heard.contains(event));
    }

    private WbtAdRequest.Builder request(String placementId, WbtAdType type) {
        return new WbtAdRequest.Builder().activity(activity).placementId(placementId).adType(type);
    }

    @Test
    public void publishedSplashLoadsShowsAndReportsItsEventsOnceOnline() throws Exception {
        // online(false) only changes what ConnectivityManager reports. Loopback HTTP still works,
        // so init succeeds.
        online(false);
        init();
        assertTrue(SdkV2SessionStore.current().isUsable(System.currentTimeMillis()));
        assertEquals("v1", SdkV2ConfigStore.currentVersion(System.currentTimeMillis()));
        // The first fetch asks with an empty config version and gets the full config.
        assertTrue(standIn.log.contains("/v2/config?configVersion= full"));

        TelroLin.loadAndShow(request("10002", WbtAdType.SPLASH).container(container).build(), recorder);
        awaitHeard("onLoaded");
        assertTrue(MainLooper.passTimeUntil(() -> heard.contains("onShow")));
        Thread.sleep(300);
        // While offline, no event may reach the server, even 300 ms after the show.
        assertTrue(standIn.v2Events.isEmpty());
        online(true);
        // Going online must deliver the held impression for the splash placement.
        await(() -> standIn.v2Events.stream().anyMatch(event -> "10002".equals(event.getPlacementId())
                && event.getEventType() == WbtSdkV2Android.EventType.EVENT_TYPE_IMPRESSION
                && event.getAdFormat() == WbtSdkV2Android.AdFormat.AD_FORMAT_SPLASH));
    }

    @Test
    public void unpublishedPlacementIsRefusedByThePolicy() throws Exception {
        init();
        TelroLin.load(request("10099", WbtAdType.FEED).container(container).build(), recorder);
        // 10099 is absent from the published config, so the policy refuses it as
        // PLACEMENT_ID_INVALID.
        awaitHeard("onError PLACEMENT_ID_INVALID");
    }

    @Test
    public void unchangedConfigIsRefreshedAsNotModifiedAndServesStaleWhenTheServerIsDown() throws Exception {
        init();
        age(250_000L);
        init();
        // A re-init asks with the cached v1, and the server answers not-modified. The version
        // stays v1.
        assertTrue(standIn.log.toString(), standIn.log.contains("/v2/config?configVersion=v1 not-modified"));
        assertEquals("v1", SdkV2ConfigStore.currentVersion(System.currentTimeMillis()));

        age(301_000L);
        // The server is stopped and the config aged 301 s before the next init, and the load then
        // ends in SOURCE_LOAD_FAILED.
        standIn.close();
        init();
        TelroLin.load(request("10002", WbtAdType.SPLASH).container(container).build(), recorder);
        awaitHeard("onError SOURCE_LOAD_FAILED");
    }

    @Test
    public void loadAfterTheConfigWentStaleRefreshesItFirst() throws Exception {
        init();
        long now = System.currentTimeMillis();
        // A 1 s TTL saved 2 s ago makes the cached config stale, so the load must refresh it
        // first.
        SdkV2ConfigStore.save(SdkV2ConfigStore.runtime(now).toBuilder().setCacheTtlSeconds(1).build(), now - 2_000L);
        TelroLin.load(request("10002", WbtAdType.SPLASH).container(container).build(), recorder);
        awaitHeard("onLoaded");
        assertTrue(standIn.log.contains("/v2/config?configVersion=v1 not-modified"));
    }

    @Test
    public void reinitWithAnotherTokenDropsTheSession() throws Exception {
        init();
        init("wrong-token");
        // The server checks the session signature against the token stored for example-app, so
        // another token gets 401 and init fails.
        awaitHeard("onError INIT_FAILED");
    }

    @Test
    public void placementsPreload() throws Exception {
        init();
        // Preloads the placement's strategy only, with no ad request.
        TelroLin.preloadStrategy("10002", WbtAdType.SPLASH, recorder);
        awaitHeard("preloaded 10002 SPLASH");
        TelroLin.preload(request("10005", WbtAdType.INTERSTITIAL).build(), recorder);
        awaitHeard("preloaded 10005 INTERSTITIAL");
        assertTrue(TelroLin.isPreloaded("10005", WbtAdType.INTERSTITIAL));
    }
}
