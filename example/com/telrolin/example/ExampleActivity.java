/*
 * A short host of the SDK: initializes TelroLin against the ad platform (the stand-in by default,
 * at the URL in the system property telrolin.server), installs the MRAID renderer and the video
 * cache, shows a splash ad and, once it finishes, a banner, a feed ad and a reward video, printing
 * every callback it hears.
 */
package com.telrolin.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.telrolin.mraid.WbtMraid;
import com.telrolin.sdk.TelroLin;
import com.telrolin.sdk.WbtAd;
import com.telrolin.sdk.WbtAdRequest;
import com.telrolin.sdk.WbtAdType;
import com.telrolin.sdk.WbtConsentConfig;
import com.telrolin.sdk.WbtError;
import com.telrolin.sdk.WbtInitCallback;
import com.telrolin.sdk.WbtInitConfig;
import com.telrolin.sdk.WbtReward;
import com.telrolin.sdk.WbtRewardCallback;
import com.telrolin.sdk.WbtSplashCallback;
import com.telrolin.video.WbtVideoDiskCache;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the whole sample in one activity: the splash goes into splashContainer, and when the splash
 * finishes it is replaced by a page with a banner, a feed ad and a reward video. Every event lands
 * in heard.
 */
public class ExampleActivity extends Activity {
    /**
     * Public and copy-on-write so that ExampleLauncher can poll it from the test thread while
     * callbacks append to it. Each entry is the ad's name, a space and the event, for example
     * "splash onShow". The launcher matches on exactly that text, so changing the format breaks
     * its checks.
     */
    public final List<String> heard = new CopyOnWriteArrayList<>();
    private FrameLayout splashContainer;
    private LinearLayout page;

    /** Prints and keeps each callback of one ad. */
    private final class Printer implements WbtSplashCallback, WbtRewardCallback {
        /**
         * One of splash, banner, feed or reward; the launcher looks for these four prefixes.
         */
        private final String name;

        Printer(String name) {
            this.name = name;
        }

        private void hear(String event) {
            heard.add(name + " " + event);
            System.out.println(name + " " + event);
        }

        /**
         * getStyle is null when the SDK did not render the ad itself, so this entry can read
         * "onLoaded null".
         */
        @Override public void onLoaded(WbtAd ad) { hear("onLoaded " + ad.getStyle()); }
        @Override public void onShow(WbtAd ad) { hear("onShow"); }
        @Override public void onClick(WbtAd ad) { hear("onClick"); }
        @Override public void onClose(WbtAd ad) { hear("onClose"); }
        @Override public void onError(WbtError error) { hear("onError " + error.code + " " + error.message); }
        @Override public void onSkip(WbtAd ad) { hear("onSkip"); }
        @Override public void onTimeOver(WbtAd ad) { hear("onTimeOver"); }
        @Override public void onVideoCached(WbtAd ad) { hear("onVideoCached"); }
        @Override public void onVideoStart(WbtAd ad) { hear("onVideoStart"); }
        @Override public void onVideoComplete(WbtAd ad) { hear("onVideoComplete"); }
        @Override public void onReward(WbtReward reward) { hear("onReward " + reward.rewardName + " x" + reward.rewardAmount); }

        /**
         * Every Printer implements WbtSplashCallback, but the orchestrator sends onFinish only to
         * splash sessions. So this runs after the splash closes, skips or times out, and
         * showPage's guard covers any repeat.
         */
        @Override
        public void onFinish() {
            hear("onFinish");
            showPage();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The splash needs a container in the content view before it is requested, so this is set
        // up before init.
        splashContainer = new FrameLayout(this);
        setContentView(splashContainer);
        WbtMraid.install();
        WbtVideoDiskCache.install();
        // Without the system property, the ad platform is reached at localhost:8080.
        String server = System.getProperty("telrolin.server", "http://localhost:8080");
        WbtInitConfig config = new WbtInitConfig.Builder()
                .appId("example-app")
                .token("example-token")
                .strategyUrl(server + "/strategy")
                .consent(WbtConsentConfig.fromLegacy(true))
                .build();
        TelroLin.init(this, config, new WbtInitCallback() {
            @Override
            public void onSuccess() {
                System.out.println("init onSuccess");
                // The first ad is requested only once init succeeds. If init fails, only the error
                // line is printed, no ad follows, and the launcher gives up after its minute.
                TelroLin.loadAndShow(request("10002", WbtAdType.SPLASH).container(splashContainer).build(), new Printer("splash"));
            }

            @Override
            public void onError(WbtError error) {
                System.out.println("init onError " + error.code + " " + error.message);
            }
        });
    }

    private WbtAdRequest.Builder request(String placementId, WbtAdType adType) {
        return new WbtAdRequest.Builder().activity(this).placementId(placementId).adType(adType);
    }

    /** The app's page after the splash: a banner, a feed ad and a reward video. */
    private void showPage() {
        // The page is built only once, however many times onFinish arrives.
        if (page != null) {
            return;
        }
        // Releases the finished splash session and clears any preloaded splash winner before the
        // content view is replaced.
        TelroLin.destroy("10002", WbtAdType.SPLASH);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        FrameLayout banner = new FrameLayout(this);
        FrameLayout feed = new FrameLayout(this);
        page.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        page.addView(feed, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The page replaces the splash container as the content view. The banner and feed frames
        // wrap their content, so they grow with the rendered ads.
        setContentView(page);
        TelroLin.loadAndShow(request("10003", WbtAdType.BANNER).container(banner).build(), new Printer("banner"));
        TelroLin.loadAndShow(request("10001", WbtAdType.FEED).container(feed).build(), new Printer("feed"));
        // No container is given here: REWARD_VIDEO is a full-screen type, so the orchestrator
        // renders it into the activity's content, which is the page by now. "coins" and 10 come
        // back in onReward.
        TelroLin.loadAndShow(request("10004", WbtAdType.REWARD_VIDEO).reward("coins", 10).build(), new Printer("reward"));
    }
}
