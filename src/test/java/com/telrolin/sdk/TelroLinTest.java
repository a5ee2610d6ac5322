/*
 * Drives the public TelroLin calls the way a host app would, inside Robolectric, against an
 * AdPlatformStandIn server that serves ads from stubs/data and logs every tracker and report
 * request. One Recorder implements all the callback interfaces and appends each event name to
 * heard, keeping the last loaded ad and the last error as well. Tests assert on that list and on
 * the server's request log. setUp clears the static orchestrator and starts a fresh server, and
 * tearDown stops it, so no test sees another test's SDK state or log. Waits are conditions handed
 * to MainLooper.until or passTimeUntil, and a false result fails with the heard events and the log
 * in the message.
 */
package com.telrolin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.telrolin.MainLooper;
import com.telrolin.render.api.ApiAdViewFactory;
import com.telrolin.stubs.AdPlatformStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The SDK as a host calls it, against the ad platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TelroLinTest {
    private AdPlatformStandIn standIn;
    private Activity activity;
    private FrameLayout container;
    /**
     * Event names in arrival order. A copy-on-write list lets the await lambdas iterate it while
     * callbacks append to it.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Set by onLoaded and volatile, so the test thread's polling sees a write made on another
     * thread.
     */
    private volatile WbtAd loaded;
    /**
     * Overwritten by each onError, so synchronous assertions on error.code read the most recent
     * failure.
     */
    private volatile WbtError error;

    /** Records every callback by name. */
    private final class Recorder implements WbtRewardCallback, WbtSplashCallback, WbtFeedCallback, WbtAdPreloadCallback,
            WbtInitCallback {
        @Override public void onLoaded(WbtAd ad) { loaded = ad; heard.add("onLoaded"); }
        @Override public void onShow(WbtAd ad) { heard.add("onShow"); }
        @Override public void onClick(WbtAd ad) { heard.add("onClick"); }
        @Override public void onClose(WbtAd ad) { heard.add("onClose"); }
        /**
         * The code is appended in its string form, so tests wait on strings such as "onError
         * SOURCE_NO_FILL".
         */
        @Override public void onError(WbtError e) { error = e; heard.add("onError " + e.code); }
        @Override public void onVideoComplete(WbtAd ad) { heard.add("onVideoComplete"); }
        @Override public void onVideoSkip(WbtAd ad) { heard.add("onVideoSkip"); }
        @Override public void onSkip(WbtAd ad) { heard.add("onSkip"); }
        @Override public void onTimeOver(WbtAd ad) { heard.add("onTimeOver"); }
        @Override public void onFinish() { heard.add("onFinish"); }
        /**
         * The style is appended by its string form, giving for example "onStyleApplied
         * THREE_IMAGE_CARD".
         */
        @Override public void onStyleApplied(WbtAdStyle style) { heard.add("onStyleApplied " + style); }
        /**
         * For example, "progress 2 3/3" records the image at index 2 with 3 of its 3 units loaded.
         */
        @Override public void onImageLoadProgress(int index, int loaded, int total) { heard.add("progress " + index + " " + loaded + "/" + total); }
        @Override public void onImageLoadCompleted(int index, int width, int height) { heard.add("completed " + index + " " + width + "x" + height); }
        @Override public void onReward(WbtReward reward) { heard.add("onReward " + reward.rewardName + " " + reward.rewardAmount); }
        /**
         * The preload success and the init success are separate overloads, so they are recorded as
         * "preloaded ID" and as "init".
         */
        @Override public void onSuccess(String placementId, WbtAdType adType) { heard.add("preloaded " + placementId); }
        @Override public void onSuccess() { heard.add("init"); }
    }

    /**
     * The same instance is passed wherever any of the callback types is expected.
     */
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        // The SDK keeps its orchestrator in a static field. Without this reset, a previous test's
        // init would carry over, and the first load in initChecksTheConfigAndLoadsNeedInit would
        // not fail with INIT_NOT_READY.
        TelroLin.orchestrator = null;
        // Port 0 lets the server bind any free loopback port, and baseUrl reports the port it got.
        // The data path is relative to the working directory.
        standIn = new AdPlatformStandIn(0, Paths.get("stubs/data"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        // The container becomes the activity's content, so ads placed without a container end up
        // next to it under android.R.id.content.
        activity.setContentView(container);
    }

    @After
    public void tearDown() {
        // Stops the server so its port and threads do not outlive the test.
        standIn.close();
    }

    /**
     * Returns a builder rather than a config, so a test can override one field, such as the token,
     * before build.
     */
    private WbtInitConfig.Builder config() {
        return new WbtInitConfig.Builder().appId("app-1").token("token-1")
                .strategyUrl(standIn.baseUrl() + "/strategy").consent(WbtConsentConfig.fromLegacy(true));
    }

    private void init() {
        heard.clear();
        TelroLin.init(activity, config().build(), recorder);
        // Asserted with no wait: in this mode the init callback must already have fired when init
        // returns.
        assertEquals("[init]", heard.toString());
        // Cleared again so that later assertions only see events caused by the test body.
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

    /** Waits for a tracker hit, then checks that no second one follows. */
    private void awaitOnce(String uri) throws InterruptedException {
        // Matches by prefix, so a path such as "/track/win" matches the first hit with any query
        // string.
        await(() -> standIn.log.stream().anyMatch(hit -> hit.startsWith(uri)));
        // Gives a duplicate hit 300 ms to arrive before the count is taken. The count must then be
        // exactly 1.
        Thread.sleep(300);
        assertEquals(1, standIn.log.stream().filter(hit -> hit.startsWith(uri)).count());
    }

    /** Lets the exposure tracker's checks run while its one second of visibility passes. */
    private void awaitShown() throws InterruptedException {
        assertTrue("not shown, heard " + heard, MainLooper.passTimeUntil(() -> heard.contains("onShow")));
    }

    @Test
    public void initChecksTheConfigAndLoadsNeedInit() {
        TelroLin.load(request("10001", WbtAdType.FEED).build(), recorder);
        // The refusal is delivered synchronously, so the error field is read without waiting.
        assertEquals(WbtErrorCode.INIT_NOT_READY, error.code);
        // A whitespace-only token counts as empty, and init reports TOKEN_EMPTY.
        TelroLin.init(activity, config().token(" ").build(), recorder);
        assertEquals(WbtErrorCode.TOKEN_EMPTY, error.code);
        init();
        // After a successful init, a null request is reported as UNKNOWN rather than as a thrown
        // exception.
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
        // The impression hit must carry both the creative key and the request id of the loaded ad.
        await(() -> standIn.log.stream().anyMatch(uri -> uri.startsWith("/track/impression?m=m-10001&r=" + loaded.getRequestId())));

        // The feed ad renders as the container's first and only child.
        View adView = container.getChildAt(0);
        assertTrue(adView.performClick());
        awaitHeard("onClick");
        // The click must launch an ACTION_VIEW intent for the landing page served by the same
        // server.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(standIn.baseUrl() + "/assets/landing.html", opened.getDataString());
        await(() -> standIn.log.stream().anyMatch(uri -> uri.startsWith("/track/click?m=m-10001")));
        // Checked without waiting: by the time the click hit is logged, the win hit must already
        // be there.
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
        // Placement 10099 has no ad file, so the server answers 204 and the SDK reports no fill.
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
        // The load uses up the preloaded ad, so the placement no longer counts as preloaded.
        assertFalse(TelroLin.isPreloaded("10005", WbtAdType.INTERSTITIAL));
        assertEquals(WbtAdStyle.DIALOG_IMAGE_CARD, loaded.getStyle());
        // Preload and load together must report a single win.
        awaitOnce("/track/win");
    }

    @Test
    public void rewardVideoCompletionRewardsTheUser() throws Exception {
        init();
        // The reward name and amount given in the request come back in onReward as "coins 5".
        TelroLin.loadAndShow(request("10004", WbtAdType.REWARD_VIDEO).reward("coins", 5).build(), recorder);
        awaitHeard("onLoaded");
        // No container was given, so the ad is added under the activity's content view.
        ViewGroup content = activity.findViewById(android.R.id.content);
        VideoView video = find(content);
        assertNotNull(video);
        ShadowVideoView shadow = shadowOf(video);
        // Robolectric plays no media, so the shadow's listeners are called directly to simulate
        // preparing the video and playing it to the end.
        shadow.getOnPreparedListener().onPrepared(new MediaPlayer());
        shadow.getOnCompletionListener().onCompletion(null);
        awaitHeard("onReward coins 5");
        // The completion event must come before the reward.
        assertTrue(heard.indexOf("onVideoComplete") < heard.indexOf("onReward coins 5"));

        // The player finished before the exposure second: its reports wait for SHOW.
        assertFalse(heard.contains("onShow"));
        awaitShown();
        // Waits for the report hit that follows the show, then checks the video start and complete
        // trackers held back until then.
        await(() -> standIn.log.stream().anyMatch(uri -> uri.startsWith("/report?t=34")));
        assertTrue(standIn.log.contains("/track/video-start?m=m-10004"));
        assertTrue(standIn.log.contains("/track/video-complete?m=m-10004"));
    }

    @Test
    public void skippedRewardVideoShowsItsCloseControlAndClosesOnce() throws Exception {
        init();
        TelroLin.loadAndShow(request("10004", WbtAdType.REWARD_VIDEO).build(), recorder);
        awaitHeard("onLoaded");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Child 0 is the container set in setUp, so the ad view added after it is child 1.
        ApiAdViewFactory.ApiAdView adView = (ApiAdViewFactory.ApiAdView) content.getChildAt(1);
        shadowOf(adView.videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
        awaitShown();
        // Seeks 1.5 s into the video, then passes time until the skip control appears.
        adView.videoView.seekTo(1500);
        assertTrue(MainLooper.passTimeUntil(() -> adView.skipButton.getVisibility() == View.VISIBLE));

        heard.clear();
        adView.skipButton.performClick();
        // The skip click reports onVideoSkip synchronously, before any looper run.
        assertEquals("[onVideoSkip]", heard.toString());
        await(() -> standIn.log.contains("/track/video-skip?m=m-10004"));
        assertEquals(View.VISIBLE, adView.closeButton.getVisibility());
        assertEquals(View.GONE, adView.skipButton.getVisibility());
        adView.closeButton.performClick();
        // The second close click must not report again or fail, even though the view is already
        // gone.
        adView.closeButton.performClick();
        assertEquals("[onVideoSkip, onClose]", heard.toString());
        // An index of -1 shows the ad view was removed from the content.
        assertEquals(-1, content.indexOfChild(adView));
    }

    @Test
    public void videoPlayedToItsEndClosesOnce() throws Exception {
        init();
        TelroLin.loadAndShow(request("10006", WbtAdType.FULLSCREEN_VIDEO).container(container).build(), recorder);
        awaitHeard("onLoaded");
        ApiAdViewFactory.ApiAdView adView = (ApiAdViewFactory.ApiAdView) container.getChildAt(0);
        shadowOf(adView.videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
        awaitShown();
        heard.clear();
        // Simulates the end of playback. The following pair of close clicks must produce one
        // onClose and one close tracker hit.
        shadowOf(adView.videoView).getOnCompletionListener().onCompletion(null);
        adView.closeButton.performClick();
        adView.closeButton.performClick();
        assertEquals("[onVideoComplete, onClose]", heard.toString());
        awaitOnce("/track/close?m=m-10006");
    }

    @Test
    public void skippedSplashEndsAtOnce() throws Exception {
        init();
        TelroLin.loadAndShow(request("10002", WbtAdType.SPLASH).container(container).build(), recorder);
        awaitShown();
        heard.clear();
        ((ApiAdViewFactory.ApiAdView) container.getChildAt(0)).skipButton.performClick();
        // Runs the main looper 6 s past the skip, so any countdown would have fired. The list
        // shows no onTimeOver.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("[onClose, onSkip, onFinish]", heard.toString());
        awaitOnce("/track/close?m=m-10002");
    }

    @Test
    public void threeImageCardReportsImageLoadingAndItsAppliedStyle() throws Exception {
        init();
        // The extra asks for the three-image card style on a FEED_LIST load.
        TelroLin.load(request("10010", WbtAdType.FEED_LIST).container(container)
                .extra("render_feed_style", "THREE_IMAGE_CARD").build(), recorder);
        awaitHeard("onLoaded");
        loaded.show();
        // Waits for the last image, at index 2, to complete, then checks its progress and the
        // applied style.
        awaitHeard("completed 2 320x180");
        assertTrue(heard.toString(), heard.contains("progress 2 3/3"));
        assertTrue(heard.contains("onStyleApplied THREE_IMAGE_CARD"));
    }

    @Test
    public void unregisteredNativeViewIsNoLongerClickable() throws Exception {
        init();
        // APP_NATIVE mode is used with no container: the host builds the views and binds them
        // below.
        TelroLin.load(request("10001", WbtAdType.FEED).renderMode(WbtRenderMode.APP_NATIVE).build(), recorder);
        awaitHeard("onLoaded");
        LinearLayout card = new LinearLayout(activity);
        TextView label = new TextView(activity);
        label.setText(loaded.getNativeAdData().getAdLabel());
        TextView advertiser = new TextView(activity);
        advertiser.setText(loaded.getNativeAdData().getAdvertiserName());
        Button action = new Button(activity);
        card.addView(label);
        card.addView(advertiser);
        card.addView(action);
        container.addView(card);
        assertTrue(loaded.registerNativeView(new WbtNativeAdViewBinding.Builder().exposureView(card)
                .adLabelView(label).advertiserInfoView(advertiser).clickableView(action).build()));
        // Idling runs any work the registration posted, so the first click is handled as
        // registered.
        shadowOf(Looper.getMainLooper()).idle();
        action.performClick();
        loaded.unregisterNativeView();
        shadowOf(Looper.getMainLooper()).idle();
        action.performClick();
        // Only the click made before unregisterNativeView may be reported.
        assertEquals(1, heard.stream().filter("onClick"::equals).count());
    }

    @Test
    public void companionClickOpensItsClickThroughUrl() throws Exception {
        init();
        TelroLin.loadAndShow(request("10007", WbtAdType.CONTENT_VIDEO).container(container).build(), recorder);
        awaitHeard("onLoaded");
        ((ApiAdViewFactory.ApiAdView) container.getChildAt(0)).companionView.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(standIn.baseUrl() + "/assets/landing.html?companion=c-10007", opened.getDataString());
    }

    @Test
    public void withdrawnConsentStopsLoads() throws Exception {
        init();
        TelroLin.withdrawConsent();
        TelroLin.load(request("10001", WbtAdType.FEED).container(container).build(), recorder);
        // After consent is withdrawn, a load is refused with PRIVACY_CONSENT_WITHDRAWN.
        awaitHeard("onError PRIVACY_CONSENT_WITHDRAWN");
    }

    /**
     * Depth-first search that returns the first VideoView at or under view, or null when there is
     * none.
     */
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
