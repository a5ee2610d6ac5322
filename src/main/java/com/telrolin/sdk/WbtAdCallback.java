/*
 * Listener for ad load, show, click, close and error; every method is an empty default, so hosts
 * override only what they need.
 */
package com.telrolin.sdk;

/**
 * Ad callback for host pages.
 */
public interface WbtAdCallback {

    default void onLoaded(WbtAd ad) {
    }

    default void onShow(WbtAd ad) {
    }

    default void onClick(WbtAd ad) {
    }

    default void onClose(WbtAd ad) {
    }

    default void onError(WbtError error) {
    }
}
