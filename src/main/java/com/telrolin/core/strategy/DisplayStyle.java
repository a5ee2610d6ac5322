/*
 * Maps a feed, feed-list or banner request to one of the card layouts and its image count.
 * forSession decides the layout. It returns DEFAULT when controls rejects the request: a null
 * request, another ad type, the APP_NATIVE render mode, or a host image-only or object card style.
 * Otherwise a style requested through SdkV2PlacementPolicy takes precedence over the session
 * strategy's style, and that falls back to DEFAULT.
 */
package com.telrolin.core.strategy;

import com.telrolin.core.AdSession;
import com.telrolin.core.protocol.SdkV2PlacementPolicy;
import com.telrolin.sdk.WbtAdRequest;
import com.telrolin.sdk.WbtAdStyle;
import com.telrolin.sdk.WbtAdType;
import com.telrolin.sdk.WbtRenderMode;

import java.util.Locale;

public enum DisplayStyle {
    DEFAULT(0, null),
    IMAGE_LEFT_TEXT_RIGHT(1, WbtAdStyle.IMAGE_LEFT_TEXT_RIGHT_CARD),
    TEXT_LEFT_IMAGE_RIGHT(1, WbtAdStyle.TEXT_LEFT_IMAGE_RIGHT_CARD),
    DOUBLE_IMAGE(2, WbtAdStyle.DOUBLE_IMAGE_CARD),
    THREE_IMAGE(3, WbtAdStyle.THREE_IMAGE_CARD);

    public final int imageCount;
    public final WbtAdStyle renderStyle;

    DisplayStyle(int imageCount, WbtAdStyle renderStyle) {
        this.imageCount = imageCount;
        this.renderStyle = renderStyle;
    }

    /**
     * Blank or null input gives DEFAULT. Other text must match a constant name exactly after
     * trimming, because valueOf throws IllegalArgumentException otherwise, as for "double_image".
     */
    public static DisplayStyle parse(String value) {
        if (value == null || value.trim().isEmpty()) {
            return DEFAULT;
        }
        return DisplayStyle.valueOf(value.trim());
    }

    public static boolean supports(WbtAdType adType) {
        return adType == WbtAdType.FEED || adType == WbtAdType.FEED_LIST || adType == WbtAdType.BANNER;
    }

    public static boolean controls(WbtAdRequest request) {
        return request != null
                && supports(request.adType)
                && request.renderMode != WbtRenderMode.APP_NATIVE
                && !preservesHostStyle(request.extras.get("render_feed_style"));
    }

    public static boolean preservesHostStyle(String renderStyle) {
        // The match ignores case and surrounding spaces, so " object_card " preserves the host
        // style; null becomes an empty string that matches neither name.
        String style = renderStyle == null ? "" : renderStyle.trim().toUpperCase(Locale.US);
        return WbtAdStyle.IMAGE_ONLY_CARD.name().equals(style)
                || WbtAdStyle.OBJECT_CARD.name().equals(style);
    }

    public static DisplayStyle forSession(AdSession session) {
        if (session == null || !controls(session.request)) {
            return DEFAULT;
        }
        DisplayStyle requestStyle = SdkV2PlacementPolicy.requestedDisplayStyle(session.request);
        if (requestStyle != null) {
            return requestStyle;
        }
        PlacementStrategy strategy = session.strategy;
        return strategy == null || strategy.displayStyle == null
                ? DEFAULT : strategy.displayStyle;
    }
}
