/*
 * Chooses how an ad is drawn from its ad type and its material. A requested style is kept only
 * when isStyleSupported accepts it, which happens only for feed types. Otherwise a default is
 * picked by ad type, video presence and image count, with video always tested first. The
 * size-aware overload may then replace the result with SINGLE_IMAGE_CARD when the slot is too
 * small for the chosen layout.
 */
package com.telrolin.render;

import com.telrolin.sdk.WbtAdStyle;
import com.telrolin.sdk.WbtAdType;

public final class AdStyleResolver {
    /**
     * Only FEED and FEED_LIST with a non-null feed render style can pass. Text, image-only and
     * object cards need nothing from the material. Image styles need a minimum count of renderable
     * images, and the video card needs video. For example, THREE_IMAGE_CARD with two images is
     * rejected, so the three-argument resolve falls back to a default.
     */
    public static boolean isStyleSupported(WbtAdType adType, AdMaterial material, WbtAdStyle style) {
        if (!(adType == WbtAdType.FEED || adType == WbtAdType.FEED_LIST) || style == null) {
            return false;
        }
        if (!style.isFeedRenderStyle()) {
            return false;
        }
        int images = RenderMaterialUtils.countRenderableImages(material);
        boolean video = RenderMaterialUtils.hasVideo(material);
        switch (style) {
            case IMAGE_ONLY_CARD:
                return true;
            case TEXT_CARD:
                return true;
            case SINGLE_IMAGE_CARD:
                return images >= 1;
            case DOUBLE_IMAGE_CARD:
                return images >= 2;
            case THREE_IMAGE_CARD:
                return images >= 3;
            case GRID_IMAGE_CARD:
                return images >= 4;
            case TEXT_LEFT_IMAGE_RIGHT_CARD:
            case IMAGE_LEFT_TEXT_RIGHT_CARD:
                return images >= 1;
            case VIDEO_FEED_CARD:
                return video;
            case OBJECT_CARD:
                return true;
            default:
                return false;
        }
    }

    /**
     * A feed ad with a video and three images gets VIDEO_FEED_CARD because video is tested first.
     * Feed and banner types accept any positive image count. For types not listed here,
     * SINGLE_IMAGE_CARD needs exactly one image, so two images give TEXT_CARD.
     */
    public final WbtAdStyle resolve(WbtAdType adType, AdMaterial material) {
        boolean video = RenderMaterialUtils.hasVideo(material);
        int images = RenderMaterialUtils.countRenderableImages(material);
        if (adType == WbtAdType.FEED || adType == WbtAdType.FEED_LIST) {
            if (video) return WbtAdStyle.VIDEO_FEED_CARD;
            if (images >= 1) return WbtAdStyle.SINGLE_IMAGE_CARD;
            return WbtAdStyle.TEXT_CARD;
        }
        if (adType == WbtAdType.BANNER) {
            if (video) return WbtAdStyle.COMPACT_VIDEO_BANNER;
            return images > 0 ? WbtAdStyle.COMPACT_IMAGE_BANNER : WbtAdStyle.COMPACT_TEXT_BANNER;
        }
        if (adType == WbtAdType.SPLASH) return video ? WbtAdStyle.FULL_SCREEN_VIDEO : WbtAdStyle.FULL_SCREEN_IMAGE;
        if (adType == WbtAdType.REWARD_VIDEO
                || adType == WbtAdType.FULLSCREEN_VIDEO
                || adType == WbtAdType.CONTENT_VIDEO
                || adType == WbtAdType.DRAW) return WbtAdStyle.FULL_SCREEN_VIDEO;
        if (adType == WbtAdType.POSTER) return WbtAdStyle.POSTER_IMAGE_RATIO;
        if (adType == WbtAdType.INTERSTITIAL) return video ? WbtAdStyle.DIALOG_VIDEO_CARD : WbtAdStyle.DIALOG_IMAGE_CARD;
        return video ? WbtAdStyle.VIDEO_FEED_CARD : (images == 1 ? WbtAdStyle.SINGLE_IMAGE_CARD : WbtAdStyle.TEXT_CARD);
    }

    public final WbtAdStyle resolve(WbtAdType adType, AdMaterial material, WbtAdStyle style) {
        return isStyleSupported(adType, material, style) ? style : resolve(adType, material);
    }

    /**
     * The size check runs only for feed types with a positive size and images in the material, and
     * only when the result is not an object, image-only or video card. Any layout under 200 px
     * wide or 100 px high becomes SINGLE_IMAGE_CARD. Side-by-side and grid layouts also switch
     * below 300 px wide. For example, TEXT_LEFT_IMAGE_RIGHT_CARD at 250 by 150 switches, and so
     * does TEXT_CARD at 180 by 120.
     */
    public final WbtAdStyle resolve(WbtAdType adType, AdMaterial material, WbtAdStyle style, RenderSize size) {
        WbtAdStyle resolved = resolve(adType, material, style);
        if ((adType == WbtAdType.FEED || adType == WbtAdType.FEED_LIST)
                && size != null
                && resolved != null
                && resolved != WbtAdStyle.OBJECT_CARD
                && resolved != WbtAdStyle.IMAGE_ONLY_CARD
                && size.widthPx > 0
                && size.heightPx > 0
                && RenderMaterialUtils.hasImages(material)
                && resolved != WbtAdStyle.VIDEO_FEED_CARD) {
            boolean verySmall = size.widthPx < 200 || size.heightPx < 100;
            boolean horizontal = resolved == WbtAdStyle.TEXT_LEFT_IMAGE_RIGHT_CARD
                    || resolved == WbtAdStyle.IMAGE_LEFT_TEXT_RIGHT_CARD
                    || resolved == WbtAdStyle.GRID_IMAGE_CARD;
            if (verySmall || (horizontal && size.widthPx < 300)) {
                return WbtAdStyle.SINGLE_IMAGE_CARD;
            }
        }
        return resolved;
    }
}
