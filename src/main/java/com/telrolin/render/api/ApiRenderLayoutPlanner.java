/*
 * Maps a DisplayStyle or a WbtAdStyle to an ApiRenderLayoutSpec: how many image slots to fill and
 * which layout flags apply. Most branches use the five-argument spec constructor, so they get
 * poster false and media-first true. Only the branches that must change those two use the
 * seven-argument form.
 */
package com.telrolin.render.api;

import com.telrolin.core.strategy.DisplayStyle;
import com.telrolin.sdk.WbtAdStyle;

public final class ApiRenderLayoutPlanner {
    /**
     * Image slots come straight from the style's imageCount. Compact is true only for exactly one
     * image, so a style with imageCount 3 gives 3 slots and compact false. Full screen, dialog,
     * video badge and poster are always false. Media comes first for every style except
     * TEXT_LEFT_IMAGE_RIGHT.
     */
    public ApiRenderLayoutSpec planDisplayStyle(final DisplayStyle displayStyle) {
        final int imageCount = displayStyle.imageCount;
        return new ApiRenderLayoutSpec(imageCount, imageCount == 1, false, false, false,
                false, displayStyle != DisplayStyle.TEXT_LEFT_IMAGE_RIGHT);
    }

    public ApiRenderLayoutSpec plan(final WbtAdStyle adStyle) {
        // A null style gets an empty layout: no slots and every flag false except the default
        // media-first.
        if (adStyle == null) {
            return new ApiRenderLayoutSpec(0, false, false, false, false);
        }
        switch (adStyle) {
            case COMPACT_TEXT_BANNER:
                return new ApiRenderLayoutSpec(0, true, false, false, false);
            case COMPACT_IMAGE_BANNER:
                return new ApiRenderLayoutSpec(1, true, false, false, false);
            case COMPACT_VIDEO_BANNER:
                return new ApiRenderLayoutSpec(1, true, false, false, true);
            case SINGLE_IMAGE_CARD:
            case IMAGE_ONLY_CARD:
                return new ApiRenderLayoutSpec(1, false, false, false, false);
            case DOUBLE_IMAGE_CARD:
                return new ApiRenderLayoutSpec(2, false, false, false, false);
            case THREE_IMAGE_CARD:
                return new ApiRenderLayoutSpec(3, false, false, false, false);
            case GRID_IMAGE_CARD:
                return new ApiRenderLayoutSpec(4, false, false, false, false);
            // This is the only WbtAdStyle branch that turns media-first off.
            // IMAGE_LEFT_TEXT_RIGHT_CARD below keeps the default true.
            case TEXT_LEFT_IMAGE_RIGHT_CARD:
                return new ApiRenderLayoutSpec(1, true, false, false, false, false, false);
            case IMAGE_LEFT_TEXT_RIGHT_CARD:
                return new ApiRenderLayoutSpec(1, true, false, false, false);
            case VIDEO_FEED_CARD:
            case OBJECT_CARD:
                return new ApiRenderLayoutSpec(1, false, false, false, true);
            // Poster styles set both poster and media-first explicitly.
            case POSTER_IMAGE_RATIO:
                return new ApiRenderLayoutSpec(1, false, false, false, false, true, true);
            case POSTER_VIDEO:
                return new ApiRenderLayoutSpec(1, false, false, false, true, true, true);
            case FULL_SCREEN_IMAGE:
                return new ApiRenderLayoutSpec(1, false, true, false, false);
            case FULL_SCREEN_VIDEO:
                return new ApiRenderLayoutSpec(1, false, true, false, true);
            case DIALOG_IMAGE_CARD:
                return new ApiRenderLayoutSpec(1, false, false, true, false);
            case DIALOG_VIDEO_CARD:
                return new ApiRenderLayoutSpec(1, false, false, true, true);
            // Any constant not listed, such as SDK_TEMPLATE_VIEW, gets the same empty layout as
            // null.
            default:
                return new ApiRenderLayoutSpec(0, false, false, false, false);
        }
    }
}
