/*
 * Lists the ad formats a request can ask for.
 */
package com.telrolin.sdk;

/**
 * Ad type.
 */
public enum WbtAdType {
    BANNER,
    SPLASH,
    FEED,
    FEED_LIST,
    REWARD_VIDEO,
    INTERSTITIAL,
    FULLSCREEN_VIDEO,
    CONTENT_VIDEO,
    POSTER,
    DRAW
}
