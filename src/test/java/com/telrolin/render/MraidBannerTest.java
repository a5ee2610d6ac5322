/*
 * Renders a BANNER whose material carries only htmlMraid through DefaultRenderEngine after
 * WbtMraid.install, then drives the resulting MraidBannerView's WebView through Robolectric's
 * ShadowWebView. The test checks several things: the creative is placed after the injected mraid
 * script, and the view stays hidden until the page has finished and the bridge has reported
 * documentLoaded. It also checks that plain-http navigation and subresources are refused, and that
 * bridge open and close calls reach the RenderCallback as click and close. WbtMraid.uninstall runs
 * after each test so the install does not carry over.
 */
package com.telrolin.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.telrolin.mraid.WbtMraid;
import com.telrolin.obfuscated.telrolin_mraid.MraidBannerView;
import com.telrolin.sdk.WbtAdType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/** An HTML/MRAID banner rendered by DefaultRenderEngine once WbtMraid is installed. */
@RunWith(RobolectricTestRunner.class)
public class MraidBannerTest {

    @After
    public void uninstall() {
        WbtMraid.uninstall();
    }

    /**
     * Minimal WebResourceRequest for calling the WebViewClient directly: a main-frame GET with no
     * redirect and no headers, whose gesture flag marks a user-initiated click-through.
     */
    private static WebResourceRequest request(String url, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void bannerLoadsWrappedCreativeAndBridgesClickAndClose() throws Exception {
        assertTrue(WbtMraid.install());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        RecordingRenderCallback callback = new RecordingRenderCallback();
        RenderRequest request = new RenderRequest();
        request.adType = WbtAdType.BANNER;
        request.material = new AdMaterial();
        request.material.htmlMraid = "<div id=\"creative\">Hello MRAID</div>";
        request.activity = activity;
        request.container = container;
        request.callback = callback;

        RenderedAd ad = new DefaultRenderEngine().render(request);
        MraidBannerView banner = (MraidBannerView) ad.view;
        container.addView(banner);
        ad.showAction.run();
        ShadowWebView web = shadowOf(banner.adView);
        ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
        assertTrue(page.data.contains("<div id=\"creative\">Hello MRAID</div>"));
        assertTrue(page.data.contains("window.mraid="));
        assertTrue(page.data.contains("window.__wbtMraidReady="));
        // The mraid script must come before the creative markup in the loaded page, so it is
        // already defined when the creative runs.
        assertTrue(page.data.indexOf("window.mraid=") < page.data.indexOf("Hello MRAID"));
        // Before the page finishes and the bridge reports documentLoaded, the ad view is INVISIBLE
        // and not ready for exposure.
        assertEquals(View.INVISIBLE, banner.adView.getVisibility());
        assertTrue(!banner.isReadyForExposure());

        // The bridge is fetched by its JavaScript interface name and used only through reflection,
        // since the test holds it as a plain Object.
        Object bridge = web.getJavascriptInterface("WBTMraidNative");
        WebViewClient client = web.getWebViewClient();
        // The test drives both onPageFinished and the documentLoaded bridge call before it expects
        // the view to be VISIBLE and the MRAID state to be "default".
        client.onPageFinished(banner.adView, page.baseUrl);
        invoke(bridge, "documentLoaded");
        assertEquals(View.VISIBLE, banner.adView.getVisibility());
        assertEquals("default", bridge.getClass().getMethod("getState").invoke(bridge));

        // An http click-through and http subresources are refused; https ones pass.
        assertTrue(client.shouldOverrideUrlLoading(banner.adView, request("http://ads.example.com/land", true)));
        // A non-null response replaces the http script, while null lets the WebView fetch the
        // https one normally.
        assertNotNull(client.shouldInterceptRequest(banner.adView, request("http://ads.example.com/a.js", false)));
        assertNull(client.shouldInterceptRequest(banner.adView, request("https://ads.example.com/a.js", false)));
        // So far only the load report has reached the callback; the refused http click-through
        // produced no click event.
        assertEquals(Arrays.asList("imageLoaded 1,1,0"), callback.events);

        invoke(bridge, "open", "https://ads.example.com/land");
        invoke(bridge, "close");
        assertEquals(Arrays.asList("imageLoaded 1,1,0", "click", "close"), callback.events);
    }

    /**
     * Calls a bridge method by reflection, with no argument or a single String, then drains the
     * main looper so any work the bridge posts there has reached the callback before the caller
     * checks events.
     */
    private static void invoke(Object bridge, String method, String... args) throws Exception {
        if (args.length == 0) {
            bridge.getClass().getMethod(method).invoke(bridge);
        } else {
            bridge.getClass().getMethod(method, String.class).invoke(bridge, (Object) args[0]);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
