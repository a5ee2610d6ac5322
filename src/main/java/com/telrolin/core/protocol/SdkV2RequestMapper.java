/*
 * Translates public ad types and render modes into v2 protocol enums; renderMode uses isVideo to
 * decide which public render modes apply to a type.
 */
package com.telrolin.core.protocol;

import com.telrolin.protocol.v2.WbtSdkV2Android;
import com.telrolin.sdk.WbtAdType;
import com.telrolin.sdk.WbtRenderMode;

/** Maps public SDK ad types and render modes to the v2 protocol enums. */
public final class SdkV2RequestMapper {
    /**
     * Null or unlisted types map to AD_FORMAT_UNSPECIFIED.
     */
    public static WbtSdkV2Android.AdFormat adFormat(WbtAdType adType) {
        if (adType == WbtAdType.SPLASH) {
            return WbtSdkV2Android.AdFormat.AD_FORMAT_SPLASH;
        }
        if (adType == WbtAdType.BANNER) {
            return WbtSdkV2Android.AdFormat.AD_FORMAT_BANNER;
        }
        if (adType == WbtAdType.REWARD_VIDEO) {
            return WbtSdkV2Android.AdFormat.AD_FORMAT_REWARDED;
        }
        if (adType == WbtAdType.INTERSTITIAL) {
            return WbtSdkV2Android.AdFormat.AD_FORMAT_INTERSTITIAL;
        }
        if (adType == WbtAdType.FULLSCREEN_VIDEO) {
            return WbtSdkV2Android.AdFormat.AD_FORMAT_FULLSCREEN_VIDEO;
        }
        if (adType == WbtAdType.CONTENT_VIDEO) {
            return WbtSdkV2Android.AdFormat.AD_FORMAT_INSTREAM_VIDEO;
        }
        if (adType == WbtAdType.DRAW) {
            return WbtSdkV2Android.AdFormat.AD_FORMAT_FEED_VIDEO;
        }
        // Feed, feed list and poster placements share the native format.
        if (adType == WbtAdType.FEED || adType == WbtAdType.FEED_LIST || adType == WbtAdType.POSTER) {
            return WbtSdkV2Android.AdFormat.AD_FORMAT_NATIVE;
        }
        return WbtSdkV2Android.AdFormat.AD_FORMAT_UNSPECIFIED;
    }

    public static WbtSdkV2Android.RenderMode renderMode(WbtAdType adType, WbtRenderMode publicRenderMode) {
        // Content video is always VAST, whatever render mode the caller asked for.
        if (adType == WbtAdType.CONTENT_VIDEO) {
            return WbtSdkV2Android.RenderMode.RENDER_MODE_VAST;
        }
        // APP_NATIVE and DIRECT_VIDEO are passed through for any ad type.
        if (publicRenderMode == WbtRenderMode.APP_NATIVE) {
            return WbtSdkV2Android.RenderMode.RENDER_MODE_APP_NATIVE;
        }
        if (publicRenderMode == WbtRenderMode.DIRECT_VIDEO) {
            return WbtSdkV2Android.RenderMode.RENDER_MODE_DIRECT_VIDEO;
        }
        // VAST is honoured only for video types. For a banner it falls through to SDK_TEMPLATE,
        // and a rewarded video with no mode gets DIRECT_VIDEO.
        if (publicRenderMode == WbtRenderMode.VAST && isVideo(adType)) {
            return WbtSdkV2Android.RenderMode.RENDER_MODE_VAST;
        }
        if (isVideo(adType)) {
            return WbtSdkV2Android.RenderMode.RENDER_MODE_DIRECT_VIDEO;
        }
        return WbtSdkV2Android.RenderMode.RENDER_MODE_SDK_TEMPLATE;
    }

    /**
     * DRAW counts as video here, so it defaults to direct video, although adFormat maps it to the
     * feed-video format.
     */
    public static boolean isVideo(WbtAdType adType) {
        return adType == WbtAdType.REWARD_VIDEO
                || adType == WbtAdType.FULLSCREEN_VIDEO
                || adType == WbtAdType.CONTENT_VIDEO
                || adType == WbtAdType.DRAW;
    }
}
