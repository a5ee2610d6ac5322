/*
 * Exercises DefaultRenderEngine.render for feed, interstitial, splash, reward-video and
 * full-screen-video ads, and checks that an image-only style without an image is refused. Each
 * RenderedAd goes into a 1080x1920 container inside a Robolectric activity. A LoopbackServer
 * serves a 4096-byte body at /video.mp4 and the Base64-decoded PNG constant at /a.png, and
 * RecordingRenderCallback collects the events each ad reports. Helpers build requests and
 * materials, show an ad the way the SDK presents it, and search the view tree by type or text
 * prefix. tearDown closes the server and resets VideoCacheRegistry.provider to null, so each test
 * starts without a video cache provider.
 */
package com.telrolin.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.telrolin.LoopbackServer;
import com.telrolin.MainLooper;
import com.telrolin.core.WbtException;
import com.telrolin.core.video.VideoCacheRegistry;
import com.telrolin.sdk.WbtAdStyle;
import com.telrolin.sdk.WbtAdType;
import com.telrolin.sdk.WbtErrorCode;
import com.telrolin.video.WbtVideoDiskCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/** DefaultRenderEngine.render as the SDK calls it, with the native views of ApiAdViewFactory. */
@RunWith(RobolectricTestRunner.class)
public class RenderEngineTest {
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR42mPwmnATiBggFAAtZgbN14C2jQAAAABJRU5ErkJggg==";
    private final DefaultRenderEngine engine = new DefaultRenderEngine();
    private final RecordingRenderCallback callback = new RecordingRenderCallback();
    private Activity activity;
    private FrameLayout container;
    private LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container, new ViewGroup.LayoutParams(1080, 1920));
        server = new LoopbackServer();
        server.files.put("/video.mp4", new byte[4096]);
        server.files.put("/a.png", Base64.getDecoder().decode(PNG));
    }

    @After
    public void tearDown() {
        server.close();
        VideoCacheRegistry.provider = null;
    }

    private RenderRequest request(WbtAdType type, AdMaterial material) {
        RenderRequest request = new RenderRequest();
        request.adType = type;
        request.material = material;
        request.activity = activity;
        request.container = container;
        request.callback = callback;
        return request;
    }

    private AdMaterial material(String title, String... images) {
        AdMaterial material = new AdMaterial();
        material.title = title;
        for (String url : images) {
            ImageAsset image = new ImageAsset();
            image.url = url;
            material.images.add(image);
        }
        return material;
    }

    private AdMaterial videoMaterial() {
        AdMaterial material = material("Video");
        material.video = new VideoAsset();
        material.video.url = server.url("/video.mp4");
        return material;
    }

    /**
     * Renders, attaches the view, runs the optional showAction, then drains the main looper so
     * work posted while showing has run before the test asserts.
     */
    private RenderedAd show(RenderRequest request) {
        RenderedAd ad = engine.render(request);
        container.addView(ad.view);
        if (ad.showAction != null) {
            ad.showAction.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ad;
    }

    /**
     * Polls through MainLooper.until until the callback has recorded the event, and on failure
     * reports the events seen so far.
     */
    private void awaitEvent(String event) throws InterruptedException {
        assertTrue(callback.events + " lacks " + event, MainLooper.until(() -> callback.events.contains(event)));
    }

    /**
     * Depth-first collection of every view of the given type, the root included, in child order.
     */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * Returns the first TextView whose text starts with the prefix; Button extends TextView, so
     * buttons are found too. Matching by prefix lets the splash skip label be found while its
     * trailing count changes.
     */
    private static TextView withText(View root, String prefix) {
        for (TextView view : find(root, TextView.class)) {
            if (view.getText().toString().startsWith(prefix)) {
                return view;
            }
        }
        throw new AssertionError("no view with text " + prefix);
    }

    @Test
    public void feedCardShowsImageAndTitleAndReportsTouchClicks() throws Exception {
        RenderedAd ad = show(request(WbtAdType.FEED, material("Hello", server.url("/a.png"))));
        assertEquals(WbtAdStyle.SINGLE_IMAGE_CARD, ad.style);
        assertEquals(1, find(ad.view, ImageView.class).size());
        assertNotNull(withText(ad.view, "Hello"));
        awaitEvent("imageLoaded 1,1,0");

        // A down at (40,50) and an up at (42,51) 50 ms later counts as a click; the reported
        // AdTouchInfo keeps the down x of 40 and the up y of 51.
        long now = SystemClock.uptimeMillis();
        ad.view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40f, 50f, 0));
        ad.view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 42f, 51f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the last event is checked, because the image-load event was recorded before the
        // click.
        assertEquals(Arrays.asList("clickTouch"), callback.events.subList(callback.events.size() - 1, callback.events.size()));
        assertEquals(40f, callback.lastTouch.downX, 0.01f);
        assertEquals(51f, callback.lastTouch.upY, 0.01f);

        // maxHeightScreenRatio 0 lifts the height cap, so this uncapped render must come out
        // taller than the first ad, which shows the first render was capped.
        RenderRequest uncapped = request(WbtAdType.FEED, material("Hello", server.url("/a.png")));
        uncapped.sizePolicy = new RenderSizePolicy();
        uncapped.sizePolicy.maxHeightScreenRatio = 0f;
        assertTrue(engine.render(uncapped).size.heightPx > ad.size.heightPx);
    }

    @Test
    public void interstitialCloseControlCloses() {
        RenderedAd ad = show(request(WbtAdType.INTERSTITIAL, material("Dialog", server.url("/a.png"))));
        assertEquals(WbtAdStyle.DIALOG_IMAGE_CARD, ad.style);
        ((Button) withText(ad.view, "关闭")).performClick();
        assertEquals("close", callback.events.get(callback.events.size() - 1));
    }

    @Test
    public void splashCountsDownToTimeOverAndSkips() {
        RenderedAd ad = show(request(WbtAdType.SPLASH, material("Splash", server.url("/a.png"))));
        // The count starts at 5 and reads 3 after 2.1 s, so it drops once per second; after a
        // further 3 s, 5.1 s in all, it has passed zero and timeOver has fired.
        assertEquals("跳过 5", withText(ad.view, "跳过").getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("跳过 3", withText(ad.view, "跳过").getText().toString());
        assertFalse(callback.events.contains("timeOver"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(callback.events.contains("timeOver"));

        // A second splash shares the same callback; clicking its skip label must add a "skip"
        // event.
        RenderedAd second = show(request(WbtAdType.SPLASH, material("Splash", server.url("/a.png"))));
        withText(second.view, "跳过").performClick();
        assertTrue(callback.events.contains("skip"));
    }

    @Test
    public void rewardVideoCompletionEarnsReward() {
        RenderedAd ad = show(request(WbtAdType.REWARD_VIDEO, videoMaterial()));
        assertEquals(WbtAdStyle.FULL_SCREEN_VIDEO, ad.style);
        ShadowVideoView video = shadowOf(find(ad.view, VideoView.class).get(0));
        assertEquals(server.url("/video.mp4"), video.getVideoURIString());
        // Preparing reports videoStart, and completion reports videoComplete and then reward, in
        // that order, after which the close control is visible.
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(Arrays.asList("videoStart", "videoComplete", "reward"), callback.events);
        assertEquals(View.VISIBLE, withText(ad.view, "关闭").getVisibility());
    }

    @Test
    public void cachedVideoPlaysFromTheDiskCache() throws Exception {
        // With the disk cache installed, the video ends up played from a file path under the
        // activity cache directory instead of the server URL. The path is set asynchronously, so
        // the test polls for it, and videoCached is recorded before videoStart.
        WbtVideoDiskCache.install();
        RenderedAd ad = show(request(WbtAdType.FULLSCREEN_VIDEO, videoMaterial()));
        ShadowVideoView video = shadowOf(find(ad.view, VideoView.class).get(0));
        assertTrue(MainLooper.until(() -> video.getVideoPath() != null));
        assertTrue(video.getVideoPath().startsWith(activity.getCacheDir().getPath()));
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(Arrays.asList("videoCached", "videoStart"), callback.events);
    }

    @Test
    public void imageOnlyCardWithoutImageIsRefused() {
        // Requesting IMAGE_ONLY_CARD for material with no images must make render throw
        // WbtException with MATERIAL_PARSE_FAILED instead of returning an ad.
        RenderRequest request = request(WbtAdType.FEED, material("No image"));
        request.requestedStyle = WbtAdStyle.IMAGE_ONLY_CARD;
        try {
            engine.render(request);
            fail("expected MATERIAL_PARSE_FAILED");
        } catch (WbtException expected) {
            assertEquals(WbtErrorCode.MATERIAL_PARSE_FAILED, expected.error.code);
        }
    }
}
