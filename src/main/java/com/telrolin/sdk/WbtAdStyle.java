/*
 * Lists the creative layouts an ad can use; isFeedRenderStyle marks the card layouts that belong
 * to feed rendering.
 */
package com.telrolin.sdk;

/**
 * Creative styles.
 */
public enum WbtAdStyle {
    TEXT_CARD,
    SINGLE_IMAGE_CARD,
    DOUBLE_IMAGE_CARD,
    THREE_IMAGE_CARD,
    GRID_IMAGE_CARD,
    TEXT_LEFT_IMAGE_RIGHT_CARD,
    IMAGE_LEFT_TEXT_RIGHT_CARD,
    VIDEO_FEED_CARD,
    COMPACT_TEXT_BANNER,
    COMPACT_IMAGE_BANNER,
    COMPACT_VIDEO_BANNER,
    OBJECT_CARD,
    POSTER_IMAGE_RATIO,
    POSTER_VIDEO,
    FULL_SCREEN_IMAGE,
    FULL_SCREEN_VIDEO,
    DIALOG_IMAGE_CARD,
    DIALOG_VIDEO_CARD,

    SDK_TEMPLATE_VIEW,

    IMAGE_ONLY_CARD;

    /** Returns whether this style is a feed render style. */
    public boolean isFeedRenderStyle() {
        // Banners, posters, full-screen, dialog and SDK_TEMPLATE_VIEW fall to the default and
        // return false. A newly added constant also returns false until it is put in the case
        // list.
        switch (this) {
            case TEXT_CARD:
            case SINGLE_IMAGE_CARD:
            case DOUBLE_IMAGE_CARD:
            case THREE_IMAGE_CARD:
            case GRID_IMAGE_CARD:
            case TEXT_LEFT_IMAGE_RIGHT_CARD:
            case IMAGE_LEFT_TEXT_RIGHT_CARD:
            case VIDEO_FEED_CARD:
            case OBJECT_CARD:
            case IMAGE_ONLY_CARD:
                return true;
            default:
                return false;
        }
    }
}
