package com.telrolin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.telrolin.MainLooper;
import com.telrolin.stubs.AdPlatformStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The SDK as a host calls it, against the ad platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TelroLinTest {
    private AdPlatformStandIn standIn;
    private Activity activity;
    private FrameLayout container;
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private volatile WbtAd loaded;
    private volatile WbtError error;

    /** Records every callback by name. */
    private final class Recorder implements WbtRewardCallback, WbtSplashCallback, WbtAdPreloadCallback, WbtInitCallback {
        @Override public void onLoaded(WbtAd ad) { loaded = ad; heard.add("onLoaded"); }
        @Override public void onShow(WbtAd ad) { heard.add("onShow"); }
        @Override public void onClick(WbtAd ad) { heard.add("onClick"); }
        @Override public void onClose(WbtAd ad) { heard.add("onClose"); }
        @Override public void onError(WbtError e) { error = e; heard.add("onError " + e.code); }
        @Override public void onVideoComplete(WbtAd ad) { heard.add("onVideoComplete"); }
        @Override public void onReward(WbtReward reward) { heard.add("onReward " + reward.rewardName + " " + reward.rewardAmount); }
        @Override public void onSuccess(String placementId, WbtAdType adType) { heard.add("preloaded " + placementId); }
        @Override public void onSuccess() { heard.add("init"); }
    }

    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        TelroLin.orchestrator = null;
        standIn = new AdPlatformStandIn(0, Paths.get("stubs/data"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    @After
    public void tearDown() {
        standIn.close();
    }

    private WbtInitConfig.Builder config() {
        return new WbtInitConfig.Builder().appId("app-1").token("token-1")
                .strategyUrl(standIn.baseUrl() + "/strategy").consent(WbtConsentConfig.fromLegacy(true));
    }

    private void init() {
        heard.clear();
        TelroLin.init(activity, config().build(), recorder);
        assertEquals("[init]", heard.toString());
        heard.clear();
    }

    private WbtAdRequest.Builder request(String placementId, WbtAdType type) {
        return new WbtAdRequest.Builder().activity(activity).placementId(placementId).adType(type);
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        assertTrue("not reached, heard " + heard + " log " + standIn.log, MainLooper.until(done));
    }

    private void awaitHeard(String event) throws InterruptedException {
        await(() -> heard.contains(event));
    }

    /** Lets the exposure tracker's checks run while its one second of visibility passes. */
    private void awaitShown() throws InterruptedException {
        assertTrue("not shown, heard " + heard, MainLooper.passTimeUntil(() -> heard.contains("onShow")));
    }

    @Test
    public void initChecksTheConfigAndLoadsNeedInit() {
        TelroLin.load(request("10001", WbtAdType.FEED).build(), recorder);
        assertEquals(WbtErrorCode.INIT_NOT_READY, error.code);
        TelroLin.init(activity, config().token(" ").build(), recorder);
        assertEquals(WbtErrorCode.TOKEN_EMPTY, error.code);
        init();
        TelroLin.load(null, recorder);
        assertEquals(WbtErrorCode.UNKNOWN, error.code);
    }

    @Test
    public void feedLoadsShowsAndOpensTheLandingPageOnClick() throws Exception {
        init();
        TelroLin.load(request("10001", WbtAdType.FEED).container(container).build(), recorder);
        awaitHeard("onLoaded");
        assertEquals("m-10001", loaded.getCreativeKey());
        assertEquals("TelroLin feed ad", loaded.getNativeAdData().title);
        loaded.show();
        awaitShown();
        await(() -> standIn.log.stream().anyMatch(uri -> uri.startsWith("/track/impression?m=m-10001&r=" + loaded.getRequestId())));

        View adView = container.getChildAt(0);
        assertTrue(adView.performClick());
        awaitHeard("onClick");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(standIn.baseUrl() + "/assets/landing.html", opened.getDataString());
        await(() -> standIn.log.stream().anyMatch(uri -> uri.startsWith("/track/click?m=m-10001")));
        assertTrue(standIn.log.stream().anyMatch(uri -> uri.startsWith("/track/win?m=m-10001&p=120")));
    }

    @Test
    public void splashWithoutContainerIsRefused() throws Exception {
        init();
        TelroLin.load(request("10002", WbtAdType.SPLASH).build(), recorder);
        awaitHeard("onError CONTAINER_INVALID");
    }

    @Test
    public void placementWithoutAdHasNoFill() throws Exception {
        init();
        TelroLin.load(request("10099", WbtAdType.FEED).container(container).build(), recorder);
        awaitHeard("onError SOURCE_NO_FILL");
    }

    @Test
    public void preloadedWinnerIsReusedByTheNextLoad() throws Exception {
        init();
        TelroLin.preload(request("10005", WbtAdType.INTERSTITIAL).build(), recorder);
        awaitHeard("preloaded 10005");
        assertTrue(TelroLin.isPreloaded("10005", WbtAdType.INTERSTITIAL));
        TelroLin.load(request("10005", WbtAdType.INTERSTITIAL).build(), recorder);
        awaitHeard("onLoaded");
        assertFalse(TelroLin.isPreloaded("10005", WbtAdType.INTERSTITIAL));
        assertEquals(WbtAdStyle.DIALOG_IMAGE_CARD, loaded.getStyle());
        await(() -> standIn.log.stream().anyMatch(uri -> uri.startsWith("/track/win")));
        Thread.sleep(300);
        assertEquals(1, standIn.log.stream().filter(uri -> uri.startsWith("/track/win")).count());
    }

    @Test
    public void rewardVideoCompletionRewardsTheUser() throws Exception {
        init();
        TelroLin.loadAndShow(request("10004", WbtAdType.REWARD_VIDEO).reward("coins", 5).build(), recorder);
        awaitHeard("onLoaded");
        ViewGroup content = activity.findViewById(android.R.id.content);
        VideoView video = find(content);
        assertNotNull(video);
        ShadowVideoView shadow = shadowOf(video);
        shadow.getOnPreparedListener().onPrepared(new MediaPlayer());
        shadow.getOnCompletionListener().onCompletion(null);
        awaitHeard("onReward coins 5");
        assertTrue(heard.indexOf("onVideoComplete") < heard.indexOf("onReward coins 5"));
    }

    @Test
    public void withdrawnConsentStopsLoads() throws Exception {
        init();
        TelroLin.withdrawConsent();
        TelroLin.load(request("10001", WbtAdType.FEED).container(container).build(), recorder);
        awaitHeard("onError PRIVACY_CONSENT_WITHDRAWN");
    }

    private static VideoView find(View view) {
        if (view instanceof VideoView) {
            return (VideoView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                VideoView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
